package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** Places a widget as the home screen does; returns its view. */
    private View place(Class<? extends AppWidgetProvider> k, int layout) {
        return widgets.getViewFor(widgets.createWidget(k, layout));
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static int shown(View v, int id) { return v.findViewById(id).getVisibility(); }

    /** The bradevia:// route a tap on that view opens. */
    private String tap(View v, int id) {
        v.findViewById(id).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return i.getDataString();
    }

    @Test
    public void updateFromThePageRedrawsEachWidget() {
        View summary = place(SummaryWidget.class, R.layout.widget_summary);
        View agents = place(AgentsWidget.class, R.layout.widget_agents);
        View tasks = place(TasksWidget.class, R.layout.widget_tasks);
        View cloud = place(CloudWidget.class, R.layout.widget_cloud);
        MainActivity a = Page.main();
        Page.ok(a, "update", "{summary:{time:'7:42',items:['Correos','Vuelos']},"
            + "agents:[{id:'coder',name:'Programador Ana',color:'#30D158'},{id:'x',name:'zed'},{id:'y',name:''}],"
            + "tasks:{online:true,tasks:[{text:'T1',status:'running'},{text:'T2',status:'done'},"
            + "{text:'T3',status:'error'},{text:'T4'}]},weather:{temp:21,city:'Quito',text:'Soleado'}}");

        assertEquals("7:42", text(summary, R.id.w_time));
        assertEquals("2 tareas terminadas", text(summary, R.id.w_headline));
        assertEquals("Vuelos", text(summary, R.id.w_item2));
        assertEquals(View.GONE, shown(summary, R.id.w_item3));
        assertEquals("bradevia://pc", tap(summary, R.id.w_root));

        assertEquals("Ana", text(agents, R.id.w_n1));
        assertEquals(View.VISIBLE, shown(agents, R.id.w_i1));
        assertEquals(View.GONE, shown(agents, R.id.w_l1));
        assertEquals(R.drawable.widget_kin_sun,
            shadowOf(((ImageView) agents.findViewById(R.id.w_i1)).getDrawable()).getCreatedFromResId());
        assertEquals("Z", text(agents, R.id.w_l2));
        assertEquals(View.VISIBLE, shown(agents, R.id.w_l2));
        assertEquals(0xFF7C5CFF, agents.findViewById(R.id.w_l2).getBackgroundTintList().getDefaultColor());
        assertEquals(View.INVISIBLE, shown(agents, R.id.w_c4));
        assertEquals("bradevia://agent/coder", tap(agents, R.id.w_c1));

        assertEquals("● PC conectada", text(tasks, R.id.t_pc));
        assertEquals(View.GONE, shown(tasks, R.id.t_empty));
        assertEquals("T1", text(tasks, R.id.t_x1));
        assertEquals("Trabajando…|Hecho|Error|En cola", text(tasks, R.id.t_s1) + "|" + text(tasks, R.id.t_s2)
            + "|" + text(tasks, R.id.t_s3) + "|" + text(tasks, R.id.t_s4));
        assertEquals(0xFFFFD60A, ((TextView) tasks.findViewById(R.id.t_s1)).getCurrentTextColor());
        assertEquals(0xFFFF6B61, ((TextView) tasks.findViewById(R.id.t_s3)).getCurrentTextColor());
        assertEquals("bradevia://pc", tap(tasks, R.id.t_root));

        assertEquals("21° · Quito · Soleado", text(cloud, R.id.n_weather));
        assertEquals("bradevia://chat", tap(cloud, R.id.n_root));

        // Keys left out keep what is stored.
        Page.ok(a, "update", "{summary:{headline:'Listo'}}");
        assertEquals("Listo", text(summary, R.id.w_headline));
        assertEquals("Ana", text(agents, R.id.w_n1));
        assertEquals("T1", text(tasks, R.id.t_x1));
    }

    @Test
    public void withoutDataTheWidgetsFallBack() {
        View summary = place(SummaryWidget.class, R.layout.widget_summary);
        assertEquals("Todavía no hay tareas. Manda una desde el teléfono a tu computadora.", text(summary, R.id.w_headline));
        assertEquals(View.GONE, shown(summary, R.id.w_item1));
        View tasks = place(TasksWidget.class, R.layout.widget_tasks);
        assertEquals(View.VISIBLE, shown(tasks, R.id.t_empty));
        assertEquals(View.GONE, shown(tasks, R.id.t_r1));
        assertEquals("", text(tasks, R.id.t_pc));
        View agents = place(AgentsWidget.class, R.layout.widget_agents);
        assertEquals("Bradevia Programador Pensador Sofía", text(agents, R.id.w_n1) + " " + text(agents, R.id.w_n2)
            + " " + text(agents, R.id.w_n3) + " " + text(agents, R.id.w_n4));
        assertEquals("bradevia://agent/psico", tap(agents, R.id.w_c4));
        assertEquals("Toca para hablar conmigo", text(place(CloudWidget.class, R.layout.widget_cloud), R.id.n_weather));
    }

    /** Cloud widget built at that local hour. */
    private View cloudAt(int hour) {
        int off = Math.floorMod(hour - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour() + 12, 24) - 12;
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
        return place(CloudWidget.class, R.layout.widget_cloud);
    }

    private static int face(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cloudShowsTheTimeSlotAndRotatesPhrases() {
        View night = cloudAt(5);
        assertEquals(R.drawable.widget_cloud_sleeping, face(night, R.id.n_face));
        assertEquals(R.drawable.widget_cloud_excited, face(night, R.id.n_face2));
        assertEquals("Shh… estoy soñando con tus tareas.", text(night, R.id.n_phrase));
        View morning = cloudAt(6);
        assertEquals(R.drawable.widget_cloud_excited, face(morning, R.id.n_face));
        assertEquals(R.drawable.widget_cloud_idle, face(morning, R.id.n_face2));
        // The turn counter moved on with each build: the second phrase of the morning.
        assertEquals("Café y a darle. ¿En qué te ayudo?", text(morning, R.id.n_phrase));
        assertEquals(R.drawable.widget_cloud_idle, face(cloudAt(18), R.id.n_face));

        WidgetData.put(app, "phrases", "{\"3\":[\"Uno\",\"Dos\"]}");
        View evening = cloudAt(19);
        assertEquals(R.drawable.widget_cloud_thinking, face(evening, R.id.n_face));
        // Fourth build: turn 3 of two stored phrases.
        assertEquals("Dos", text(evening, R.id.n_phrase));
        assertEquals("Uno", text(cloudAt(23), R.id.n_phrase));
        java.util.TimeZone.setDefault(null);
    }

    @Test
    public void stackHoldsCloudSummaryAndTasksPages() {
        WidgetData.save(app, "{\"headline\":\"Hecho todo\"}", null);
        WidgetData.put(app, "tasks", "{\"tasks\":[{\"text\":\"Informe\"}]}");
        View stack = place(StackWidget.class, R.layout.widget_stack);
        assertNotNull(stack.findViewById(R.id.s_flip));
        android.widget.RemoteViewsService.RemoteViewsFactory pages = org.robolectric.Robolectric
            .buildService(StackWidget.Pages.class).create().get().onGetViewFactory(new Intent());
        assertEquals(3, pages.getCount());
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        assertNotNull(pages.getViewAt(0).apply(app, parent).findViewById(R.id.n_phrase));
        assertEquals("Hecho todo", text(pages.getViewAt(1).apply(app, parent), R.id.w_headline));
        assertEquals("Informe", text(pages.getViewAt(2).apply(app, parent), R.id.t_x1));
    }

    @Test
    public void codeWidgetOpensTheCoder() {
        assertEquals("bradevia://agent/coder", tap(place(CodeWidget.class, R.layout.widget_code), R.id.k_root));
    }

    @Test
    public void galleryHostsEveryWidgetOrSaysWhyNot() {
        widgets.setAllowedToBindAppWidgets(true);
        android.widget.LinearLayout col = gallery();
        assertEquals(6, col.getChildCount());
        for (int i = 0; i < 6; i++) assertTrue(col.getChildAt(i) instanceof android.appwidget.AppWidgetHostView);
        widgets.setAllowedToBindAppWidgets(false);
        col = gallery();
        assertEquals("Sin permiso para StackWidget", ((TextView) col.getChildAt(0)).getText().toString());
        assertEquals("Sin permiso para CodeWidget", ((TextView) col.getChildAt(5)).getText().toString());
    }

    private android.widget.LinearLayout gallery() {
        WidgetGallery g = org.robolectric.Robolectric.buildActivity(WidgetGallery.class).setup().get();
        android.view.ViewGroup content = g.findViewById(android.R.id.content);
        return (android.widget.LinearLayout) ((android.widget.ScrollView) content.getChildAt(0)).getChildAt(0);
    }
}
