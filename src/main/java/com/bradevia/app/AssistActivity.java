package com.bradevia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Ventana de asistente anclada abajo (62% de la altura) que arranca en Bar Live.
 */
public class AssistActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle b) {
        // Plugins must be registered before super.onCreate, because the bridge and its plugins are
        // created there.
        registerPlugin(WidgetsPlugin.class);
        registerPlugin(SpeechPlugin.class);
        registerPlugin(LocalAiPlugin.class);
        super.onCreate(b);
        // Set on every creation and in onNewIntent, so the window always opens on the live route,
        // even when it is reused.
        WidgetsPlugin.pendingLaunch = "bradevia://live";

        // Example: a 2400 px tall screen gives a 1488 px window anchored to the bottom.
        int h = Math.round(getResources().getDisplayMetrics().heightPixels * 0.62f);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, h);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.35f);

        // Audio sin gesto del usuario y dialogs nativos en lugar de los del WebView.
        getBridge().getWebView().setBackgroundColor(0xFF05050C);
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        getBridge().getWebView().setWebChromeClient(new CbDialogs(getBridge()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WidgetsPlugin.pendingLaunch = "bradevia://live";
    }
}
