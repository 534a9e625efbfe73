/*
 * Wraps Android's SpeechRecognizer for continuous dictation and reports through a
 * RecognizerCallbackReceiver. Construction checks that recognition is available, picks the first
 * installed recognition service that can be bound, and sends that service an ordered
 * language-details broadcast; the answer arrives later in receive(). start() creates the
 * recognizer on first use and starts listening. After each final result, and after each no-match
 * or timeout error, start() runs again unless stop() was called, so listening loops. Final results
 * build a running transcript, and partial results extend a second builder seeded from it, so
 * callers always see the full text so far.
 */
package net.renvavo.speech_recognizer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpeechRecognizerBridge implements RecognitionListener, LanguagesListReceiver, IPausable {

    private static final String TAG = "SpeechRecognizer Lib";
    /**
     * Static, so all instances share it; it stays null until receive() runs, and onError checks
     * for null before using it.
     */
    private static Set<String> supportedLanguages;
    /**
     * Set by stop() and cleared by start(); decides whether results and errors restart listening.
     */
    private boolean shouldStop = false;
    private final Context context;
    private final RecognizerCallbackReceiver callbackReceiver;
    private SpeechRecognizer speechRecognizer;
    private RecognitionServiceData recognitionServiceData;
    private final String language;
    /**
     * False once the availability checks fail; createSpeechRecognize then refuses to build a
     * recognizer.
     */
    private boolean isSupportedRecognition;
    private Intent intent;
    /**
     * While true, onResults and onPartialResults return at once without reporting anything or
     * restarting.
     */
    private boolean isPause;
    /**
     * partialConcat holds the text shown during an utterance (the transcript plus partials), and
     * resultConcat holds only committed final results; stop() clears both.
     */
    private StringBuilder partialConcat = new StringBuilder();
    private StringBuilder resultConcat = new StringBuilder();

    /**
     * Throws NotSupportedRecognizerException after reporting androidRecognizerNotAvailable when
     * the platform has no recognizer or no service can be bound. In that case no broadcast is
     * sent.
     */
    public SpeechRecognizerBridge(Context context, RecognizerCallbackReceiver callbackReceiver, String language) throws Exception{
        this.context = context;
        this.callbackReceiver = callbackReceiver;
        this.language = language;

        isSupportedRecognition = SpeechRecognizer.isRecognitionAvailable(context);
        Log.v(TAG, "Check is Recognition Available: " + isSupportedRecognition);

        if(!isSupportedRecognition)
        {
            CallNotSupported();
            return;
        }

        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        LanguageDetailsChecker checker = new LanguageDetailsChecker(this);

        recognitionServiceData = getAvailableVoiceRecognitionService();

        if(recognitionServiceData == null) {
            CallNotSupported();
            return;
        }
        // Limiting the broadcast to the chosen package sends the details request to the same
        // service that will recognize speech.
        detailsIntent.setPackage(recognitionServiceData.PackageName);
        // checker is the final receiver, so its onReceive runs after the package's receivers and
        // sees the result extras they set. The language list reaches receive() asynchronously.
        context.sendOrderedBroadcast(detailsIntent, null, checker, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Builds a recognizer bound to the probed service and the recognize intent. It needs a service
     * found by the constructor, because both steps read recognitionServiceData.
     */
    public void createSpeechRecognize() throws Exception {
        if(!isSupportedRecognition)
        {
            CallNotSupported();
            return;
        }

        speechRecognizer = initSpeechRecognizer();
        // Registering this object sends every recognition callback to the listener methods below.
        speechRecognizer.setRecognitionListener(this);

        intent = createIntent();
    }

    /**
     * Clears shouldStop so the restart loop resumes. The recognizer is created on first use, and
     * again after stop() has destroyed it.
     */
    public void start() {

        Log.v(TAG, "Start with language: " + language);

        shouldStop = false;
        if (speechRecognizer == null) {
            try {
                createSpeechRecognize();
            } catch (Exception e) {

                HandleNotSupportedError();
            }
        }
        speechRecognizer.startListening(intent);
    }

    /**
     * shouldStop is set before cancelling, so a later ERROR_CLIENT is reported as noError and no
     * result or error callback restarts listening. Both transcripts are cleared, and the
     * recognizer is released and nulled so the next start() builds a new one.
     */
    public void stop() {
        Log.v(TAG, "Stop");
        shouldStop = true;
        resultConcat.setLength(0);
        partialConcat.setLength(0);
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    private SpeechRecognizer initSpeechRecognizer() {

        // Parses the package/class string from getName into the component the recognizer is bound
        // to.
        return SpeechRecognizer.createSpeechRecognizer(context, ComponentName.unflattenFromString(recognitionServiceData.getName()));
    }

    private Intent createIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // setAction replaces the ACTION_RECOGNIZE_SPEECH given to the constructor, so the intent
        // passed to startListening carries this action.
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, recognitionServiceData.PackageName);
        // Partial results make onPartialResults fire, and that builds the live transcript.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        return intent;
    }

    /**
     * Marks recognition unsupported and reports androidRecognizerNotAvailable to the callback. It
     * then always throws NotSupportedRecognizerException with the same name.
     */
    private void CallNotSupported() throws Exception
    {
        isSupportedRecognition = false;
        HandleNotSupportedError();
        throw new NotSupportedRecognizerException(Errors.androidRecognizerNotAvailable.name());
    }

    private void HandleNotSupportedError() {
        Log.e(TAG, "Not available speech recognize");
        callbackReceiver.onError(Errors.androidRecognizerNotAvailable.name());
    }

    /**
     * Tries services in PackageManager order and returns the first one that bindService accepts,
     * or null when none does; a successful binding is dropped at once.
     */
    public RecognitionServiceData getAvailableVoiceRecognitionService() {
        // Find the native recognition service data that is active

        RecognitionServiceData serviceBind = null;
        List<RecognitionServiceData> servicesNames = getRecognitionServiceNames();
        for(RecognitionServiceData serviceName : servicesNames)
        {
            ServiceConnection con = new ServiceConnection() { //initialized with an empty ServiceConnection
                @Override
                public void onServiceConnected(ComponentName className, IBinder service){
                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            Intent intent = new Intent(RecognitionService.SERVICE_INTERFACE);

            ComponentName chName = ComponentName.unflattenFromString(serviceName.getName());
            // A name that cannot be parsed is skipped, and probing goes on.
            if(chName == null)
            {
                continue;
            }
            intent.setComponent(chName);
            try {
                boolean bound = context.bindService(intent, con, Context.BIND_AUTO_CREATE);
                if (bound) {
                    // Binding only probes availability
                    context.unbindService(con);
                    serviceBind = serviceName;
                    break;
                } else {
                    continue;
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
                continue;
            }
        }

        if (serviceBind != null) {
            Log.w(TAG, "Find and active recognition service name: " + serviceBind.getName());
        }

        return serviceBind;
    }

    /**
     * Lists every installed service that answers RecognitionService.SERVICE_INTERFACE; flags 0
     * adds no filtering. An empty list makes the probe return null.
     */
    private List<RecognitionServiceData> getRecognitionServiceNames() {
        PackageManager pm = context.getPackageManager();

        Intent voiceSearchIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
        List<ResolveInfo> list = pm.queryIntentServices(voiceSearchIntent, 0);
        List<RecognitionServiceData> names = new ArrayList<>();
        for (ResolveInfo service : list) {
            RecognitionServiceData answer = new RecognitionServiceData(service.serviceInfo.packageName, service.serviceInfo.name);
            Log.w(TAG, "Find recognition service: " + answer.getName());
            names.add(answer);
        }
        return names;
    }

    private boolean isLanguageSupported() {
        // Exact string match, so a tag that differs only in case or separator (en-US against
        // en_US) counts as unsupported.
        return supportedLanguages.contains(language);
    }

    public String getAllSupportedLanguages() {
        // Joins the set with commas; it is a HashSet, so the order of languages is not defined.
        return String.join(", ", supportedLanguages);
    }

    @Override
    public void pause() {
        isPause = true;
        Log.d(TAG, "On pause");
    }

    @Override
    public void resume() {
        isPause = false;
        // Listening restarts only if stop() was not called; pause() itself never stops the
        // recognizer, so a session still listening is cancelled first and the restart does not
        // find the recognizer busy.
        if(!shouldStop) {
            if (speechRecognizer != null) speechRecognizer.cancel();
            start();
        }
        Log.d(TAG, "On resume");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.v(TAG, "onReadyForSpeech");
        // Reports noError through onError to signal that the recognizer is ready.
        callbackReceiver.onError(Errors.noError.name());
    }

    @Override
    public void onBeginningOfSpeech() {

        Log.d(TAG, "onBeginningOfSpeech");


    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

        Log.d(TAG, "onBufferReceived");


    }

    @Override
    public void onEndOfSpeech() {

        Log.v(TAG, "onEndofSpeech");
    }

    @Override
    public void onError(int error) {

        Log.v(TAG, "error " + error);

        switch (error) {
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                if (supportedLanguages != null && !isLanguageSupported()) {
                    for (String supported : supportedLanguages) {
                        Log.e(TAG, supported);
                    }
                    callbackReceiver.onError(Errors.unsupportedLanguage.name());
                    return;
                }
                Log.d(TAG, "shouldStop " + shouldStop);
                if (!shouldStop) {
                    start();
                }
                break;
            case SpeechRecognizer.ERROR_AUDIO:
                callbackReceiver.onError(Errors.audioError.name());
                break;
            case SpeechRecognizer.ERROR_CLIENT:

                // After stop() the client error is reported as noError, because stop() cancelled
                // the recognizer itself.
                callbackReceiver.onError(shouldStop ? Errors.noError.name() : Errors.clientError.name());

                break;
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                callbackReceiver.onError(Errors.networkError.name());
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                callbackReceiver.onError(Errors.recognizerBusy.name());
                break;

            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                callbackReceiver.onError(Errors.unsupportedLanguage.name());
                break;
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                callbackReceiver.onError(Errors.notAvailableForTheMoment.name());
                break;
            case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                callbackReceiver.onError(Errors.cannotCheckSupport.name());
                break;
            case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                callbackReceiver.onError(Errors.cannotListenToDownloadEvents.name());
                break;
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                callbackReceiver.onError(Errors.toManyRequests.name());
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                callbackReceiver.onError(Errors.insufficientPermissions.name());
                break;
            default:
                break;
        }
    }

    @Override
    public void onResults(Bundle results) {
        Log.w(TAG, "Results -> On pause: " + isPause);

        if (isPause) return;

        // Only a first hypothesis that is non-empty and not blank counts as a result.
        boolean any = results != null
                && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty();
        Log.d(TAG, "onResults " + results);

        // The logging is wrapped in a try block because results may be null at this point.
        try {
            Log.d(TAG, "results : " + results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            Log.d(TAG, "confidence : " + Arrays.toString(results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)));
        } catch (Exception ignored) {}

        if (any) {
            ArrayList<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            String transcript = (resultConcat = concat(resultConcat, resultsList.get(0))).toString().trim();
            partialConcat = new StringBuilder(transcript);

            callbackReceiver.onResult(transcript);
        }

        Log.d(TAG, "shouldStop " + shouldStop);

        if (!shouldStop) {
            start();
        }
    }

    /**
     * Adds a space if the builder does not already end in one, then appends part and a trailing
     * space; the builder passed in is changed and returned. Example: "hi" plus "there" gives "hi
     * there ".
     */
    private StringBuilder concat(StringBuilder builder, String part) {
        if (builder == null) {
            return new StringBuilder(part).append(' ');
        }

        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') {
            builder.append(' ');
        }

        builder.append(part);
        builder.append(' ');

        return builder;
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.w(TAG, "Partial Results -> On pause: " + isPause);
        if (isPause) return;

        boolean any = partialResults != null
                && partialResults.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty();

        if (any) {
            String part = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);

            partialConcat = concat(new StringBuilder(resultConcat), part);

            callbackReceiver.onResult(partialConcat.toString().trim());
        } else {
            // When there is no stable hypothesis, the first entry of the unstable-text extra is
            // appended and reported the same way.
            ArrayList<String> unstableData = partialResults.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
            if (unstableData != null && !unstableData.isEmpty()) {
                String part = unstableData.get(0);

                partialConcat = concat(new StringBuilder(resultConcat), part);

                callbackReceiver.onResult(partialConcat.toString().trim());

                Log.w(TAG, part);
            }
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void receive(List<String> supportedLanguages) {
        Log.v(TAG, "languages received");
        SpeechRecognizerBridge.supportedLanguages = new HashSet<>(supportedLanguages);
        callbackReceiver.onGetSupportLanguages(getAllSupportedLanguages());
        if (SpeechRecognizerBridge.supportedLanguages.isEmpty() || !isLanguageSupported()) {
            callbackReceiver.onError(Errors.unsupportedLanguage.name());
        }
    }
}
