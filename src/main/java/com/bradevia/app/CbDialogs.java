/*
 * Takes over the WebView's JavaScript alert, confirm and prompt and answers them through Dialogs
 * built in code. Each onJs handler returns true to claim the call and passes show a callback that
 * resolves the JsResult. show builds the card with the message, an optional text field and one or
 * two buttons, and an answered flag makes the callback run once whether the dialog closes by a
 * button or by back or an outside tap.
 */
package com.bradevia.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * Reemplaza los alert/confirm/prompt del WebView por dialogs nativos: tarjeta
 * oscura redondeada con borde fino.
 */
public class CbDialogs extends BridgeWebChromeClient {

    /**
     * Supplies the activity used as context for every view and for the display metrics.
     */
    private final Bridge bridge;

    public CbDialogs(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /**
     * Converts dp to pixels and truncates, so dp(22) at density 2.75 gives 60.5, then 60.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                bridge.getActivity().getResources().getDisplayMetrics());
    }

    private GradientDrawable round(int color, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * main picks the filled accent style; width 0 with weight 1 makes the buttons share the row
     * equally.
     */
    private Button button(String text, boolean main) {
        Button b = new Button(bridge.getActivity());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setStateListAnimator(null);
        b.setTextColor(main ? 0xFFFFFFFF : 0xFFE6E6F0);
        b.setBackground(round(main ? 0xFF7C5CFF : 0x1FFFFFFF, 22));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(46), 1);
        lp.setMargins(dp(5), 0, dp(5), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Dialog flotante centrado, tarjeta redondeada. message + botones + (opcional) campo.
     * done(accepted, textoDelCampo o null si no hay campo).
     */
    private void show(String message, boolean cancel, String input,
                      java.util.function.BiConsumer<Boolean, String> done) {
        Dialog dialog = new Dialog(bridge.getActivity());
        // FEATURE_NO_TITLE has to be requested before setContentView, which comes later.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(bridge.getActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(22), dp(22), dp(16));
        GradientDrawable card = round(0xF21C1A2E, 28);
        card.setStroke(dp(1), 0x33FFFFFF);
        box.setBackground(card);

        TextView text = new TextView(bridge.getActivity());
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(17);
        text.setLineSpacing(0, 1.15f);
        text.setGravity(Gravity.CENTER);
        box.addView(text);

        EditText field = null;
        // Only prompt passes a non-null input, so alerts and confirms get no field.
        if (input != null) {
            field = new EditText(bridge.getActivity());
            field.setText(input);
            field.setTextColor(0xFFFFFFFF);
            field.setHintTextColor(0x88FFFFFF);
            field.setInputType(InputType.TYPE_CLASS_TEXT);
            field.setBackground(round(0x14FFFFFF, 16));
            field.setPadding(dp(14), dp(10), dp(14), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(16);
            field.setLayoutParams(lp);
            box.addView(field);
        }

        LinearLayout row = new LinearLayout(bridge.getActivity());
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(20);
        row.setLayoutParams(rlp);
        EditText finalField = field;
        // A one-element array because the lambdas cannot assign a local variable; finalField is
        // the effectively final copy they need for the same reason.
        boolean[] answered = {false};
        // alert passes false, so it shows Aceptar alone.
        if (cancel) {
            Button no = button("Cancelar", false);
            no.setOnClickListener(v -> { answered[0] = true; dialog.dismiss(); done.accept(false, null); });
            row.addView(no);
        }
        Button ok = button("Aceptar", true);
        // answered is set before dismiss so the dismiss listener does not also report a cancel.
        ok.setOnClickListener(v -> { answered[0] = true; dialog.dismiss(); done.accept(true, finalField == null ? null : finalField.getText().toString()); });
        row.addView(ok);
        box.addView(row);

        dialog.setContentView(box);
        // Cerrar sin pulsar un botón cuenta como cancelar.
        dialog.setOnDismissListener(d -> { if (!answered[0]) done.accept(false, null); });
        android.view.Window w = dialog.getWindow();
        // getWindow may return null, in which case the dialog keeps its default window settings.
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 340dp and the screen width minus 40dp: on a 360dp-wide
            // screen that is min(340, 320) = 320dp.
            w.setLayout(Math.min(dp(340), bridge.getActivity().getResources().getDisplayMetrics().widthPixels - dp(40)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.55f);
            w.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        }
        dialog.show();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Every close, by button or by back, confirms the alert, since an alert has only one
        // outcome.
        show(message, false, null, (ok, s) -> result.confirm());
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        show(message, true, null, (ok, s) -> { if (ok) result.confirm(); else result.cancel(); });
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // A null default becomes "", so prompt always shows the field; Aceptar returns its text
        // and any other close cancels.
        show(message, true, defaultValue == null ? "" : defaultValue,
                (ok, s) -> { if (ok) result.confirm(s); else result.cancel(); });
        return true;
    }
}
