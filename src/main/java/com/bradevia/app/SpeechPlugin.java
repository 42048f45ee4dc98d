/*
 * Exposes the device's speech tools to the web layer as the BradeviaSpeech plugin. start, stop and
 * abort drive a continuous SpeechRecognizer whose Listener reports through "start", "partial",
 * "result", "error" and "end" events rather than the call's result. dictate instead opens the
 * system's voice-input screen and resolves with the first transcript. speak and hush drive a
 * text-to-speech engine, created lazily, that emits "spoken" when an utterance ends. Recognizer
 * work runs on the UI thread. lastIntent and the onDevice flags let a failing on-device recognizer
 * be swapped once for another one with the same request.
 */
package com.bradevia.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;

// Reconocimiento de voz nativo (SpeechRecognizer) + dictado por voz + TTS.
// Emite eventos al JS.
@CapacitorPlugin(
    name = "BradeviaSpeech",
    permissions = @Permission(alias = "mic", strings = {Manifest.permission.RECORD_AUDIO})
)
public class SpeechPlugin extends Plugin {
    // At most one recognizer is held; each listen destroys the old one before building a new one.
    private SpeechRecognizer rec;
    private TextToSpeech tts;
    // Set by the engine's init callback; until then speak does not use the engine.
    private boolean ttsReady = false;
    // Se prefiere el reconocedor en el dispositivo; si falla, se marca para
    // saltarlo y se reintenta con otro reconocedor.
    private boolean onDevice = false;
    // Once set it is not cleared here, so later sessions go straight to the Google or default
    // recognizer.
    private boolean skipOnDevice = false;
    // Kept so onError can restart with the same language and partial-results settings.
    private Intent lastIntent;

    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Without the mic permission the request is deferred to micAnswered through the Capacitor
        // permission flow.
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            requestPermissionForAlias("mic", call, "micAnswered");
            return;
        }
        listen(call);
    }

    @PermissionCallback
    private void micAnswered(PluginCall call) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            listen(call);
        } else {
            // Permiso denegado: se emiten error y end para que el consumidor deje
            // de "escuchar".
            JSObject ev = new JSObject();
            ev.put("code", "not-allowed"); ev.put("raw", -1);
            notifyListeners("error", ev);
            notifyListeners("end", new JSObject());
            call.resolve();
        }
    }

    private void listen(PluginCall call) {
        String lang = call.getString("lang", "es-ES");
        // Boolean.TRUE.equals turns a null value into false rather than throwing on unboxing.
        boolean interim = Boolean.TRUE.equals(call.getBoolean("interim", true));
        // SpeechRecognizer must be created and used on the main thread. The call resolves once
        // listening is requested, not when speech is recognized.
        getActivity().runOnUiThread(() -> {
            if (rec != null) { rec.destroy(); rec = null; }
            rec = makeRecognizer();
            rec.setRecognitionListener(new Listener());
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interim);
            lastIntent = i;
            hushBeep();
            rec.startListening(i);
            call.resolve();
        });
    }

    // Order of preference: the on-device recognizer (API 33+, unless skipped), then the Google
    // recognition service if installed, then the system default. onDevice is reset first so
    // onError only retries when the current recognizer really is on-device.
    private SpeechRecognizer makeRecognizer() {
        Context c = getContext();
        onDevice = false;
        try {
            if (!skipOnDevice && Build.VERSION.SDK_INT >= 33
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(c)) {
                onDevice = true;
                return SpeechRecognizer.createOnDeviceSpeechRecognizer(c);
            }
        } catch (Exception e) {}
        // Si está instalado el servicio de Google se usa ese; si no, el predeterminado.
        try {
            ComponentName g = new ComponentName(
                "com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
            // getServiceInfo throws when the component is not installed, which falls through to
            // the default recognizer.
            c.getPackageManager().getServiceInfo(g, 0);
            return SpeechRecognizer.createSpeechRecognizer(c, g);
        } catch (Exception e) {
            return SpeechRecognizer.createSpeechRecognizer(c);
        }
    }

    // Silencia notificaciones y sonidos del sistema mientras arranca el micro,
    // para tapar su pitido, y devuelve el sonido 900 ms después (solo a los que sonaban).
    private void hushBeep() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Only streams not already muted are collected, so the later unmute leaves alone those the
        // user had muted.
        ArrayList<Integer> streams = new ArrayList<>();
        for (int s : new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM})
            if (!am.isStreamMute(s)) streams.add(s);
        try {
            for (int s : streams) am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0);
        } catch (Exception ex) { return; }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { for (int s : streams) am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0); } catch (Exception e) {}
        }, 900);
    }

    @PluginMethod
    public void dictate(PluginCall call) {
        // Uses the system's dictation activity instead of the recognizer, so no mic permission is
        // requested here.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, call.getString("lang", "es-ES"));
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Habla con Bradevia");
        try {
            // Throws when no activity handles the intent, which becomes a rejection.
            startActivityForResult(call, i, "dictated");
        } catch (Exception e) {
            call.reject("No hay dictado por voz en este teléfono");
        }
    }

    @ActivityCallback
    private void dictated(PluginCall call, ActivityResult r) {
        // A cancelled or empty dictation resolves with an empty text rather than rejecting.
        ArrayList<String> res = null;
        if (r.getResultCode() == android.app.Activity.RESULT_OK && r.getData() != null)
            res = r.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        JSObject o = new JSObject();
        o.put("text", (res != null && !res.isEmpty()) ? res.get(0) : "");
        call.resolve(o);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        String lang = call.getString("lang", "es-ES");
        float rate = call.getFloat("rate", 1.0f);
        // Language and rate are set on every call because the one engine is shared between calls.
        Runnable go = () -> {
            tts.setLanguage(Locale.forLanguageTag(lang));
            tts.setSpeechRate(rate);
            // Avisa al JS cuando termina lo dicho (o falla).
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    notifyListeners("spoken", new JSObject());
                }
                @Override public void onError(String id) {
                    notifyListeners("spoken", new JSObject());
                }
            });
            // QUEUE_FLUSH cuts off anything still being spoken. The nanoTime-based id is non-null,
            // which the progress listener needs in order to fire.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "cb" + System.nanoTime());
            call.resolve();
        };
        // A ready engine is reused; otherwise a new one is created and go runs from its init
        // callback.
        if (tts != null && ttsReady) { go.run(); return; }
        tts = new TextToSpeech(getContext(), status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (ttsReady) go.run(); else call.reject("Sin voz en este teléfono");
        });
    }

    // The engine and the recognizer go with the page's bridge.
    @Override
    protected void handleOnDestroy() {
        if (tts != null) tts.shutdown();
        if (rec != null) rec.destroy();
    }

    @PluginMethod
    public void hush(PluginCall call) {
        // Stops the current utterance; the call resolves whether or not anything was playing.
        if (tts != null) tts.stop();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // stopListening lets the recognizer finish and deliver its results, and keeps the instance
        // for the Listener callbacks.
        getActivity().runOnUiThread(() -> { if (rec != null) rec.stopListening(); call.resolve(); });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // cancel plus destroy discards the session without waiting for results.
            if (rec != null) { rec.cancel(); rec.destroy(); rec = null; }
            call.resolve();
        });
    }

    private class Listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle b) { notifyListeners("start", new JSObject()); }
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float rmsdB) {}
        public void onBufferReceived(byte[] buffer) {}
        public void onEndOfSpeech() {}
        public void onPartialResults(Bundle b) { text("partial", b); }
        public void onEvent(int eventType, Bundle params) {}
        /**
         * "end" follows "result", so the page sees the final text before the session closes.
         */
        public void onResults(Bundle b) { text("result", b); notifyListeners("end", new JSObject()); }
        /**
         * Trace: an on-device network error sets skipOnDevice and restarts, and makeRecognizer
         * then leaves onDevice false. A second failure therefore skips this branch and is
         * reported, so there is at most one retry. The retry emits no "end".
         */
        public void onError(int error) {
            // Si el de dispositivo falla, se reintenta sin él. CLIENT/NO_MATCH/
            // SPEECH_TIMEOUT son fallos ajenos a cuál sea el motor.
            if (onDevice && error != SpeechRecognizer.ERROR_NO_MATCH
                    && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT && error != SpeechRecognizer.ERROR_CLIENT && lastIntent != null) {
                skipOnDevice = true;
                getActivity().runOnUiThread(() -> {
                    if (rec != null) rec.destroy();
                    rec = makeRecognizer();
                    rec.setRecognitionListener(new Listener());
                    hushBeep();
                    rec.startListening(lastIntent);
                });
                return;
            }
            // Maps Android error numbers to short codes; raw carries the original number, e.g.
            // ERROR_NETWORK_TIMEOUT gives code "network".
            String code;
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    code = "network"; break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    code = "no-speech"; break;
                case SpeechRecognizer.ERROR_CLIENT: code = "aborted"; break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    // Con el permiso concedido lo bloquea el servicio; si no, falta
                    // el permiso.
                    code = getPermissionState("mic") == PermissionState.GRANTED
                        ? "service-not-allowed" : "not-allowed"; break;
                default: code = "error";
            }
            JSObject e = new JSObject(); e.put("code", code); e.put("raw", error);
            notifyListeners("error", e);
            notifyListeners("end", new JSObject());
        }
        private void text(String eventName, Bundle b) {
            // Only the first, most likely alternative is sent; a null bundle or an empty list
            // emits nothing.
            ArrayList<String> res = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (res == null || res.isEmpty()) return;
            JSObject o = new JSObject(); o.put("text", res.get(0));
            notifyListeners(eventName, o);
        }
    }
}
