// Stand-in for org.vosk.android.RecognitionListener of vosk-android, which no registry serves:
// the callbacks SpeechService hands recognition results to, on the main thread.
package org.vosk.android;

public interface RecognitionListener {
    /** Hypothesis so far, as Vosk's JSON ({"partial": "..."}). */
    void onPartialResult(String hypothesis);

    /** Result of a finished utterance, as Vosk's JSON ({"text": "..."}). */
    void onResult(String hypothesis);

    /** Result of what was left when listening stopped. */
    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
