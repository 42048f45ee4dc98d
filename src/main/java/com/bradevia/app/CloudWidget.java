/*
 * Builds the cloud widget from the current hour, a rotating phrase and stored weather. The hour
 * picks one of four slots, which indexes both the faces and the phrase lists, with phrases stored
 * under "phrases" in WidgetData taking precedence over the built-in ones. Every build advances a
 * shared "turn" counter in WidgetData.prefs, so successive builds cycle through a slot's phrases.
 * With inStack set the tap uses a fill-in intent, which only acts inside a collection whose
 * template holds the PendingIntent; otherwise the root gets its own.
 */
package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget Nube: una cara según la hora, una frase y el clima. */
public class CloudWidget extends AppWidgetProvider {

    /**
     * One row per slot, in the same order as FACE; rows may differ in length because the index is
     * taken modulo each row's length.
     */
    private static final String[][] PHRASES = {
        { "Shh… estoy soñando con tus tareas.", "¿Turno de noche, mi pana? Aquí sigo contigo.", "Noche larga… ¿qué inventamos hoy?" },
        { "¡Buenos días! ¿Qué tarea hago por ti?", "Café y a darle. ¿En qué te ayudo?", "¡Arrancamos el día con todo!" },
        { "¿Seguimos con lo de hoy?", "Pregúntame lo que quieras.", "Puedo resumirte cualquier cosa." },
        { "¿Cómo te fue hoy?", "Cuéntame, ¿qué dejamos listo?", "Una última tarea y a descansar." },
    };
    private static final int[] FACE = {
        R.drawable.widget_cloud_sleeping, R.drawable.widget_cloud_excited,
        R.drawable.widget_cloud_idle, R.drawable.widget_cloud_thinking,
    };

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    static RemoteViews build(Context c) { return build(c, false); }

    static RemoteViews build(Context c, boolean inStack) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_cloud);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Slots cover hours 0–5, 6–11, 12–18 and 19–23; 14:00 gives slot 2.
        int slot = hour < 6 ? 0 : hour < 12 ? 1 : hour < 19 ? 2 : 3;

        // Frase: la guardada para esta franja; si no hay, una rotativa local.
        JSONObject phrases = WidgetData.obj(c, "phrases");
        JSONArray own = phrases.optJSONArray(String.valueOf(slot));
        int turn = WidgetData.prefs(c).getInt("turn", 0);
        // Incremented on every build, so two instances updated in the same onUpdate get
        // consecutive phrases.
        WidgetData.prefs(c).edit().putInt("turn", turn + 1).apply();
        String phrase;
        // With turn 7 and three stored phrases this shows index 7 % 3 = 1.
        if (own != null && own.length() > 0) phrase = own.optString(turn % own.length());
        else phrase = PHRASES[slot][turn % PHRASES[slot].length];

        // Dos caras por franja horaria.
        v.setImageViewResource(R.id.n_face, FACE[slot]);
        v.setImageViewResource(R.id.n_face2, slot == 1 ? R.drawable.widget_cloud_idle : R.drawable.widget_cloud_excited);
        v.setTextViewText(R.id.n_phrase, phrase);
        JSONObject w = WidgetData.obj(c, "weather");
        v.setTextViewText(R.id.n_weather, w.has("temp")
            ? w.optString("temp") + "° · " + w.optString("city") + (w.has("text") ? " · " + w.optString("text") : "")
            : "Toca para hablar conmigo");
        Intent open = new Intent(c, MainActivity.class)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse("bradevia://chat"));
        if (inStack) {
            v.setOnClickFillInIntent(R.id.n_root, new Intent().setData(Uri.parse("bradevia://chat")));
        } else v.setOnClickPendingIntent(R.id.n_root, PendingIntent.getActivity(c, 4, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    /**
     * Calls build(c), so refreshed instances always get their own PendingIntent rather than a
     * fill-in intent.
     */
    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (int id : m.getAppWidgetIds(new ComponentName(c, CloudWidget.class)))
            m.updateAppWidget(id, build(c));
    }
}
