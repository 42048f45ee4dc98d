package com.bradevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * "Hey Bradevia" trigger. A foreground service listens offline with Vosk and
 * opens the assistant when it hears the phrase. The model for the device
 * language (Spanish as fallback) is downloaded once, then recognition stays on
 * the device.
 *
 *  - SCREEN ON → continuous listening.
 *  - SCREEN OFF → mic stopped, except a 1-minute window every 10 minutes.
 *  - BATTERY SAVER ON → listening is not started.
 */
public class WakeService extends Service implements RecognitionListener {
    static final String CH = "wake";
    static final String KEY = "on";
    static final String PREFS = "bradevia_wake";
    static final Map<String, String> MODELS = new HashMap<>();
    static final Pattern WAKE;

    private Model model;
    private SpeechService speech;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastWake = 0L;
    private boolean destroyed = false;

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (Intent.ACTION_SCREEN_ON.equals(i.getAction())) listen(0L);
            else stopListening();
        }
    };

    /** With the screen off, opens a 1-minute listening window every 10 minutes. */
    private final Runnable every10 = new Runnable() {
        @Override public void run() {
            if (!screenOn()) listen(60000L);
            main.postDelayed(this, 600000L);
        }
    };

    /** Closes a timed listening window unless the screen is on. */
    private final Runnable end = () -> {
        if (!screenOn()) stopListening();
    };

    static {
        MODELS.put("es", "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip");
        MODELS.put("en", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip");
        MODELS.put("pt", "https://alphacephei.com/vosk/models/vosk-model-small-pt-0.3.zip");
        MODELS.put("fr", "https://alphacephei.com/vosk/models/vosk-model-small-fr-0.22.zip");
        MODELS.put("it", "https://alphacephei.com/vosk/models/vosk-model-small-it-0.22.zip");
        MODELS.put("de", "https://alphacephei.com/vosk/models/vosk-model-small-de-0.15.zip");
        // Loose match: recognizers often mishear the brand name.
        WAKE = Pattern.compile("(hey|hei|hola|oye|ok|okay|hello|hi|olá|ola|oi|ei|salut|allo|ciao|ehi|hallo|he)?\\s*\\b(claud|cloud|clau|clo|klaud|kloud)\\w*\\s*(bar|var|ba|pa)\\b",
                Pattern.CASE_INSENSITIVE);
    }

    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    /** Starts or stops the service to match the saved setting. */
    static void sync(Context c) {
        Intent i = new Intent(c, WakeService.class);
        if (enabled(c)) {
            try { c.startForegroundService(i); } catch (Exception e) {}
        } else {
            c.stopService(i);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH, "Hey Bradevia", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CH).setContentTitle("Hey Bradevia")
                .setContentText("Di «Hey Bradevia» para hablar con la nube")
                .setSmallIcon(R.mipmap.ic_launcher).setOngoing(true).setContentIntent(open).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(7, n);
        }
        IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screen, f);
        // Model download/load happens off the main thread. A failure stops the service, so its
        // notification promises nothing and the next sync tries again.
        new Thread(() -> {
            Model m;
            try {
                m = new Model(prepare().getAbsolutePath());
            } catch (Exception e) {
                main.post(this::stopSelf);
                return;
            }
            // Not through main, whose messages onDestroy drops: a model loaded too late is closed.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (destroyed) { m.close(); return; }
                model = m;
                if (screenOn()) listen(0L);
                main.postDelayed(every10, 600000L);
            });
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        try { unregisterReceiver(screen); } catch (Exception e) {}
        stopListening();
        if (model != null) model.close();
        super.onDestroy();
    }

    private boolean screenOn() {
        return getSystemService(PowerManager.class).isInteractive();
    }

    /** Starts the mic; ms > 0 stops it again after that long (unless the screen is on). */
    private void listen(long ms) {
        if (model == null || speech != null) return;
        if (getSystemService(PowerManager.class).isPowerSaveMode()) return;
        try {
            speech = new SpeechService(new Recognizer(model, 16000.0f), 16000.0f);
            speech.startListening(this);
        } catch (Exception e) {
            speech = null;
            return;
        }
        main.removeCallbacks(end);
        if (ms > 0L) main.postDelayed(end, ms);
    }

    private void stopListening() {
        if (speech != null) {
            try {
                speech.stop();
                speech.shutdown();
            } catch (Exception e) {}
            speech = null;
        }
    }

    @Override public void onPartialResult(String hyp) { check(hyp, "partial"); }
    @Override public void onResult(String hyp) { check(hyp, "text"); }
    @Override public void onFinalResult(String hyp) { check(hyp, "text"); }
    @Override public void onError(Exception e) { stopListening(); }
    @Override public void onTimeout() { stopListening(); }

    /** Opens the assistant on a wake phrase, at most once every 5 seconds. */
    private void check(String hyp, String key) {
        String t;
        try {
            t = new JSONObject(hyp).optString(key, "");
        } catch (Exception e) {
            return;
        }
        if (t.isEmpty() || !WAKE.matcher(t).find()) return;
        if (System.currentTimeMillis() - lastWake < 5000L) return;
        lastWake = System.currentTimeMillis();
        stopListening();
        Intent i = new Intent(this, AssistActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { startActivity(i); } catch (Exception e) {}
        // Resume listening once the assistant has had the mic for a while.
        main.postDelayed(() -> {
            if (screenOn()) listen(0L);
        }, 20000L);
    }

    /**
     * Returns the model folder for the device language, downloading it the first time. The
     * download is unpacked beside it and takes its name only once complete.
     */
    private File prepare() throws Exception {
        String lang = Locale.getDefault().getLanguage();
        File dir = new File(getFilesDir(), "wake-" + lang);
        if (new File(dir, "am").exists()) return dir;
        String url = MODELS.containsKey(lang) ? MODELS.get(lang) : MODELS.get("es");
        File part = new File(getFilesDir(), "wake-" + lang + ".part");
        part.mkdirs();
        unzip(new URL(url).openStream(), part);
        part.renameTo(dir);
        return dir;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }

    private void copyAsset(String path, File to) throws Exception {
        String[] list = getAssets().list(path);
        if (list != null && list.length != 0) {
            to.mkdirs();
            for (String f : list) copyAsset(path + "/" + f, new File(to, f));
            return;
        }
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /** Extracts the archive into {@code to}, dropping its top-level folder. */
    private void unzip(InputStream input, File to) throws Exception {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(input))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                String rel = e.getName().contains("/")
                        ? e.getName().substring(e.getName().indexOf('/') + 1) : "";
                if (rel.isEmpty()) continue;
                File out = new File(to, rel);
                // Skip entries that would land outside the target folder.
                if (!out.getCanonicalPath().startsWith(to.getCanonicalPath())) continue;
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    copy(z, o);
                }
            }
        }
    }
}
