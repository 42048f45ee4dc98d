/*
 * Builds a swipeable home-screen stack whose three pages come from the Pages service rather than
 * from fixed views. onUpdate points each widget instance's s_flip view at Pages and gives it one
 * click template. Pages asks CloudWidget, SummaryWidget and TasksWidget to build their views with
 * inStack set to true, so each page supplies only fill-in data for that template. refresh makes
 * the launcher query Pages again, which rebuilds the pages from the current cache.
 */
package com.bradevia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * Swipe-able stack widget holding three pages (Cloud, Summary, Tasks).
 * Each page is built by its own widget class as RemoteViews.
 */
public class StackWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_stack);
            // The widget id travels as an extra, so the service can tell which instance it is
            // serving.
            Intent svc = new Intent(c, Pages.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Intent equality ignores extras, so the intent's own URI form is copied into its data
            // to make the intent differ for each widget id; without this, every instance could
            // share one factory.
            svc.setData(android.net.Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            v.setRemoteAdapter(R.id.s_flip, svc);
            // s_empty is shown in place of the stack while the adapter reports no items.
            v.setEmptyView(R.id.s_flip, R.id.s_empty);
            // One FLAG_MUTABLE template: each child fills in its own bradevia:// URL.
            Intent open = new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW);
            // Request code 5 keeps this template apart from request codes 1 and 2, which the
            // standalone Summary and Tasks widgets use.
            v.setPendingIntentTemplate(R.id.s_flip, PendingIntent.getActivity(c, 5, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            m.updateAppWidget(id, v);
        }
    }

    static void refresh(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        // notifyAppWidgetViewDataChanged makes the host fetch views again. getViewAt builds each
        // page from WidgetData on every call, so onDataSetChanged can stay empty.
        m.notifyAppWidgetViewDataChanged(
                m.getAppWidgetIds(new ComponentName(c, StackWidget.class)), R.id.s_flip);
    }

    /** Supplies the three pages as RemoteViews to the hosting widget stack. */
    public static class Pages extends RemoteViewsService {
        @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
            final Context c = getApplicationContext();
            return new RemoteViewsFactory() {
                public void onCreate() {}
                public void onDataSetChanged() {}
                public void onDestroy() {}
                // The count is fixed at three pages, whatever the cached data holds.
                public int getCount() { return 3; }
                // Only positions 0, 1 and 2 are requested, so any other position falls to the
                // tasks page.
                public RemoteViews getViewAt(int p) {
                    if (p == 0) return CloudWidget.build(c, true);
                    if (p == 1) return SummaryWidget.build(c, true);
                    return TasksWidget.build(c, true);
                }
                // Returning null lets the host show its default loading view.
                public RemoteViews getLoadingView() { return null; }
                // Each page uses its own layout, so the host must allow three view types.
                public int getViewTypeCount() { return 3; }
                // Page ids equal their positions and never change, which matches hasStableIds
                // returning true.
                public long getItemId(int p) { return p; }
                public boolean hasStableIds() { return true; }
            };
        }
    }
}
