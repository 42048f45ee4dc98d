package com.bradevia.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Alturas (en dp) de la barra de estado / de gestos.
    static int insetTop = 0, insetBottom = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local plugins are registered before super.onCreate.
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(SpeechPlugin.class);
        registerPlugin(LocalAiPlugin.class);
        super.onCreate(savedInstanceState);
        // sincroniza el servicio de wake-word
        WakeService.sync(this);
        // Handles the intent of a cold start; onNewIntent handles warm starts.
        remember(getIntent()); // launch by voice/deep link (cold boot)

        // alert()/confirm()/prompt() of the web go to CbDialogs.
        getBridge().getWebView().setWebChromeClient(new CbDialogs(getBridge()));

        fitBars();
    }

    // Transparent system bars over a gradient background; the insets are
    // passed to the web in dp.
    private void fitBars() {
        View web = getBridge().getWebView();
        // Allow audio without a user gesture.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        // color de fondo inicial
        web.setBackgroundColor(0xFF05050C);

        // Degradado por toda la altura, detrás de ambas barras.
        ((View) web.getParent()).setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF1B1646, 0xFF0A0A1A, 0xFF05050C}));
        getWindow().getDecorView().setBackgroundColor(0xFF05050C);

        getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0x00000000);
        if (Build.VERSION.SDK_INT >= 29) {
            // Without this, from API 29 the system may draw a scrim over the transparent bars.
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
        // fondo oscuro → iconos/botones de las barras claros
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);

        // Only the sides and the keyboard get a margin. The bottom margin applies only when the
        // keyboard is taller than the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(web, (v, wi) -> {
            Insets bars = wi.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = wi.getInsets(WindowInsetsCompat.Type.ime());
            // La WebView llega bajo ambas barras (edge-to-edge); solo se
            // apartan los laterales y el teclado. El padding arriba/abajo lo
            // pone la web con --sa-top/--sa-bottom.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = 0;
            lp.leftMargin = bars.left;
            lp.rightMargin = bars.right;
            lp.bottomMargin = ime.bottom > bars.bottom ? ime.bottom : 0;
            v.setLayoutParams(lp);
            final float dens = getResources().getDisplayMetrics().density;
            // Pixels are converted to dp for the web, e.g. 96 px at density 3.0 gives 32 dp.
            final int dTop = Math.round(bars.top / dens);
            // While the keyboard is open the margin already lifts the view, so the web gets 0 at
            // the bottom.
            final int dBottom = ime.bottom > bars.bottom ? 0 : Math.round(bars.bottom / dens);
            insetTop = dTop;
            insetBottom = dBottom;
            // Inyecta las insets en la web.
            final String js = "window.__cbInsets={top:" + dTop + ",bottom:" + dBottom + "};"
                + "if(document.documentElement){document.documentElement.style.setProperty('--sa-top','"
                + dTop + "px');document.documentElement.style.setProperty('--sa-bottom','" + dBottom + "px')}";
            WebView wv = (WebView) v;
            wv.evaluateJavascript(js, null);
            // Re-inyecta a los 0,7, 2 y 5 s.
            for (int d : new int[]{700, 2000, 5000})
                wv.postDelayed(() -> wv.evaluateJavascript(js, null), d);
            // Consuming the insets keeps child views from applying them again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Runs the listener now instead of waiting for the next insets change.
        ViewCompat.requestApplyInsets(web);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        remember(intent); // warm launch (app already open)
    }

    // Recuerda si la app se abrió por voz o por un deep link bradevia://…
    private void remember(Intent i) {
        if (i == null) return;
        // A voice launch opens Live and ignores any data URI.
        if (Intent.ACTION_ASSIST.equals(i.getAction())
                || Intent.ACTION_VOICE_COMMAND.equals(i.getAction())) {
            WidgetsPlugin.pendingLaunch = "bradevia://live"; // por voz → Live directo
            return;
        }
        Uri d = i.getData();
        // Other schemes leave pendingLaunch as it was.
        if (d != null && "bradevia".equals(d.getScheme())) WidgetsPlugin.pendingLaunch = d.toString();
    }

    @Override public void onPause()  { super.onPause(); liveGlow(false); }
    @Override public void onResume() {
        super.onResume();
        liveGlow(false);
    }
    // Pasa el estado del halo a LiveBgService si está en marcha.
    private void liveGlow(boolean g) {
        // Sends nothing unless the service runs. startService can throw, for example under
        // background limits, and that is ignored.
        if (!LiveBgService.running) return;
        try {
            startService(new Intent(this, LiveBgService.class).putExtra("glow", g));
        } catch (Exception ignored) {}
    }
}
