package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/** Widget de un toque: abre al agente Programador. */
public class CodeWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("bradevia://agent/coder"));
        // Request code 6: 1, 2, 4 and 5 belong to the other widgets and 10 to 13 to the agent cells.
        PendingIntent pi = PendingIntent.getActivity(c, 6, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_code);
            v.setOnClickPendingIntent(R.id.k_root, pi);
            m.updateAppWidget(id, v);
        }
    }
}
