/*
 * Cold-starts MainActivity under Robolectric with a deep link from the url system property and
 * prints what it finds: the lifecycle state, which of three plugins are registered, the insets
 * script sent to the page, two takeLaunch results and the native library flag; it asserts nothing.
 */
package com.bradevia.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start under Robolectric (README): a cold start of MainActivity by a deep link, printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String url = System.getProperty("url", "bradevia://chat");
        MainActivity a = Page.start(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        System.out.println("MainActivity " + a.getLifecycle().getCurrentState() + ", opened by " + url);
        for (String p : new String[]{"BradeviaWidgets", "BradeviaSpeech", "BradeviaLocalAi"})
            System.out.println("plug-in " + p + (a.getBridge().getPlugin(p) != null ? " registered" : " MISSING"));
        // Prints only the part of the first insets script before its first semicolon.
        Page.js.stream().filter(s -> s.startsWith("window.__cbInsets")).findFirst()
            .ifPresent(s -> System.out.println("insets sent: " + s.substring(0, s.indexOf(';'))));
        System.out.println("takeLaunch -> " + Page.ok(a, "takeLaunch", "{}"));
        // The second takeLaunch shows whether the first one consumed the launch url.
        System.out.println("takeLaunch again -> " + Page.ok(a, "takeLaunch", "{}"));
        System.out.println("native bradevia_llama loaded: " + LlamaBridge.loaded);
    }
}
