/*
 * Runs LyricsService against a local LrcLib server that reads its songs from stubs/lrclib/songs,
 * plus a media session made in the test under another app's package, and then polls the lyrics
 * notification. It checks that the line at the playback position is shown, that the notification's
 * buttons reach the player, that a new song is fetched again and that the take with the closest
 * duration and synced lyrics wins. It also checks that nothing shows while the setting is off,
 * playback has stopped or no synced lyrics exist. The last test drives the page's lyricsOverlay
 * and openMusicNotifications calls.
 */
package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;

import lrclib.LrcLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private LrcLib server;
    private MediaController controller;
    private ShadowMediaController player;

    @Before
    public void lrclibOnThisMachine() throws Exception {
        server = new LrcLib(new File("stubs/lrclib/songs"), 0);
        // LyricsService.lrclib is static, so each test points it at its own server before the
        // service starts.
        LyricsService.lrclib = server.address();
    }

    @After
    public void stop() { server.stop(); }

    private void setting(boolean on) {
        // commit writes at once, so the service sees the setting the next time it reads it.
        app.getSharedPreferences(LyricsService.PREFS, 0).edit().putBoolean(LyricsService.KEY, on).commit();
    }

    private static MediaMetadata song(String title, String artist, long ms) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).putLong(MediaMetadata.METADATA_KEY_DURATION, ms).build();
    }

    private static PlaybackState state(int s, long pos) {
        // The update time is now and the state is mostly paused, so the reported position stays at
        // pos while the test runs.
        return new PlaybackState.Builder().setState(s, pos, 1f, SystemClock.elapsedRealtime())
            .setActions(PlaybackState.ACTION_PLAY_PAUSE).build();
    }

    /** Another app's media session, playing that song; then the listener connects. */
    private LyricsService listen(MediaMetadata m, PlaybackState s) {
        // The controller is kept so the test can read its transport controls after the
        // notification buttons fire.
        MediaController c = controller = new MediaSession(app, "player").getController();
        player = shadowOf(c);
        player.setPackageName("com.example.player");
        player.setMetadata(m);
        player.setPlaybackState(s);
        // The session is registered with MediaSessionManager before the listener connects, so the
        // service finds it when onListenerConnected runs.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        LyricsService l = Robolectric.buildService(LyricsService.class).create().get();
        l.onListenerConnected();
        return l;
    }

    /** The lyrics notification whose title passes the check, once the fetch has landed; else null. */
    private Notification shown(java.util.function.Predicate<String> line) throws InterruptedException {
        // Polls up to 100 times, each round idling 250 ms of main looper time and sleeping 40 ms
        // of real time, so the lyrics lookup has real time to answer between idles.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Notification n = shadowOf(nm).getNotification(42);
            if (n != null && line.test(title(n))) return n;
            Thread.sleep(40);
        }
        return null;
    }

    private Notification shown() throws InterruptedException { return shown(t -> true); }

    private static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    @Test
    public void showsTheLineAtThePlaybackPosition() throws Exception {
        setting(true);
        // 201 s: the acoustic take (no synced lyrics) is closest and skipped; the album take wins.
        listen(song("Luna de Papel", "Los Faroles", 201000), state(PlaybackState.STATE_PAUSED, 13000));
        // Paused at 13 s, the notification shows the line whose timestamp comes last at or before
        // that position.
        Notification n = shown();
        assertEquals("y la colgué sobre tu ventana", title(n));
        assertEquals("Luna de Papel · Los Faroles", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // sourcePkg records the package of the session the lyrics come from.
        assertEquals("com.example.player", LyricsService.sourcePkg);

        // Anterior, Reproducir, Siguiente reach the player's session.
        for (int b = 0; b < 3; b++) {
            n.actions[b].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Buttons 0 to 2 reach the session's transport controls as previous, play and next, in
            // that order.
            assertEquals(new long[]{PlaybackState.ACTION_SKIP_TO_PREVIOUS, PlaybackState.ACTION_PLAY,
                PlaybackState.ACTION_SKIP_TO_NEXT}[b], Shadow.<ShadowTransportControls>extract(
                controller.getTransportControls()).getLastPerformedAction());
        }

        // Before the first timestamp.
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 0));
        // At position 0 no line has started yet, so the title is just the note sign.
        assertEquals("♪", title(shown()));

        // A new song is fetched again.
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 1000));
        player.setMetadata(song("Mar Adentro", "Nube Baja", 240000));
        player.executeOnMetadataChanged(song("Mar Adentro", "Nube Baja", 240000));
        // The predicate waits for the new song's line, since the previous song's notification can
        // still be showing.
        assertEquals("Mar adentro se me va la voz", title(shown(t -> t.startsWith("Mar"))));

        n.actions[3].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LyricsService.enabled(app));
        // Button 3 turns the setting off and removes the notification.
        assertNull(shadowOf(nm).getNotification(42));
    }

    @Test
    public void closestDurationWinsAndNothingShowsWithoutSettingPlaybackOrLyrics() throws Exception {
        listen(song("Luna de Papel", "Los Faroles", 166000), state(PlaybackState.STATE_PAUSED, 9500));
        // The setting has not been turned on in this test, so a song with lyrics still shows
        // nothing.
        assertNull(shown());
        setting(true);
        // At 166 s the closest take is another one, whose line at 9.5 s differs from the album
        // take's.
        assertEquals("la misma ventana, menos tiempo", title(shown()));
        player.executeOnPlaybackStateChanged(state(PlaybackState.STATE_STOPPED, 0));
        // The callback is fired and the stored state is updated, so both the event and any later
        // read see playback as stopped.
        player.setPlaybackState(state(PlaybackState.STATE_STOPPED, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(nm).getNotification(42));

        player.setPlaybackState(state(PlaybackState.STATE_PLAYING, 0));
        player.setMetadata(song("Luna de Papel (Acústica)", "Los Faroles", 201000));
        player.executeOnMetadataChanged(song("Luna de Papel (Acústica)", "Los Faroles", 201000));
        // A title with no synced lyrics shows nothing, even while playing.
        assertNull(shown());
    }

    @Test
    public void lyricsOverlayAndMusicNotificationsFromThePage() throws Exception {
        MainActivity a = Page.main();
        // An empty sourcePkg means no player is known, so openMusicNotifications falls back to
        // YouTube Music.
        LyricsService.sourcePkg = "";
        // Turning it on without notification listener access saves the setting, reports notif
        // false and opens the listener settings screen.
        assertEquals("{\"on\":true,\"notif\":false,\"overlay\":true}", Page.ok(a, "lyricsOverlay", "{on:true}").toString());
        assertTrue(LyricsService.enabled(app));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            new android.content.ComponentName(app, LyricsService.class).flattenToString());
        // With listener access granted through the secure setting, notif is true and no settings
        // screen is opened.
        assertEquals("{\"on\":false,\"notif\":true,\"overlay\":true}", Page.ok(a, "lyricsOverlay", "{on:false}").toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertEquals("com.google.android.apps.youtube.music", Page.ok(a, "openMusicNotifications", "{}").getString("app"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.player";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.nonLocalizedLabel = "Reproductor";
        shadowOf(app.getPackageManager()).installPackage(p);
        LyricsService.sourcePkg = "com.example.player";
        // Once the source package is installed with a label, the label is answered and the
        // notification settings open for that package.
        assertEquals("Reproductor", Page.ok(a, "openMusicNotifications", "{}").getString("app"));
        assertEquals("com.example.player",
            shadowOf(app).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
