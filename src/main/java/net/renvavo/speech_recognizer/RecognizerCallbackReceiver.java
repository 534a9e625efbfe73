/*
 * Callbacks through which the bridge reports languages, recognized text and error names.
 */
package net.renvavo.speech_recognizer;

public interface RecognizerCallbackReceiver {
    void onGetSupportLanguages(String getAllSupportedLanguages);

    void onResult(String result);

    void onError(String error);
}
