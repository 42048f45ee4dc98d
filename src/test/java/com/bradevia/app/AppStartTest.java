/*
 * Starts MainActivity under Robolectric through Page and checks what the web page gets at start:
 * the three plug-ins on the bridge, a launch URL taken from deep links and voice intents, and the
 * system bar insets in dp. Page.start clears Page.js before each activity starts, so script
 * assertions only see what that activity evaluated. The insets test also checks that the keyboard
 * height becomes a bottom margin on the WebView and is not reported to the page.
 */
package com.bradevia.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersPluginsAndSendsInsets() {
        MainActivity a = Page.main();
        for (String p : new String[]{"BradeviaWidgets", "BradeviaSpeech", "BradeviaLocalAi"})
            assertNotNull(p, a.getBridge().getPlugin(p));
        // The Robolectric window has no system bars at start, so the first insets script carries 0
        // and 0; startsWith ignores whatever the script adds after the object.
        assertTrue(Page.js.stream().anyMatch(s -> s.startsWith("window.__cbInsets={top:0,bottom:0}")));
    }

    @Test
    public void launchUrlIsTakenOnceColdAndWarm() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bradevia://agent/coder"));
        ActivityController<MainActivity> c = Page.start(MainActivity.class, link);
        // takeLaunch hands out the launch URL once and then answers with no url until a new intent
        // brings another.
        assertEquals("bradevia://agent/coder", Page.ok(c.get(), "takeLaunch", "{}").opt("url"));
        assertNull(Page.ok(c.get(), "takeLaunch", "{}").opt("url"));
        c.newIntent(new Intent(Intent.ACTION_VOICE_COMMAND, Uri.parse("bradevia://pc")));
        assertEquals("bradevia://live", Page.ok(c.get(), "takeLaunch", "{}").opt("url"));
        // A VIEW intent for a URL outside the bradevia scheme leaves no launch URL to take.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        assertNull(Page.ok(c.get(), "takeLaunch", "{}").opt("url"));
        // The same link intent with other bradevia data is passed through unchanged, so the path
        // is not limited to agent links.
        c.newIntent(link.setData(Uri.parse("bradevia://pc")));
        assertEquals("bradevia://pc", Page.ok(c.get(), "takeLaunch", "{}").opt("url"));

        // ACTION_ASSIST on a cold start is handled like the warm voice command and is also taken
        // only once.
        MainActivity voice = Page.start(MainActivity.class, new Intent(Intent.ACTION_ASSIST)).get();
        assertEquals("bradevia://live", Page.ok(voice, "takeLaunch", "{}").opt("url"));
        assertNull(Page.ok(voice, "takeLaunch", "{}").opt("url"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsAreSentInDp() throws Exception {
        MainActivity a = Page.main();
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(a.getBridge().getWebView(), bars);
        // xxhdpi has density 3, so 96 px top and 48 px bottom become 32 and 16 dp; the first 36
        // characters are exactly the assignment up to the closing brace.
        assertEquals(Page.js.get(Page.js.size() - 1).substring(0, 36), "window.__cbInsets={top:32,bottom:16}");
        assertEquals("{\"top\":32,\"bottom\":16}", Page.ok(a, "insets", "{}").toString());
        // With the keyboard up the margin lifts the view and the page gets 0 at the bottom.
        ViewCompat.dispatchApplyWindowInsets(a.getBridge().getWebView(), new WindowInsetsCompat.Builder(bars)
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(0, Page.ok(a, "insets", "{}").getInt("bottom"));
        // The margin is 900, the keyboard's pixel inset left as it is, while the page's bottom
        // value drops to 0.
        assertEquals(900, ((android.view.ViewGroup.MarginLayoutParams) a.getBridge().getWebView().getLayoutParams()).bottomMargin);
    }
}
