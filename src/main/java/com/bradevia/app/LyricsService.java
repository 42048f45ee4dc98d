/*
 * Runs as a notification listener so it can read other apps' media sessions. pick() chooses a
 * foreign controller, load() fetches synced LRC lyrics for its title and artist on a background
 * thread, and a 250 ms main-thread loop calls tick() to find the line matching the extrapolated
 * playback position. tick() hands the previous, current and next line to notify(), which mirrors
 * the source's state and metadata into the service's own MediaSession and posts a MediaStyle
 * notification whose buttons broadcast back to the actions receiver. The times and lines lists are
 * shared between the fetch thread and the main thread under the lines lock, and hide() removes
 * both session and notification.
 */
package com.bradevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Letras sincronizadas de la canción que suene en otra app vía la sesión de
 * medios: lee la posición, trae la letra de LRCLIB y muestra la línea actual
 * como notificación de medios.
 */
public class LyricsService extends NotificationListenerService {
    static final String PREFS = "bradevia";
    /**
     * Boolean preference that the "off" action writes as false; it is read again on every tick.
     */
    static final String KEY = "lyricsOverlay";
    /**
     * The same action string is used by the receiver's filter and by every notification
     * PendingIntent, so the two must stay equal.
     */
    static final String ACT = "com.bradevia.app.LYRICS";

