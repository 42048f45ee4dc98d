/*
 * Renders up to four recent tasks from the "tasks" JSON object in WidgetData. Each row shows the
 * task text plus a status label and colour. The card also has a connected-PC line and an empty
 * message. As with SummaryWidget, build(c, inStack) either attaches its own immutable
 * PendingIntent or a fill-in intent for the stack template, and refresh rebuilds every standalone
 * instance.
 */
package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Up to four recent tasks and the status of each one. */
public class TasksWidget extends AppWidgetProvider {
    /**
     * ROW, TEXT and STATE are parallel arrays indexed by row, so they must keep the same length.
     * ROW.length bounds both n and the row loop.
     */
    private static final int[] ROW = {R.id.t_r1, R.id.t_r2, R.id.t_r3, R.id.t_r4};
    private static final int[] TEXT = {R.id.t_x1, R.id.t_x2, R.id.t_x3, R.id.t_x4};
    private static final int[] STATE = {R.id.t_s1, R.id.t_s2, R.id.t_s3, R.id.t_s4};

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
    }

    static RemoteViews build(Context c) { return build(c, false); }

    static RemoteViews build(Context c, boolean inStack) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_tasks);
        JSONObject d = WidgetData.obj(c, "tasks");
        JSONArray t = d.optJSONArray("tasks");
        // With six cached tasks, n is 4. A missing array gives 0.
        int n = t == null ? 0 : Math.min(t.length(), ROW.length);
        // The connected line shows only when "online" is true. Otherwise it is blank but stays in
        // the layout.
        v.setTextViewText(R.id.t_pc, d.optBoolean("online", false) ? "● PC conectada" : "");
        // The empty message and the rows are exclusive: it shows exactly when no row does.
        v.setViewVisibility(R.id.t_empty, n == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        for (int i = 0; i < ROW.length; i++) {
            // Rows past n are hidden and skipped before any JSON is read for them.
            if (i >= n) { v.setViewVisibility(ROW[i], android.view.View.GONE); continue; }
            JSONObject x = t.optJSONObject(i);
            // A task without a status is treated as pending.
            String st = x.optString("status", "pending");
            v.setViewVisibility(ROW[i], android.view.View.VISIBLE);
            v.setTextViewText(TEXT[i], x.optString("text", ""));
            // running maps to "Trabajando…", done to "Hecho" and error to "Error". Any other
            // value, pending included, maps to "En cola".
            v.setTextViewText(STATE[i], "running".equals(st) ? "Trabajando…" :
                    "done".equals(st) ? "Hecho" : "error".equals(st) ? "Error" : "En cola");
            // The colour uses the same four-way choice as the label, so each label always keeps
            // its colour. The strings are ARGB hex, as parseColor expects.
            v.setTextColor(STATE[i], Color.parseColor(
                    "running".equals(st) ? "#FFFFD60A" :
                    "done".equals(st) ? "#FF30D158" :
                    "error".equals(st) ? "#FFFF6B61" : "#B3E1E6F5"));
        }
        Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(android.net.Uri.parse("bradevia://pc"));
        if (inStack) {
            v.setOnClickFillInIntent(R.id.t_root, new Intent().setData(android.net.Uri.parse("bradevia://pc")));
        } else {
            // Request code 2 keeps this PendingIntent separate from the Summary widget's code 1.
            v.setOnClickPendingIntent(R.id.t_root, PendingIntent.getActivity(c, 2, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return v;
    }

    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // Rebuilds in standalone mode for every placed TasksWidget.
        for (int id : m.getAppWidgetIds(new ComponentName(c, TasksWidget.class))) m.updateAppWidget(id, build(c));
    }
}
