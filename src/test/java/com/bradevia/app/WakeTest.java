/*
 * Robolectric tests for the wake-word feature and the assistant window. wakeWord calls from
 * MainActivity's page start and stop WakeService, and the service's recognizer callbacks launch
 * AssistActivity when the phrase is heard. The service downloads its model archive from
 * WakeService.MODELS and extracts it into a per-language folder, and AssistActivity opens as a
 * dimmed bottom window. The model test swaps the address for the default locale's language and
 * waits for the service's preparation thread with createAndAwaitModel before checking files.
 */
package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wakeWordFromThePageStartsAndStopsTheService() {
        MainActivity a = Page.main();
        shadowOf(app).clearStartedServices();
        JSONObject on = Page.ok(a, "wakeWord", "{on:true}");
        // overlay is false because the overlay permission is not granted.
        assertEquals("{\"on\":true,\"overlay\":false}", on.toString());
        // The choice is stored, and the next app start reads it.
        assertTrue(WakeService.enabled(app));
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Without the overlay permission its settings screen opens.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // The next start of the app syncs the service too.
        shadowOf(app).clearStartedServices();
        // A second MainActivity start finds the stored setting and starts the service again.
        Page.main();
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        WakeService s = Robolectric.buildService(WakeService.class).create().get();
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());

        Page.stopped(WakeService.class);
        // Turning it off clears the stored flag and stops the service.
        assertEquals("{\"on\":false,\"overlay\":false}", Page.ok(a, "wakeWord", "{on:false}").toString());
        assertTrue(Page.stopped(WakeService.class));
    }

    @Test
    public void theWakePhraseOpensTheAssistantOnceIn5Seconds() {
        WakeService s = Robolectric.buildService(WakeService.class).create().get();
        // A final result without the phrase starts nothing.
        s.onResult("{\"text\":\"pon música de cumbia\"}");
        assertNull(shadowOf(s).getNextStartedActivity());
        s.onPartialResult("{\"partial\":\"oye cloud bar\"}");
        // A partial result containing the phrase opens AssistActivity at once.
        Intent assist = shadowOf(s).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
        // A second match right after the first, here written without the space, starts nothing.
        s.onFinalResult("{\"text\":\"hey cloudbar\"}");
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    /** Creates WakeService and waits for the thread that prepares its model. */
    private static void createAndAwaitModel() throws InterruptedException {
        // Threads alive before the service is created; any new thread named Thread- afterwards is
        // taken to be the model preparation.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(WakeService.class).create();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
    }

    private static File zip(String... entries) throws Exception {
        File z = File.createTempFile("model", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(z))) {
            // Each entry's content is its own name, so an extracted file shows which entry it came
            // from.
            for (String e : entries) { out.putNextEntry(new ZipEntry(e)); out.write(e.getBytes()); }
        }
        return z;
    }

    @Test
    public void theModelIsUnzippedOnceWithoutItsTopFolder() throws Exception {
        String lang = Locale.getDefault().getLanguage();
        // The usual address for the default language, put back at the end.
        String address = WakeService.MODELS.get(lang);
        // A download cut off inside the model leaves nothing that passes for one.
        File cut = zip("vosk-model/am/final.mdl", "vosk-model/conf/model.conf");
        byte[] b = Files.readAllBytes(cut.toPath());
        // ISO-8859-1 maps each byte to one char, so the index of the second entry's name is its
        // byte offset, and truncating there leaves an archive that stops before conf/model.conf.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(b, new String(b, "ISO-8859-1").indexOf("conf/model.conf")));
        WakeService.MODELS.put(lang, cut.toURI().toString());
        // The cut archive is not kept as a model, which is why the next full archive is still
        // extracted.
        createAndAwaitModel();
        // Besides the model files, the archive has one entry whose path climbs out of the folder
        // and one outside the top folder.
        WakeService.MODELS.put(lang, zip("vosk-model/am/final.mdl", "vosk-model/conf/model.conf",
            "vosk-model/../../outside.txt", "readme.txt").toURI().toString());
        createAndAwaitModel();
        File dir = new File(app.getFilesDir(), "wake-" + lang);
        // The top folder is stripped, so vosk-model/am/final.mdl lands at am/final.mdl with its
        // entry name as content.
        assertEquals("vosk-model/am/final.mdl", new String(Files.readAllBytes(new File(dir, "am/final.mdl").toPath())));
        assertTrue(new File(dir, "conf/model.conf").exists());
        // The entry with .. is not written outside the files folder, and readme.txt, which is not
        // under the top folder, is skipped.
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
        assertFalse(new File(dir, "readme.txt").exists());

        WakeService.MODELS.put(lang, zip("vosk-model/am/final.mdl", "vosk-model/new.conf").toURI().toString());
        createAndAwaitModel();
        // Once a model is in place, a new archive is not extracted again.
        assertFalse(new File(dir, "new.conf").exists());
        WakeService.MODELS.put(lang, address);
    }

    @Test
    public void assistantWindowOpensOnLiveAtTheBottom() {
        ActivityController<AssistActivity> c = Page.start(AssistActivity.class, null);
        AssistActivity a = c.get();
        WindowManager.LayoutParams w = a.getWindow().getAttributes();
        // The window height is 62% of the display height, rounded: a 1000-pixel display gives 620.
        assertEquals(Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.62f), w.height);
        assertEquals(Gravity.BOTTOM, w.gravity);
        assertEquals(0.35f, w.dimAmount, 0.001);
        assertTrue((w.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals("bradevia://live", Page.ok(a, "takeLaunch", "{}").opt("url"));
        c.newIntent(new Intent());
        assertEquals("bradevia://live", Page.ok(a, "takeLaunch", "{}").opt("url"));
        assertTrue(Page.ok(a, "isAssist", "{}").optBoolean("assist"));
        // isAssist is true for AssistActivity and false for MainActivity.
        assertFalse(Page.ok(Page.main(), "isAssist", "{}").optBoolean("assist"));
        Page.ok(a, "closeAssist", "{}");
        // closeAssist finishes the activity.
        assertTrue(a.isFinishing());
    }
}
