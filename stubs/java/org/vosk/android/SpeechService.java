// Stand-in for org.vosk.android.SpeechService of vosk-android, which no registry serves: the
// Android audio half of Vosk. It records 16-bit mono PCM from the microphone with AudioRecord on its
// own thread, feeds each buffer to the Recognizer (org.vosk, the served jar) and hands the partial,
// utterance and final results to the listener on the main thread. Only what WakeService uses.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    // 0.2 s of 16-bit samples per read.
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;
    private volatile boolean stopping;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        bufferSize = Math.round(rate * 0.2f) * 2;
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    /** Starts recording and recognition; false when it is already listening. */
    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        stopping = false;
        thread = new Thread(() -> record(listener), "vosk-speech");
        thread.start();
        return true;
    }

    private void record(RecognitionListener listener) {
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
            main.post(() -> listener.onError(new IOException("Failed to start recording. Microphone might be already in use.")));
            return;
        }
        byte[] buf = new byte[bufferSize];
        while (!stopping) {
            int n = recorder.read(buf, 0, buf.length);
            if (n < 0) {
                main.post(() -> listener.onError(new IOException("Error reading audio: " + n)));
                break;
            }
            if (recognizer.acceptWaveForm(buf, n)) {
                String r = recognizer.getResult();
                main.post(() -> listener.onResult(r));
            } else {
                String p = recognizer.getPartialResult();
                main.post(() -> listener.onPartialResult(p));
            }
        }
        recorder.stop();
        if (stopping) {
            String f = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(f));
        }
    }

    /** Stops recording; the final result follows on the main thread. */
    public boolean stop() {
        if (thread == null) return false;
        stopping = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }

    /** Releases the microphone. */
    public void shutdown() {
        recorder.release();
    }
}
