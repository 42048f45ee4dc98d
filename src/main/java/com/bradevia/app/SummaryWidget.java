/*
 * Renders a summary card from the "summary" JSON in WidgetData: a time, a headline and up to three
 * item lines. build(c, inStack) serves both the provider's own updates and the stack page. A
 * standalone instance gets an immutable PendingIntent that opens MainActivity. A stack page
 * instead sets a fill-in intent that the StackWidget template completes. refresh rebuilds every
 * placed standalone instance.
 */
package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Headline plus up to 3 finished-task items. */
public class SummaryWidget extends AppWidgetProvider {
    /**
     * The slot count caps how many item lines are shown, whatever the length of "items".
     */
    private static final int[] ITEMS = {R.id.w_item1, R.id.w_item2, R.id.w_item3};

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    static RemoteViews build(Context c) { return build(c, false); }

    static RemoteViews build(Context c, boolean inStack) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_summary);
        JSONObject s = WidgetData.summary(c);
        JSONArray items = s.optJSONArray("items");
        // A missing "items" array counts as zero items.
        int n = items == null ? 0 : items.length();
        v.setTextViewText(R.id.w_time, s.optString("time", ""));
        // A stored "headline" always wins. The fallback depends on n: 0 gives the prompt text, 1
        // gives "1 tarea terminada" and 5 gives "5 tareas terminadas", even though only three
        // lines appear.
        v.setTextViewText(R.id.w_headline, n == 0
                ? s.optString("headline", "Todavía no hay tareas. Manda una desde el teléfono a tu computadora.")
                : s.optString("headline", n + (n == 1 ? " tarea terminada" : " tareas terminadas")));
        // Slots at or past n are hidden. With n = 2, the first two lines are filled and the third
        // is gone.
        for (int i = 0; i < ITEMS.length; i++) {
            if (i < n) {
                v.setTextViewText(ITEMS[i], items.optString(i));
                v.setViewVisibility(ITEMS[i], android.view.View.VISIBLE);
            } else {
                v.setViewVisibility(ITEMS[i], android.view.View.GONE);
            }
        }
        Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(android.net.Uri.parse("bradevia://pc"));
        // Inside the stack only the data URI is supplied. It is merged into StackWidget's mutable
        // template, so the click opens MainActivity with the same URI as the standalone click.
        if (inStack) {
            v.setOnClickFillInIntent(R.id.w_root, new Intent().setData(android.net.Uri.parse("bradevia://pc")));
        } else {
            // Request code 1 keeps this PendingIntent separate from the Tasks widget's code 2.
            v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 1, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return v;
    }

    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Calls the standalone build, so each instance gets its own PendingIntent.
        for (int id : m.getAppWidgetIds(new ComponentName(c, SummaryWidget.class))) m.updateAppWidget(id, build(c));
    }
}
