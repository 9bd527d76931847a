/*
 * Voice is tested through Robolectric's ShadowSpeechRecognizer. Before each test, a Voice with
 * three collecting callbacks (results, partial results and error codes) is started for "en", and
 * the latest recognizer's shadow is kept. Tests fire recognizer events through that shadow, then
 * check which list each event reached and whether the recognizer was destroyed. The last test
 * builds its own Voice to check that results keep reaching one callback after its recognizer is
 * rebuilt.
 */
package miveren.hlibs.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Voice started as a caller does; the recognizer's events come through the listener it registered. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Each entry is the word list one event delivered, kept as a raw list as the callbacks pass
     * it.
     */
    private final List<ArrayList> success = new ArrayList<>();
    private final List<ArrayList> partial = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void listen() {
        new Voice(RuntimeEnvironment.getApplication(), success::add, partial::add, errors::add).start("en");
        // The main looper runs before the latest recognizer is read, so any work Voice posted to
        // the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * The words are packed under RESULTS_RECOGNITION, the key a recognizer uses for its matches.
     */
    private static Bundle matches(String... words) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        return bundle;
    }

    @Test
    public void resultsReachTheSuccessCallbackAndEndTheSession() {
        Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("en", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Voice asks for the "en" passed to start and for one result only.
        assertEquals(1, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        // A final result goes to the success callback unchanged and ends the session, as the
        // destroyed check shows.
        recognizer.triggerOnResults(matches("turn on the light"));
        assertEquals(Collections.singletonList(Arrays.asList("turn on the light")), success);
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void partialResultsReachTheirCallbackAndAfterTheEndOfSpeechTheFirstIsTheResult() {
        recognizer.triggerOnPartialResults(matches("turn on"));
        // An empty partial still reaches the partial callback, as an empty list.
        recognizer.triggerOnPartialResults(matches());
        assertEquals(Arrays.asList(Arrays.asList("turn on"), Arrays.asList()), partial);
        assertTrue(success.isEmpty());

        // After the end of speech, the next partial is also taken as the result.
        recognizer.triggerOnEndOfSpeech();
        // Of the two matches only the first becomes the result, trimmed of its spaces. The partial
        // callback still receives this event as well, giving three partials.
        recognizer.triggerOnPartialResults(matches(" turn on the light ", "turn on the lights"));
        assertEquals(Collections.singletonList(Arrays.asList("turn on the light")), success);
        assertEquals(3, partial.size());
    }

    @Test
    public void anErrorReachesTheErrorCallbackAndDropsTheOthers() {
        // The error code is passed on as is, and the recognizer is destroyed.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Collections.singletonList(SpeechRecognizer.ERROR_NO_MATCH), errors);
        assertTrue(recognizer.isDestroyed());

        // Results arriving after the error do not reach the success callback.
        recognizer.triggerOnResults(matches("late"));
        assertTrue(success.isEmpty());
    }

    @Test
    public void rebuiltRecognizersReportToTheSameCallbacks() {
        Voice voice = new Voice(RuntimeEnvironment.getApplication(), success::add);
        // allowCleanup is turned off before init, and start then begins a session on the
        // recognizer built here.
        voice.allowCleanup = false;
        voice.init();
        voice.start("en");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(matches("one"));
        // The recognizer read after Init() and start delivers "two" to the same success list that
        // received "one".
        voice.Init().start("en");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(matches("two"));
        assertEquals(Arrays.asList(Arrays.asList("one"), Arrays.asList("two")), success);
    }
}
