/*
 * Robolectric tests for MainActivity's BradeviaSpeech plugin: page calls go through Page.call or
 * Page.post, the test fires the shadow SpeechRecognizer, TextToSpeech and activity results by
 * hand, and it then reads the events the plugin sends back. Listeners are registered with
 * addListener, and each returns a callback id whose next event Page.answer yields, so a listener
 * must exist before the event it should catch. The tests cover availability, recognizer intent
 * extras, mapping of Android error numbers to web names, the on-device fallback, a denied
 * microphone, dictation and spoken text.
 */
package com.bradevia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Synchronous call on the speech plugin, returning the resolved JSON.
     */
    private static JSONObject speech(MainActivity a, String method, String options) {
        return Page.call(a, "BradeviaSpeech", method, options);
    }

    /** The page's listener for that event; its events arrive through Page.answer. */
    private static String on(MainActivity a, String event) {
        // The event name is placed between single quotes in the options, so it must not contain
        // one.
        return Page.post(a, "BradeviaSpeech", "addListener", "{eventName:'" + event + "'}");
    }

    private static String event(String listener) throws Exception {
        JSONObject e = Page.answer(listener);
        // Returns null when no event is pending, otherwise only the event's data object as a JSON
        // string.
        return e == null ? null : e.getJSONObject("data").toString();
    }

    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        // Recognizer output in the form the listener reads: a one-item list under
        // RESULTS_RECOGNITION.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    @Test
    public void recognitionSendsItsEvents() throws Exception {
        MainActivity a = Page.main();
        // available stays false until some service answers the RecognitionService interface.
        assertFalse(speech(a, "available", "{}").getJSONObject("data").getBoolean("available"));
        ComponentName rs = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(app.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        assertTrue(speech(a, "available", "{}").getJSONObject("data").getBoolean("available"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Forces the regular recognizer rather than the on-device one.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        String start = on(a, "start"), partial = on(a, "partial"), result = on(a, "result"), end = on(a, "end"), error = on(a, "error");
        // interim:false turns off partial results in the recognizer intent, and lang becomes
        // EXTRA_LANGUAGE.
        assertTrue(speech(a, "start", "{lang:'es-MX',interim:false}").getBoolean("success"));
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("es-MX", rec.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertFalse(rec.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true));
        // Ready-for-speech reaches the page as an empty start event.
        rec.triggerOnReadyForSpeech(new Bundle());
        assertEquals("{}", event(start));
        rec.triggerOnPartialResults(heard("pon"));
        assertEquals("{\"text\":\"pon\"}", event(partial));
        // A final result also closes the session, so the result event is followed by an empty end
        // event.
        rec.triggerOnResults(heard("pon música"));
        assertEquals("{\"text\":\"pon música\"}", event(result));
        assertEquals("{}", event(end));
        assertTrue(speech(a, "stop", "{}").getBoolean("success"));

        // Errors carry the web's names and Android's number.
        speech(a, "start", "{}");
        rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(rec.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        // Each error is followed by an end event; 2 maps to network, 6 to no-speech and 9 to
        // service-not-allowed, and the Android number is kept in raw.
        rec.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("{\"code\":\"network\",\"raw\":2}", event(error));
        assertEquals("{}", event(end));
        rec.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals("{\"code\":\"no-speech\",\"raw\":6}", event(error));
        rec.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("{\"code\":\"service-not-allowed\",\"raw\":9}", event(error));
        // abort destroys the recognizer instead of only stopping it.
        assertTrue(speech(a, "abort", "{}").getBoolean("success"));
        assertTrue(rec.isDestroyed());
    }

    @Test
    public void onDeviceRecognizerFallsBackOnce() throws Exception {
        MainActivity a = Page.main();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With on-device recognition available, the first recognizer created is the on-device one.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        String error = on(a, "error");
        speech(a, "start", "{lang:'es-ES'}");
        SpeechRecognizer onDevice = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(onDevice).triggerOnError(SpeechRecognizer.ERROR_SERVER);
        // The retry runs without the on-device recognizer and the page hears no error.
        assertTrue(Page.waiting(error));
        // The retry is a new recognizer that keeps the requested language.
        SpeechRecognizer retry = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(onDevice, retry);
        assertEquals("es-ES", shadowOf(retry).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The retry's own failure is passed on: ERROR_SERVER (4) reports as "error".
        shadowOf(retry).triggerOnError(SpeechRecognizer.ERROR_SERVER);
        assertEquals("{\"code\":\"error\",\"raw\":4}", event(error));
    }

    @Test
    public void deniedMicrophoneGivesNotAllowedAndEnd() throws Exception {
        // RECORD_AUDIO is not granted here, so start waits on the permission request.
        MainActivity a = Page.main();
        String error = on(a, "error"), end = on(a, "end");
        String id = Page.post(a, "BradeviaSpeech", "start", "{}");
        assertTrue(Page.waiting(id));
        Page.answerPermissions(a, false);
        // The refusal reaches the page as not-allowed with raw -1, followed by end.
        assertEquals("{\"code\":\"not-allowed\",\"raw\":-1}", event(error));
        assertEquals("{}", event(end));
        // The start call itself still resolves with success.
        assertTrue(Page.answer(id).getBoolean("success"));
    }

    @Test
    public void dictationGivesTheSpokenText() throws Exception {
        MainActivity a = Page.main();
        // Two rounds show dictation can run again after the first has finished; round 0 answers
        // RESULT_OK and round 1 RESULT_CANCELED.
        for (int round = 0; round < 2; round++) {
            String id = Page.post(a, "BradeviaSpeech", "dictate", "{lang:'es-AR'}");
            // Page.until waits until the dictation activity has been launched for a result.
            ShadowActivity.IntentForResult asked = Page.until(shadowOf(a)::getNextStartedActivityForResult);
            assertEquals("es-AR", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("hola")));
            shadowOf(a).receiveResult(asked.intent, round == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, said);
            // A cancelled result gives empty text even though the intent carries a result list.
            assertEquals(round == 0 ? "hola" : "", Page.answer(id).getJSONObject("data").getString("text"));
        }
    }

    @Test
    public void textIsSpokenAndHushed() throws Exception {
        MainActivity a = Page.main();
        String spoken = on(a, "spoken");
        String id = Page.post(a, "BradeviaSpeech", "speak", "{text:'Hola, Ana',lang:'es-MX',rate:1.5}");
        // The speak call stays pending until the engine reports its initialisation.
        Page.waiting(id);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech shadow = shadowOf(tts);
        // Firing onInit with SUCCESS resolves the call and lets the text be spoken in es-MX.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(Page.answer(id).getBoolean("success"));
        assertEquals("Hola, Ana", shadow.getLastSpokenText());
        assertEquals("es-MX", shadow.getCurrentLanguage().toLanguageTag());
        // Completion of utterance cb1 reaches the page as an empty spoken event.
        shadow.getUtteranceProgressListener().onDone("cb1");
        assertEquals("{}", event(spoken));
        // hush stops the engine.
        assertTrue(speech(a, "hush", "{}").getBoolean("success"));
        assertTrue(shadow.isStopped());
    }
}
