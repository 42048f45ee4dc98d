/*
 * Robolectric tests that drive MainActivity's page bridge through the Page helper, calling a
 * BradeviaWidgets method and checking the Android side effect: native dialogs for page alerts,
 * notifications, permission prompts, started activities and services, saved files and launcher
 * component states. installed() adds fake apps to the shadow package manager. started() pops the
 * next activity intent recorded by the shadow application, so a test reads intents in the order
 * its calls made them. The dialog helpers act on the latest shown dialog and idle the main looper
 * afterwards, so the dialog's callbacks have run before any assertion.
 */
package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import youtube.YouTube;

import com.bradevia.stubs.PhoneProviders;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * The Robolectric application shared by the test's calls; its shadow records started
     * activities and services and the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call removes one intent from the recorded queue, so two calls read two successive
     * launches; it returns null when nothing new was started.
     */
    private Intent started() { return shadowOf(app).getNextStartedActivity(); }

    /** An installed app of that package whose activity handles the action (and scheme, if any). */
    private void installed(String pkg, String action, String scheme) {
        // The fake activity is named pkg plus ".Main"; with checkActivities(true), an implicit
        // intent only starts if a filter like this one resolves it.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        // Implicit startActivity resolution only matches filters that list CATEGORY_DEFAULT, so
        // without it the fake app would never be chosen.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme leaves a filter that matches by action alone, as used for the search and
        // play-from-search intents.
        if (scheme != null) f.addDataScheme(scheme);
        // addActivityIfNotPresent lets a package be installed again later in a test with a second
        // action, as the video app is.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the label
     * exactly; it returns null when none matches, and click() then throws.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    private static void click(String text) {
        button(dialog(), text).performClick();
        // Idling the main looper runs whatever the click posted, such as the result callback and
        // the dismissal, before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void dismiss() {
        // Dismissing without a button plays the user closing the dialog, which the test expects to
        // confirm an alert but cancel a prompt.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        // Always the most recently shown dialog, so each helper acts on the dialog opened by the
        // last onJs call.
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    @Test
    public void pageDialogsAreNativeAndAnswerOnce() {
        MainActivity a = Page.main();
        // The chrome client the bridge installed on its WebView; calling its onJs methods directly
        // plays the page's alert, confirm and prompt.
        WebChromeClient web = shadowOf(a.getBridge().getWebView()).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Confirmations are recorded as "true", and a prompt's as "true:" plus the entered text;
        // cancels add nothing here and are checked with wasCancelled instead.
        JsResult.ResultReceiver r = res -> answers.add(res instanceof JsPromptResult
            ? res.getResult() + ":" + ((JsPromptResult) res).getStringResult() : String.valueOf(res.getResult()));

        // Returning true tells the WebView the alert is handled by the app's own dialog.
        assertTrue(web.onJsAlert(null, "", "Hola", new JsResult(r)));
        click("Aceptar");
        web.onJsAlert(null, "", "Otra", new JsResult(r));
        dismiss();
        web.onJsConfirm(null, "", "¿Seguro?", new JsResult(r));
        click("Aceptar");
        // Kept in a variable so its cancel can be checked at the end.
        JsResult no = new JsResult(r);
        web.onJsConfirm(null, "", "¿Seguro?", no);
        click("Cancelar");
        web.onJsPrompt(null, "", "Nombre", "Ana", new JsPromptResult(r));
        ((EditText) ((ViewGroup) ((ViewGroup) button(dialog(), "Aceptar").getParent()).getParent()).getChildAt(1)).setText("Sofía");
        click("Aceptar");
        JsPromptResult closed = new JsPromptResult(r);
        web.onJsPrompt(null, "", "Nombre", null, closed);
        dismiss();
        // Each dialog answered once; a cancel reaches the page as cancel().
        assertEquals(List.of("true", "true", "true", "true:Sofía"), answers);
        assertTrue(shadowOf(no).wasCancelled());
        assertTrue(shadowOf(closed).wasCancelled());
    }

    @Test
    public void liveNotificationOfAgentTasks() throws Exception {
        MainActivity a = Page.main();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // No POST_NOTIFICATIONS grant yet, so nothing is posted under id 7101.
        Page.ok(a, "live", "{title:'Agente',text:'Buscando vuelos',progress:-1,chip:'Agente'}");
        assertNull("no permission, nothing posted", shadowOf(nm).getNotification(7101));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page.ok(a, "live", "{title:'Agente',text:'Buscando vuelos',progress:-1,chip:'Agente'}");
        Notification n = shadowOf(nm).getNotification(7101);
        assertEquals("Buscando vuelos", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("bradevia://pc", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // A later payload updates the same id 7101 in place: progress 40 becomes a determinate
        // value, and the tap falls back to a plain ACTION_MAIN intent.
        Page.ok(a, "live", "{title:'Bradevia',text:'Leyendo',progress:40}");
        n = shadowOf(nm).getNotification(7101);
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(Intent.ACTION_MAIN, shadowOf(n.contentIntent).getSavedIntent().getAction());
        // liveDone replaces the text with the summary and clears FLAG_ONGOING_EVENT.
        Page.ok(a, "liveDone", "{title:'Listo',summary:'3 vuelos encontrados'}");
        n = shadowOf(nm).getNotification(7101);
        assertEquals("3 vuelos encontrados", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        // liveCancel removes the notification entirely.
        Page.ok(a, "liveCancel", "{}");
        assertNull(shadowOf(nm).getNotification(7101));
    }

    @Test
    public void permissionsAreAskedAndReportedInLowerCase() {
        MainActivity a = Page.main();
        // post returns the callback id, and the call stays pending while the permission request is
        // open.
        String id = Page.post(a, "BradeviaWidgets", "askAll", "{}");
        assertTrue(Page.waiting(id));
        // askAll requests microphone, camera and notifications together; the two sides are
        // compared as sets, so order does not matter.
        assertEquals(java.util.Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS),
            java.util.Set.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO was granted before the answer, so the report below maps each
        // permission to a lower-case page name with granted or denied.
        Page.answerPermissions(a, false);
        // The call succeeds even when some permissions are denied; the state of each permission is
        // read separately.
        assertTrue(Page.answer(id).optBoolean("success"));
        assertEquals("{\"microphone\":\"granted\",\"camera\":\"denied\",\"notifications\":\"denied\"}",
            Page.ok(a, "permissions", "{}").toString());

        id = Page.post(a, "BradeviaWidgets", "askNotifications", "{}");
        assertTrue(Page.waiting(id));
        // askNotifications requests POST_NOTIFICATIONS alone.
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Page.answerPermissions(a, true);
        assertTrue(Page.answer(id).optBoolean("success"));
        assertEquals("granted", Page.ok(a, "permissions", "{}").optString("notifications"));
    }

    @Test
    public void externalLinksOnlyForAllowedSchemes() {
        MainActivity a = Page.main();
        // Makes startActivity fail when no installed activity resolves the intent, which is how
        // the missing-app cases are produced.
        shadowOf(app).checkActivities(true);
        // javascript: and plain http: links are both rejected with the same message, before any
        // app is installed.
        assertEquals("Enlace no permitido", Page.error(Page.call(a, "BradeviaWidgets", "openExternal", "{url:'javascript:alert(1)'}")));
        assertEquals("Enlace no permitido", Page.error(Page.call(a, "BradeviaWidgets", "openExternal", "{url:'http://example.org'}")));
        installed("com.android.dialer", Intent.ACTION_VIEW, "tel");
        // tel: resolves to the fake dialer installed just above.
        Page.ok(a, "openExternal", "{url:'tel:+34600111222'}");
        assertEquals("tel:+34600111222", started().getDataString());
        // Maps is not installed: the navigation retries with any app that handles it.
        installed("org.osmand", Intent.ACTION_VIEW, "google.navigation");
        Page.ok(a, "openExternal", "{url:'google.navigation:q=Quito'}");
        Intent nav = started();
        // The retry carries no package, so any installed handler of the scheme can open it.
        assertNull(nav.getPackage());
        assertEquals("google.navigation:q=Quito", nav.getDataString());
        // mailto: passes the scheme check but no fake app handles it, which gives the no-app
        // message.
        assertEquals("No hay ninguna app para abrir esto", Page.error(Page.call(a, "BradeviaWidgets", "openExternal", "{url:'mailto:a@b.c'}")));
    }

    @Test
    public void savedFileLandsInDownloads() throws Exception {
        MainActivity a = Page.main();
        // Registers the stub Downloads provider under the MediaStore authority, so saveFile's
        // insert and write land in the stub's folder.
        Robolectric.setupContentProvider(PhoneProviders.Downloads.class, MediaStore.AUTHORITY);
        // Slash and colon in the name are each replaced by an underscore, so a/b:c.txt is saved as
        // a_b_c.txt; the result names the downloads collection.
        assertEquals("downloads", Page.ok(a, "saveFile", "{name:'a/b:c.txt',mime:'text/plain',data:'aG9sYQ=='}").getString("saved"));
        assertEquals("hola", new String(java.nio.file.Files.readAllBytes(
            new java.io.File(PhoneProviders.Downloads.folder(app), "a_b_c.txt").toPath()), "UTF-8"));
        try (android.database.Cursor row = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            row.moveToFirst();
            assertEquals("text/plain", row.getString(0));
        }
        // A call without mime and with one-character data fails with a message starting "No se
        // pudo guardar".
        assertTrue(Page.error(Page.call(a, "BradeviaWidgets", "saveFile", "{name:'x',data:'a'}")).startsWith("No se pudo guardar"));
    }

    @Test
    public void settingsScreensOpen() {
        MainActivity a = Page.main();
        // notifications opens the app's notification settings, naming this package in the extra.
        Page.ok(a, "openSettings", "{which:'notifications'}");
        Intent i = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.bradevia.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // dns opens the wireless settings screen.
        Page.ok(a, "openSettings", "{which:'dns'}");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
        // With no which, the app details screen opens for the package: URI.
        Page.ok(a, "openSettings", "{}");
        i = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.bradevia.app", i.getDataString());
    }

    @Test
    public void barLiveRunsInTheBackgroundWithItsGlow() {
        // Page.start returns the controller, so the test can pause the activity later.
        ActivityController<MainActivity> c = Page.start(MainActivity.class, null);
        MainActivity a = c.get();
        // overlay is false because the overlay permission is not yet granted when the background
        // bar starts.
        assertEquals("{\"overlay\":false}", Page.ok(a, "liveBg", "{on:true,glow:true}").toString());
        // The start intent carries glow=true and is reused below to replay the same command.
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("glow", false));
        android.view.WindowManager wm = app.getSystemService(android.view.WindowManager.class);
        // The service is built from that intent and started by hand; startId 1 marks the first
        // command.
        org.robolectric.android.controller.ServiceController<LiveBgService> svc = Robolectric.buildService(LiveBgService.class, start).create().startCommand(0, 1);
        assertTrue(LiveBgService.running);
        assertEquals(7, shadowOf(svc.get()).getLastForegroundNotificationId());
        // Without canDrawOverlays the service runs in the foreground but adds no Glow view.
        assertEquals("no overlay without its permission", 0, glows(wm));

        ShadowSettings.setCanDrawOverlays(true);
        // Replaying the same intent after the permission is granted adds exactly one Glow.
        svc.withIntent(start).startCommand(0, 2);
        assertEquals(1, glows(wm));
        // MainActivity passes its pause on to the running service.
        c.pause();
        // Pausing MainActivity sends the service a new start with glow=false, and replaying it
        // removes the Glow.
        Intent paused = shadowOf(app).getNextStartedService();
        assertFalse(paused.getBooleanExtra("glow", true));
        svc.withIntent(paused).startCommand(0, 3);
        assertEquals(0, glows(wm));
        // A fresh glow=true command brings back a single Glow, not a second one.
        svc.withIntent(start).startCommand(0, 4);
        assertEquals(1, glows(wm));
        // Turning the bar off reports overlay true now that the permission is set, and it stops
        // the service.
        assertEquals("{\"overlay\":true}", Page.ok(a, "liveBg", "{on:false}").toString());
        assertTrue(Page.stopped(LiveBgService.class));
        // Destroying the service removes the remaining Glow and clears the static running flag.
        svc.destroy();
        assertEquals(0, glows(wm));
        assertFalse(LiveBgService.running);
    }

    private static int glows(android.view.WindowManager wm) {
        // Counts only the views added through the window manager that are LiveBgService.Glow,
        // ignoring any other windows.
        return (int) org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowWindowManagerImpl>extract(wm)
            .getViews().stream().filter(v -> v instanceof LiveBgService.Glow).count();
    }

    @Test
    public void musicPlaysInTheFirstAppThatStarts() throws Exception {
        MainActivity a = Page.main();
        shadowOf(app).checkActivities(true);
        // No music app is installed and activities are checked, so ok is false.
        assertFalse(Page.ok(a, "playMusic", "{app:'YouTube Music',videoId:'abcdefghijk'}").getBoolean("ok"));
        installed("com.google.android.youtube", Intent.ACTION_VIEW, "vnd.youtube");
        installed("com.google.android.apps.youtube.music", Intent.ACTION_VIEW, "https");
        // With both apps installed, a videoId opens the watch address in the music app, named
        // explicitly by package.
        assertTrue(Page.ok(a, "playMusic", "{app:'YouTube Music',videoId:'abcdefghijk'}").getBoolean("ok"));
        Intent i = started();
        assertEquals("https://music.youtube.com/watch?v=abcdefghijk", i.getDataString());
        assertEquals("com.google.android.apps.youtube.music", i.getPackage());
        // Without a videoId, the first video of YouTube's results; with none, YouTube's own search.
        YouTube yt = new YouTube(0);
        String was = WidgetsPlugin.youtube;
        WidgetsPlugin.youtube = yt.address();
        try {
            Page.ok(a, "playMusic", "{app:'YouTube',q:'Cumbia sol'}");
            // Without a videoId the plugin looks up q at that address and opens the first entry of
            // YouTube.VIDEOS through the vnd.youtube scheme.
            assertEquals("vnd.youtube:" + YouTube.VIDEOS[0][0], started().getDataString());
            installed("com.google.android.youtube", Intent.ACTION_SEARCH, null);
            Page.ok(a, "playMusic", "{app:'YouTube',q:'tango'}");
        } finally { yt.stop(); WidgetsPlugin.youtube = was; }
        // The intent for the second query was recorded before yt.stop(), so it is still read here:
        // a search in the video app carrying the query as SearchManager.QUERY.
        i = started();
        assertEquals(Intent.ACTION_SEARCH, i.getAction());
        assertEquals("tango", i.getStringExtra(android.app.SearchManager.QUERY));
        // The third app is reached by play-from-search with no package, so any handler may take
        // it.
        installed("com.deezer", MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, null);
        Page.ok(a, "playMusic", "{app:'Deezer',q:'cumbia'}");
        i = started();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, i.getAction());
        assertNull(i.getPackage());
    }

    @Test
    public void messageGoesToTheNumberFoundInContacts() throws Exception {
        MainActivity a = Page.main();
        // Registers the stub contacts provider, so the lookup reads the row inserted below.
        Robolectric.setupContentProvider(PhoneProviders.Contacts.class, android.provider.ContactsContract.AUTHORITY);
        ContentValues ana = new ContentValues();
        ana.put(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Mariana López");
        ana.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, "+34 600-12 34");
        app.getContentResolver().insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ana);
        // The lower-case 'ana' still finds the stored display name; the lookup first requests
        // READ_CONTACTS.
        String id = Page.post(a, "BradeviaWidgets", "sendMessage", "{to:'ana',text:'Hola'}");
        assertTrue(Page.waiting(id));
        assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        Page.answerPermissions(a, true);
        assertEquals("{\"ok\":true,\"found\":true}", Page.answer(id).optJSONObject("data").toString());
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Spaces and dashes are dropped, so "+34 600-12 34" becomes +346001234 in the smsto: URI,
        // with the text in sms_body.
        assertEquals("smsto:+346001234", sms.getDataString());
        assertEquals("Hola", sms.getStringExtra("sms_body"));
        // READ_CONTACTS is already granted, so this call resolves at once.
        Page.ok(a, "sendMessage", "{app:'whatsapp',to:'Mariana',text:'¿Vienes?'}");
        Intent wa = started();
        // The messaging app's link drops the plus sign (346001234) and percent-encodes the text as
        // UTF-8: the inverted question mark becomes %C2%BF and ? becomes %3F.
        assertEquals("https://api.whatsapp.com/send?phone=346001234&text=%C2%BFVienes%3F", wa.getDataString());
        assertEquals("com.whatsapp", wa.getPackage());
        // An unknown name still opens the SMS app, with an empty recipient and found false.
        assertFalse(Page.ok(a, "sendMessage", "{to:'Pedro',text:'x'}").getBoolean("found"));
        assertEquals("smsto:", started().getDataString());
    }

    @Test
    public void chosenIconIsAppliedOnceOnStop() {
        ActivityController<MainActivity> c = Page.start(MainActivity.class, null);
        PackageManager pm = app.getPackageManager();
        // Two of the launcher alias components that setAppIcon switches between.
        ComponentName sun = new ComponentName(app, "com.bradevia.app.Icon_sun_rojo");
        ComponentName cloud = new ComponentName(app, "com.bradevia.app.Icon_negro");
        Page.ok(c.get(), "setAppIcon", "{kind:'sun',color:'rojo'}");
        // setAppIcon only records the choice; the component states stay untouched until the
        // activity stops.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(sun));
        c.pause().stop();
        // On stop the chosen alias is enabled and the others, including the second alias, are
        // disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(sun));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(cloud));
        // The alias is re-enabled by hand and stays enabled through another stop, which shows the
        // choice is applied once, not on every stop.
        pm.setComponentEnabledSetting(cloud, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        c.restart().resume().pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(cloud));
        c.restart().resume();
        // A color alone selects the plain color alias; on the next stop it is enabled and the
        // earlier sun alias disabled.
        Page.ok(c.get(), "setAppIcon", "{color:'azul'}");
        c.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(new ComponentName(app, "com.bradevia.app.Icon_azul")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(sun));
    }

    @Test
    public void songRecognitionNeedsItsApp() throws Exception {
        MainActivity a = Page.main();
        shadowOf(app).checkActivities(true);
        // With no tagging app installed, recognizeSong reports ok false.
        assertFalse(Page.ok(a, "recognizeSong", "{}").getBoolean("ok"));
        installed("com.shazam.android", "com.shazam.android.intent.actions.START_TAGGING", null);
        assertTrue(Page.ok(a, "recognizeSong", "{}").getBoolean("ok"));
        // The started intent names the installed package explicitly.
        assertEquals("com.shazam.android", started().getPackage());
    }
}
