/*
 * A preview screen that writes demo payloads into WidgetData and then hosts the app's widget
 * providers inside the activity through an AppWidgetHost. For each provider class it allocates an
 * id, tries to bind it, adds a host view and calls that provider's onUpdate directly so it draws
 * at once. The host listens for updates between onStart and onStop, and onDestroy deletes it.
 */
package com.bradevia.app;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Preview/debug screen: hosts every real widget inside the app so they can be seen live. */
public class WidgetGallery extends Activity {
    private AppWidgetHost host;

    @Override
    protected void onCreate(Bundle b) {
        // The demo writes replace whatever summary, agents, tasks and weather data the real
        // widgets had cached.
        super.onCreate(b);
        // Demo payloads so the widgets have something to show.
        WidgetData.save(this,
                "{\"time\":\"7:42\",\"headline\":\"3 tareas terminadas anoche\",\"items\":["
                + "\"Resumí tus 12 correos nuevos\",\"Comparé 5 vuelos a Madrid: el más barato, 412 USD\","
                + "\"Actualicé la hoja de ventas de octubre\"]}",
                "[{\"id\":\"claudbar\",\"name\":\"Claudbar\",\"color\":\"#7C5CFF\"},"
                + "{\"id\":\"coder\",\"name\":\"Programador\",\"color\":\"#30D158\"},"
                + "{\"id\":\"psico\",\"name\":\"Psicóloga Sofía\",\"color\":\"#64D2FF\"},"
                + "{\"id\":\"thinker\",\"name\":\"Pensador\",\"color\":\"#FF9F0A\"}]");
        // Three tasks fill three of the four TasksWidget rows, one of them running, and "online"
        // is true, so the connected line shows.
        WidgetData.put(this, "tasks", "{\"online\":true,\"tasks\":["
                + "{\"text\":\"Buscar vuelos baratos a Madrid\",\"status\":\"running\"},"
                + "{\"text\":\"Revisar si terminó la descarga\",\"status\":\"pending\"},"
                + "{\"text\":\"Escribir el informe semanal\",\"status\":\"pending\"}]}");
        WidgetData.put(this, "weather", "{\"temp\":\"23\",\"city\":\"Caracas\","
                + "\"text\":\"Despejado\"}");

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // The top padding is 48dp against 16dp on the other sides.
        int pad = dp(16); col.setPadding(pad, dp(48), pad, pad);
        GradientDrawable wall = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3A2A7A, 0xFF0F1B3D, 0xFF0A0A12});
        col.setBackground(wall);

        // 4242 is this host's id. Every widget id allocated below belongs to it.
        host = new AppWidgetHost(this, 4242);
        AppWidgetManager m = AppWidgetManager.getInstance(this);
        for (Class<?> k : new Class<?>[]{StackWidget.class,
                CloudWidget.class, SummaryWidget.class, TasksWidget.class,
                AgentsWidget.class, CodeWidget.class}) {
            ComponentName cn = new ComponentName(this, k);
            int id = host.allocateAppWidgetId();
            // Binding fails unless the app is allowed to bind widgets. The provider then gets a
            // text label instead of a view.
            if (!m.bindAppWidgetIdIfAllowed(id, cn)) {
                col.addView(label("Sin permiso para " + k.getSimpleName()));
                continue;
            }
            AppWidgetProviderInfo info = m.getAppWidgetInfo(id);
            AppWidgetHostView v = host.createView(this, id, info);
            // CodeWidget gets 76dp of height and every other provider 150dp.
            int h = dp(k == CodeWidget.class ? 76 : 150);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
            lp.bottomMargin = dp(14);
            col.addView(v, lp);
            // force a fresh render
            try { ((AppWidgetProvider) k.newInstance())
                    .onUpdate(this, m, new int[]{id}); } catch (Exception ignored) {}
        }
        ScrollView sv = new ScrollView(this);
        // A ScrollView takes a single child, so the whole column is wrapped in it.
        sv.addView(col);
        setContentView(sv);
    }

    /**
     * The host views receive updates only between onStart and onStop.
     */
    @Override protected void onStart() { super.onStart(); host.startListening(); }
    @Override protected void onStop() { super.onStop(); host.stopListening(); }
    // The ids allocated in onCreate, bound or not, are given back; the next onCreate allocates anew.
    @Override protected void onDestroy() { host.deleteHost(); super.onDestroy(); }

    private TextView label(String t) { TextView v = new TextView(this); v.setText(t); v.setTextColor(0xFFFFFFFF); return v; }
    /**
     * Converts dp to pixels and truncates the result. At density 2.0, dp(16) is 32 and dp(76) is
     * 152.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
}
