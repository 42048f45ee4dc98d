package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget de escritorio con hasta cuatro agentes; cada celda abre su agente. */
public class AgentsWidget extends AppWidgetProvider {

    /**
     * Parallel arrays: index i holds the cell, initial, name and image views of the same slot, so
     * all four must keep the same length and order.
     */
    private static final int[] CELL   = {R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4};
    private static final int[] LETTER = {R.id.w_l1, R.id.w_l2, R.id.w_l3, R.id.w_l4};
    private static final int[] NAME   = {R.id.w_n1, R.id.w_n2, R.id.w_n3, R.id.w_n4};
    private static final int[] IMG    = {R.id.w_i1, R.id.w_i2, R.id.w_i3, R.id.w_i4};

    /** Dibujo del kin por agente. Los agentes sin dibujo muestran la inicial sobre su color. */
    private static int kin(String id) {
        switch (id) {
            case "bradevia": return R.drawable.widget_kin_cloud;
            case "psico":    return R.drawable.widget_kin_moon;
            case "coder":    return R.drawable.widget_kin_sun;
            case "thinker":  return R.drawable.widget_kin_storm;
            // 0 means no drawable, which build checks for; an agent with no id reaches here as the
            // empty string and also gets 0.
            default:         return 0;
        }
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    static RemoteViews build(Context c) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_agents);
        JSONArray agents = WidgetData.agents(c);
        // Only indexes 0 to 3 are read, so any agents past the fourth are left out.
        if (agents.length() == 0) agents = defaults();

        for (int i = 0; i < CELL.length; i++) {
            JSONObject b = agents.optJSONObject(i);
            // INVISIBLE keeps the slot's space, so with two agents cells 3 and 4 stay blank
            // without the other cells moving.
            if (b == null) { v.setViewVisibility(CELL[i], View.INVISIBLE); continue; }
            String name = b.optString("name", "Agente");
            v.setViewVisibility(CELL[i], View.VISIBLE);

            // Se muestra la última palabra del nombre.
            String[] w = name.trim().split(" +");
            // Example: "Psicóloga Sofía" shows "Sofía". A single-word name is shown as stored,
            // without trimming. The same word also gives the initial; an empty name has none.
            String shown = w.length > 1 ? w[w.length - 1] : name;
            v.setTextViewText(NAME[i], shown);
            v.setTextViewText(LETTER[i], shown.isEmpty() ? "" : shown.substring(0, 1).toUpperCase());

            int pic = kin(b.optString("id", ""));
            // The image and the initial are never both visible: a drawable hides the initial, and
            // without one the image is GONE.
            v.setViewVisibility(IMG[i], pic != 0 ? View.VISIBLE : View.GONE);
            v.setViewVisibility(LETTER[i], pic != 0 ? View.GONE : View.VISIBLE);
            if (pic != 0) v.setImageViewResource(IMG[i], pic);
            // RemoteViews.setColorStateList exists from API 31, so older versions skip the tint;
            // an unparsable color makes Color.parseColor throw and the tint is skipped too.
            if (Build.VERSION.SDK_INT >= 31) {
                try { v.setColorStateList(LETTER[i], "setBackgroundTintList",
                        ColorStateList.valueOf(Color.parseColor(b.optString("color", "#7C5CFF")))); }
                catch (Exception ignored) {}
            }

            Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("bradevia://agent/" + Uri.encode(b.optString("id", ""))));
            // Request codes 10 to 13 give each cell its own PendingIntent; FLAG_UPDATE_CURRENT
            // replaces the stored intent on each rebuild.
            v.setOnClickPendingIntent(CELL[i], PendingIntent.getActivity(c, 10 + i, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return v;
    }

    private static JSONArray defaults() {
        JSONArray a = new JSONArray();
        try {
            // JSONObject.put declares a checked JSONException, hence the try; every default id has
            // a drawable in kin, so the defaults show pictures rather than initials.
            for (String[] x : new String[][]{
                {"bradevia","Bradevia","#7C5CFF"}, {"coder","Programador","#30D158"},
                {"thinker","Pensador","#FF9F0A"}, {"psico","Psicóloga Sofía","#64D2FF"},
            }) a.put(new JSONObject().put("id",x[0]).put("name",x[1]).put("color",x[2]));
        } catch (Exception ignored) {}
        return a;
    }

    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (int id : m.getAppWidgetIds(new ComponentName(c, AgentsWidget.class)))
            m.updateAppWidget(id, build(c));
    }
}