    /**
     * Read fresh on each call, so switching the preference off removes the notification at the
     * next tick; a missing key counts as off.
     */
    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY, false);
    }

    // paquete de la sesión de medios elegida
    static String sourcePkg = "";

    /** Base address of the LRCLIB server; a run points it at another one. */
    static String lrclib = "https://lrclib.net";

    /**
     * The loop is posted here and controller callbacks are delivered here, so tick() runs on the
     * main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private MediaSessionManager msm;
    /**
     * The controller being followed, with cb registered on it; null when no foreign session
     * exists.
     */
    private MediaController current;
    private final MediaSessionManager.OnActiveSessionsChangedListener sessions =
            this::pick;

    /**
     * The title|artist of the last load; the fetch thread compares against it to drop results for
     * a song that is no longer current.
     */
    private String trackKey = "";
    /**
     * Each entry is a start time in ms. It is index-aligned with lines and must stay the same size.
     */
    private final List<Long> times = new ArrayList<>(); // ms
    /**
     * Also the lock object that guards both lists.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Created lazily by session() and released and set to null by hide().
     */
    private MediaSession mine;

    @Override public void onListenerConnected() {
        msm = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName me = new ComponentName(this, LyricsService.class);
        try {
            // Passing this listener's component is what allows reading other apps' sessions; a
            // failure such as missing notification access is swallowed and leaves current null.
            msm.addOnActiveSessionsChangedListener(sessions, me);
            pick(msm.getActiveSessions(me));
        } catch (Exception ignore) {}
        // los botones de la notificación (apagar / anterior / play-pausa / siguiente)
        IntentFilter f = new IntentFilter(ACT);
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; the notification's
        // PendingIntents are sent as this app, so they still arrive.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(actions, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(actions, f);

        // Starts the polling loop, which reposts itself until onListenerDisconnected removes it.
        ui.post(loop);
    }
    /**
     * Stops the loop before hiding, so a pending tick cannot post the notification again.
     * Unregistering throws if the receiver was never registered. The session listener and the
     * player's callback go too; onListenerConnected adds them again.
     */
    @Override public void onListenerDisconnected() {
        ui.removeCallbacks(loop); hide();
        try { unregisterReceiver(actions); } catch (Exception ignore) {}
        if (msm != null) msm.removeOnActiveSessionsChangedListener(sessions);
        if (current != null) { current.unregisterCallback(cb); current = null; }
    }

    // Elige la primera sesión ajena; una que esté reproduciendo la reemplaza.
    private void pick(List<MediaController> list) {
        MediaController best = null;
        if (list != null) for (MediaController m : list) {
            // The service's own lyrics session is skipped so it can never become its own source.
            if (getPackageName().equals(m.getPackageName())) continue;
            PlaybackState s = m.getPlaybackState();
            // A later playing session overwrites best, so with two playing the last in the list
            // wins; with none playing the first foreign session stays.
            if (best == null || (s != null && s.getState() == PlaybackState.STATE_PLAYING)) best = m;
        }
        // Detaching from the old player first stops its events from triggering load() or tick()
        // after the switch.
        if (current != null) current.unregisterCallback(cb);
        current = best;
        if (best != null) sourcePkg = best.getPackageName();
        // Loading right away fetches lyrics for the newly chosen player; with no session the
        // notification is removed.
        if (current != null) { current.registerCallback(cb, ui); load(); } else hide();
    }

    private final MediaController.Callback cb = new MediaController.Callback() {
        // load() ignores metadata with an unchanged title and artist, so artwork or duration
        // updates do not refetch.
        @Override public void onMetadataChanged(MediaMetadata m) { load(); } // ← canción nueva: refetch YA
        // Ticks immediately on play, pause or seek instead of waiting up to 250 ms for the loop.
        @Override public void onPlaybackStateChanged(PlaybackState s) { tick(); }
    };

    // ── Letras: LRCLIB (sincronizadas) ────────────────────────────────────
    private void load() {
        MediaMetadata m = current == null ? null : current.getMetadata();
        if (m == null) return;
        String title = m.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = m.getString(MediaMetadata.METADATA_KEY_ARTIST);
        // Milliseconds to whole seconds to compare with LRCLIB durations; a missing duration gives
        // 0, which fetch treats as unknown.
        long dur = m.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000;
        if (title == null) return;
        // A null artist puts "null" in the key but an empty string in the search query.
        String key = title + "|" + artist;
        if (key.equals(trackKey)) return;
        trackKey = key;
        // Emptying the lists makes tick() hide the notification until the new lyrics arrive; a
        // failed fetch leaves them empty.
        synchronized (lines) { times.clear(); lines.clear(); }
        new Thread(() -> {
            String lrc = fetch(title, artist == null ? "" : artist, dur);
            if (lrc == null || !key.equals(trackKey)) return; // canción cambió → descartar
            List<Long> t = new ArrayList<>(); List<String> l = new ArrayList<>();
            // Example: "[01:23.45] Hola" gives 1*60 + 23.45 = 83.45 s, stored as 83450 ms with
            // text "Hola"; tags without digits, such as artist tags, do not match.
            Matcher mm = Pattern.compile("\\[(\\d+):(\\d+(?:\\.\\d+)?)\\]\\s*(.*)").matcher(lrc);
            while (mm.find()) {
                t.add(Math.round((Integer.parseInt(mm.group(1)) * 60
                        + Double.parseDouble(mm.group(2))) * 1000));
                l.add(mm.group(3).trim());
            }
            // Both lists are swapped under one lock, so tick() never sees times and lines of
            // different lengths. The song is checked again under it: a change sets trackKey
            // before it clears the lists under the same lock.
            synchronized (lines) {
                if (!key.equals(trackKey)) return;
                times.clear(); times.addAll(t); lines.clear(); lines.addAll(l);
            }
        }).start();
    }

    private static String fetch(String title, String artist, long dur) {
        try {
            // Searched as "artist title", trimmed so an empty artist leaves just the title.
            String q = URLEncoder.encode((artist + " " + title).trim(), "UTF-8");
            JSONArray arr = new JSONArray(get(lrclib + "/api/search?q=" + q));
            JSONObject best = null; long diff = Long.MAX_VALUE;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // LRCLIB answers null for a track without synced lyrics; optString would give "null".
                if (o.isNull("syncedLyrics") || o.optString("syncedLyrics", "").isEmpty()) continue;
                // Picks the entry closest in duration: for a 200 s song, entries of 198 and 210 s
                // differ by 2 and 10, so the first wins; with an unknown duration d is the index,
                // so the first eligible entry wins.
                long d = dur > 0 ? Math.abs(o.optLong("duration", 0) - dur) : i;
                if (d < diff) { diff = d; best = o; }
            }
            // Null when no entry has synced lyrics; any exception, including network, HTTP status
            // or JSON errors, also yields null.
            return best == null ? null : best.getString("syncedLyrics");
        } catch (Exception e) { return null; }
    }
    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Bradevia (https://lyrics-app.example)");
        // Connect waits at most 6 s and each read at most 8 s, so a stalled server ends the fetch
        // thread with an exception.
        c.setConnectTimeout(6000); c.setReadTimeout(8000);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            // Reads until read() returns no bytes, then decodes the whole body as UTF-8.
            return o.toString("UTF-8");
        }
    }

    // ── Loop: avanza la letra y actualiza la notificación ─────────────────
    private final Runnable loop = new Runnable() {
        @Override public void run() {
            tick();
            // Reposted even after tick() hides, so the notification returns once a song plays
            // again.
            ui.postDelayed(this, 250); // ritmo de avance de líneas
        }
    };

    private void tick() {
        PlaybackState s = current == null ? null : current.getPlaybackState();
        boolean playing = s != null && s.getState() == PlaybackState.STATE_PLAYING;
        String prev, now, next;
        synchronized (lines) {
            boolean paused = s != null && s.getState() == PlaybackState.STATE_PAUSED;
            // Paused keeps the notification with its line frozen; stopped, buffering or no state
            // hides it. Both flags require s to be non-null, so s is safe to use below.
            if (!enabled(this) || (!playing && !paused) || lines.isEmpty()) {
                hide(); return;   // apagado / sin canción / sin letra → fuera
            }
            // Extrapolates the last reported position: reported 10000 ms, updated 400 ms ago at
            // speed 1.0, gives 10400, then 10550 with the lead.
            long pos = s.getPosition() + (playing ? (long) ((SystemClock.elapsedRealtime()
                    - s.getLastPositionUpdateTime()) * s.getPlaybackSpeed()) : 0); // pausa → congela
            pos += 150; // adelanto de 150 ms
            int i = -1;
            // Keeps the last line whose start is at or before pos, relying on ascending times:
            // with times [0, 12000, 15500] and pos 12050, i is 1; before the first start i stays
            // -1.
            for (int k = 0; k < times.size() && times.get(k) <= pos; k++) i = k;
            prev = i > 0 ? lines.get(i - 1) : "";
            now = i >= 0 ? lines.get(i) : "♪";
            next = (i + 1 < lines.size()) ? lines.get(i + 1) : "";
        }
        // Empty LRC lines, such as instrumental gaps, show the note symbol instead of blank text.
        if (now.isEmpty()) now = "♪";
        notify(prev, now, next, playing);
    }

    private boolean shown = false;
    private String lastNow = "";

    // Acciones de la notificación (apagar, anterior, play/pausa, siguiente).
    private final BroadcastReceiver actions = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getStringExtra("a");
            if ("off".equals(a)) {
                // Persisting false makes every later tick hide as well, until the preference is
                // set true again.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY, false).apply();
                hide(); return;
            }
            if (current == null) return;
            MediaController.TransportControls t = current.getTransportControls();
            PlaybackState s = current.getPlaybackState();
            if ("prev".equals(a)) t.skipToPrevious();
            else if ("next".equals(a)) t.skipToNext();
            else if (s != null && s.getState() == PlaybackState.STATE_PLAYING) t.pause(); else t.play();
        }
    };

    private Notification.Action action(int id, int icon, String title, String a) {
        // Each button gets its own request code because extras do not distinguish PendingIntents;
        // with a shared code FLAG_UPDATE_CURRENT would give every button the last extra.
        PendingIntent pi = PendingIntent.getBroadcast(this, id,
                new Intent(ACT).setPackage(getPackageName()).putExtra("a", a),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, pi).build();
    }

    // Sesión propia que reenvía play, pausa, anterior, siguiente y seek a la
    // app que reproduce.
    private void session() {
        // Reuses the existing session; hide() nulls it, so the next notify builds a fresh one.
        if (mine != null) return;
        mine = new MediaSession(this, "BradeviaLyrics");
        mine.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (current != null) current.getTransportControls().play(); }
            @Override public void onPause() { if (current != null) current.getTransportControls().pause(); }
            @Override public void onSkipToNext() { if (current != null) current.getTransportControls().skipToNext(); }
            @Override public void onSkipToPrevious() { if (current != null) current.getTransportControls().skipToPrevious(); }
            @Override public void onSeekTo(long p) { if (current != null) current.getTransportControls().seekTo(p); }
        });
        mine.setActive(true);
    }

    private void notify(String prev, String now, String next, boolean playing) {
        session();
        PlaybackState src = current == null ? null : current.getPlaybackState();
        // Mirrored on every call, before the duplicate check, so the system seek bar follows the
        // source even while the line is unchanged.
        if (src != null) mine.setPlaybackState(new PlaybackState.Builder()
                .setState(src.getState(), src.getPosition(), src.getPlaybackSpeed(),
                        src.getLastPositionUpdateTime())
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .build());

        // Example: line "Hola" while playing gives "Holatrue"; a pause changes the key and
        // rebuilds the notification with the play icon.
        String key = now + playing;            // sin re-notificar si no cambió la línea/estado
        if (shown && key.equals(lastNow)) return;
        lastNow = key;

        MediaMetadata mm = current == null ? null : current.getMetadata();
        String song = (mm != null && mm.getString(MediaMetadata.METADATA_KEY_TITLE) != null
                ? mm.getString(MediaMetadata.METADATA_KEY_TITLE) : "");
        String ar = (mm != null && mm.getString(MediaMetadata.METADATA_KEY_ARTIST) != null
                ? mm.getString(MediaMetadata.METADATA_KEY_ARTIST) : "");
        // Gives "song · artist", or only whichever of the two is present.
        String sub = ar.isEmpty() ? song : song.isEmpty() ? ar : song + " · " + ar;
        Bitmap art = mm == null ? null : mm.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (art == null && mm != null) art = mm.getBitmap(MediaMetadata.METADATA_KEY_ART);

        // metadata = la línea actual como título; la canción abajo.
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, now)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                .putLong(MediaMetadata.METADATA_KEY_DURATION,
                        mm == null ? 0 : mm.getLong(MediaMetadata.METADATA_KEY_DURATION));
        if (art != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        mine.setMetadata(mb.build());

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once, with low importance and no sound, so line changes do not
        // alert.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("lyrics") == null) {
            NotificationChannel ch = new NotificationChannel("lyrics", "Letras de canciones", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null); ch.setShowBadge(false); nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "lyrics") : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_cloud)
         .setContentTitle(now)                      // la línea actual grande
         .setContentText(sub)                       // canción · artista abajo
         .setColor(0xFFFF8A3D)
         .setLargeIcon(art)                         // → carátula
         .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
         .addAction(action(1, android.R.drawable.ic_media_previous, "Anterior", "prev"))
         .addAction(action(2, playing ? android.R.drawable.ic_media_pause
                 : android.R.drawable.ic_media_play, playing ? "Pausa" : "Reproducir", "play"))
         .addAction(action(3, android.R.drawable.ic_media_next, "Siguiente", "next"))
         .addAction(action(4, android.R.drawable.ic_menu_close_clear_cancel, "Quitar letras", "off"))
         .setStyle(new Notification.MediaStyle().setMediaSession(mine.getSessionToken())
                 .setShowActionsInCompactView(0, 1, 2));
        // Uses the same id that hide() cancels; if posting throws, shown stays false, so the next
        // tick posts again.
        try { nm.notify(42, b.build()); shown = true; } catch (Exception ignore) {}
    }

    private void hide() {
        // The session is released even when no notification was shown.
        if (mine != null) { mine.setActive(false); mine.release(); mine = null; }
        if (!shown) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(42);
        // Clearing lastNow makes the next notify post again instead of being skipped as unchanged.
        shown = false; lastNow = "";
    }
}
