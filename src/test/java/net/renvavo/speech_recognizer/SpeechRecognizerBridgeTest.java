/*
 * Checks SpeechRecognizerBridge through Robolectric's SpeechRecognizer shadow, with a
 * RecognizerCallbackReceiver that records every callback as a string in calls. A test installs a
 * recognition service with its languages, builds the bridge, and idles the main looper so the
 * language answer arrives. Then it starts listening and fires recognizer callbacks. The recorded
 * calls show how the bridge builds a running transcript from results, drops them while paused,
 * names error codes, and restarts listening. listening() reads whether a restart was posted, so it
 * must come right after the callback that should cause one.
 */
package net.renvavo.speech_recognizer;

import android.app.Activity;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostExample;

import static host.HostExample.idle;
import static host.HostExample.listening;
import static host.HostExample.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerBridgeTest {
    /**
     * Callbacks in arrival order, e.g. "result hello" or "error noError".
     */
    private final List<String> calls = new ArrayList<>();
    private final RecognizerCallbackReceiver game = new RecognizerCallbackReceiver() {
        public void onGetSupportLanguages(String languages) {
            calls.add("languages " + languages);
        }

        public void onResult(String result) {
            calls.add("result " + result);
        }

        public void onError(String error) {
            calls.add("error " + error);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The idle lets the language broadcast reach onGetSupportLanguages; clearing calls afterwards
     * keeps that callback out of each test's expectations.
     */
    private SpeechRecognizerBridge bridge(String language) throws Exception {
        SpeechRecognizerBridge bridge = new SpeechRecognizerBridge(activity, game, language);
        idle();
        calls.clear();
        return bridge;
    }

    /** Starts the bridge and returns the recognizer that listens for it. */
    private ShadowSpeechRecognizer started(SpeechRecognizerBridge bridge) {
        // start() posts work to the main looper; idling runs it so the recognizer exists before
        // getLatestSpeechRecognizer is called.
        bridge.start();
        idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void languagesReachGameAndMissingLanguageIsReported() throws Exception {
        HostExample.installRecognizer(activity, "en-US", "de-DE");
        new SpeechRecognizerBridge(activity, game, "en-US");
        idle();
        // Installed as en-US, de-DE, but expected sorted and joined with ", ".
        assertEquals(Arrays.asList("languages de-DE, en-US"), calls);
        calls.clear();
        // ja-JP is not installed, so the language list is expected first and then the error
        // unsupportedLanguage.
        new SpeechRecognizerBridge(activity, game, "ja-JP");
        idle();
        assertEquals(Arrays.asList("languages de-DE, en-US", "error unsupportedLanguage"), calls);
    }

    @Test
    public void noRecognitionServiceThrows() throws Exception {
        // No service is installed here, so the constructor must report
        // androidRecognizerNotAvailable to the receiver and then throw
        // NotSupportedRecognizerException.
        try {
            new SpeechRecognizerBridge(activity, game, "en-US");
            fail();
        } catch (NotSupportedRecognizerException e) {
            assertEquals(Arrays.asList("error androidRecognizerNotAvailable"), calls);
        }
    }

    @Test
    public void resultsBuildTranscriptAndRestartListening() throws Exception {
        HostExample.installRecognizer(activity, "en-US");
        ShadowSpeechRecognizer recognizer = started(bridge("en-US"));
        recognizer.triggerOnPartialResults(results("hello"));
        recognizer.triggerOnResults(results("hello world"));
        assertTrue(listening());
        recognizer.triggerOnPartialResults(results("how"));
        recognizer.triggerOnPartialResults(results("how are"));
        recognizer.triggerOnResults(results("how are you"));
        // Each final result is kept and each partial result is appended after it: "hello world" is
        // final, so the partial "how" yields "hello world how".
        assertEquals(Arrays.asList("result hello", "result hello world", "result hello world how",
                "result hello world how are", "result hello world how are you"), calls);
    }

    @Test
    public void pauseDropsResultsAndResumeListens() throws Exception {
        HostExample.installRecognizer(activity, "en-US");
        SpeechRecognizerBridge bridge = bridge("en-US");
        ShadowSpeechRecognizer recognizer = started(bridge);
        bridge.pause();
        recognizer.triggerOnPartialResults(results("dropped"));
        recognizer.triggerOnResults(results("dropped"));
        // A result while paused must neither reach the game nor restart listening.
        assertFalse(listening());
        bridge.resume();
        assertTrue(listening());
        recognizer.triggerOnResults(results("kept"));
        assertEquals(Arrays.asList("result kept"), calls);
    }

    @Test
    public void stopClearsTranscriptAndSilencesClientError() throws Exception {
        HostExample.installRecognizer(activity, "en-US");
        SpeechRecognizerBridge bridge = bridge("en-US");
        ShadowSpeechRecognizer recognizer = started(bridge);
        recognizer.triggerOnResults(results("one"));
        // Before stop, ERROR_CLIENT is reported as clientError.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        bridge.stop();
        // A second stop must not throw or produce a callback.
        bridge.stop();
        // After stop, ERROR_CLIENT is expected to arrive as noError.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        // Restarting after stop must begin a new transcript, so only "two" is reported.
        started(bridge).triggerOnResults(results("two"));
        assertEquals(Arrays.asList("result one", "error clientError", "error noError", "result two"), calls);
    }

    @Test
    public void errorsMapToNamesAndNoMatchRestarts() throws Exception {
        HostExample.installRecognizer(activity, "en-US");
        ShadowSpeechRecognizer recognizer = started(bridge("en-US"));
        // onReadyForSpeech produces the first expected entry, "error noError", so the list holds
        // 13 entries for 12 codes.
        recognizer.triggerOnReadyForSpeech(null);
        int[] codes = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
                SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT, SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS,
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS};
        for (int code : codes)
            recognizer.triggerOnError(code);
        // Four codes, NETWORK, NETWORK_TIMEOUT, SERVER and SERVER_DISCONNECTED, all map to
        // networkError.
        assertEquals(Arrays.asList("error noError", "error audioError", "error networkError",
                "error networkError", "error networkError", "error networkError", "error recognizerBusy",
                "error unsupportedLanguage", "error notAvailableForTheMoment", "error cannotCheckSupport",
                "error cannotListenToDownloadEvents", "error toManyRequests", "error insufficientPermissions"), calls);
        // None of these errors restarts listening; ERROR_NO_MATCH is the one that does.
        assertFalse(listening());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(listening());
    }
}
