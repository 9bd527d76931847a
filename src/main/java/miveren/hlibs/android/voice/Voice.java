/*
 * Wraps Android's SpeechRecognizer as its own RecognitionListener and hands recognized text to
 * optional callbacks for final, partial and error results. start builds a free-form recognition
 * intent for one locale. When speech ends, the recognizer is stopped and the next non-empty
 * partial result goes to the success callback as a one-element list. onResults passes the full
 * list instead. onResults and onError call cancelListen. When allowCleanup is true, cancelListen
 * clears all three callbacks and destroys the recognizer, so init or Init must create a new
 * recognizer before listening again.
 */
package miveren.hlibs.android.voice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import miveren.hlibs.java.A;

import java.util.ArrayList;

public class Voice implements RecognitionListener {
    private boolean isEndSpeak = false;
    private SpeechRecognizer sr;
    private String voiceResult;
    private final Context context;
    public Boolean allowCleanup = true;

    public Voice(Context ctx) {
        this(ctx, null, null, null);
    }

    public Voice(Context ctx, A<ArrayList> successCallback) {
        this(ctx, successCallback, null, null);
    }

    public Voice(Context ctx, A<ArrayList> successCallback, A<ArrayList> partialResultsCallback) {
        this(ctx, successCallback, partialResultsCallback, null);
    }

    public Voice(Context ctx, A<ArrayList> successCallback, A<ArrayList> partialResultsCallback, A<Integer> errorCallback) {
        this.voiceResult = "";
        this.sr = SpeechRecognizer.createSpeechRecognizer(ctx);
        this.context = ctx;
        this.success = successCallback;
        this.partialResults = partialResultsCallback;
        this.error = errorCallback;
        this.sr.setRecognitionListener(this);
    }

    public static void kill(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Kills background processes of one fixed package name; ActivityManager requires the
        // KILL_BACKGROUND_PROCESSES permission for this.
        am.killBackgroundProcesses("com.google.android.googlequicksearchbox");
    }

    /**
     * Destroys the current recognizer and creates a new one with this object as its listener.
     */
    public Voice Init() {
        // The old recognizer is destroyed before being replaced, so it does not stay bound to this
        // listener.
        sr.destroy();
        sr = SpeechRecognizer.createSpeechRecognizer(context);
        sr.setRecognitionListener(this);
        return this;
    }

    public Voice Start() {
        // Unlike start(), this does not reset the stored result or the end-of-speech flag; both
        // use the fixed locale "vi".
        start("vi");
        return this;
    }

    public void cancelListen() {
        voiceResult = "";
        isEndSpeak = false;
        // When allowCleanup is false, only the two fields are reset, and the callbacks and
        // recognizer stay alive.
        if (allowCleanup) {
            try {
                // Callbacks are cleared before the recognizer is destroyed, so a late onResults or
                // onPartialResults event returns early instead of calling out.
                success = null;
                partialResults = null;
                error = null;
                sr.cancel();
                sr.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void init() {
        // Does the same as Init without returning this; it rebuilds the recognizer after
        // cancelListen or stopListen destroyed the old one.
        sr.destroy();
        sr = SpeechRecognizer.createSpeechRecognizer(context);
        sr.setRecognitionListener(this);
    }

    private A<ArrayList> success;
    private A<ArrayList> partialResults;
    private A<Integer> error;

    @Override
    public void onBeginningOfSpeech() {
        Log.e("", "Begin speak!");
    }

    @Override
    public void onEndOfSpeech() {
        Log.e("", "End speak!");
        // Marks that speech ended, so onPartialResults promotes the next non-empty partial result
        // to a final result.
        isEndSpeak = true;
        try {
            sr.stopListening();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int errorCode) {
        if (this.error != null) {
            this.error.a(errorCode);
        }
        // Cleanup follows the error callback, so that callback can still inspect state, but any
        // listening it restarts needs init first.
        cancelListen();
    }

    @Override
    public void onPartialResults(Bundle results) {
        if (this.partialResults == null) return;

        // The key is the value of SpeechRecognizer.RESULTS_RECOGNITION. The partial callback gets
        // the list as delivered, even when it is empty.
        ArrayList matches = results.getStringArrayList("results_recognition");
        this.partialResults.a(matches);
        if (matches.size() > 0) {
            // After the end of speech, the first partial result is delivered as the final one
            if (isEndSpeak) {
                // The flag is reset first so only one partial result per end of speech reaches
                // success. For example, if partials "hel" then "hello" arrive after speech ends,
                // only "hel" is delivered.
                isEndSpeak = false;
                if (this.success == null) return;

                ArrayList list = new ArrayList();
                list.add(matches.get(0).toString().trim());
                this.success.a(list);
            }

            Log.e("", matches.get(0).toString().trim());
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.e("", "Ready!");
    }

    @Override
    public void onResults(Bundle results) {
        if (this.success == null) return;
        ArrayList<String> matches = results.getStringArrayList("results_recognition");
        this.success.a(matches);

        // Cleanup runs only if success was set, since the early return above skips it.
        cancelListen();
    }

    public void start() {
        // voiceResult is only ever reset to empty here and in cancelListen; no listener method
        // writes it.
        voiceResult = "";
        isEndSpeak = false;
        start("vi");
    }

    /**
     * Unlike cancelListen, this keeps the callbacks and the stored state and only cancels and
     * destroys the recognizer.
     */
    public void stopListen() {
        if (allowCleanup) {
            try {
                sr.cancel();
                sr.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start(String locale) {
        Intent sttIntent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        sttIntent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        // Partial results must be on, because onPartialResults is where the end-of-speech result
        // is delivered.
        sttIntent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
        sttIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{locale});
        sttIntent.putExtra("android.speech.extra.LANGUAGE", locale);
        sttIntent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", locale);
        sttIntent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", true);
        // Asks for 3000 ms of silence before input counts as complete, and MAX_RESULTS of 1 asks
        // for a single alternative.
        sttIntent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000);
        sttIntent.putExtra("calling_package", context.getPackageName());
        sttIntent.putExtra("android.speech.extra.MAX_RESULTS", 1);
        sr.startListening(sttIntent);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }
}
