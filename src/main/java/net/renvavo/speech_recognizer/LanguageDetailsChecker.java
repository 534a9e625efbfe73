/*
 * Final receiver of the ordered language-details broadcast. It reads the preferred and supported
 * languages that the recognizer package put in the result extras, logs them, and passes the
 * supported list to the LanguagesListReceiver. A missing list is replaced by an empty one, so the
 * receiver always gets a non-null list.
 */
package net.renvavo.speech_recognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LanguageDetailsChecker extends BroadcastReceiver {

    private final LanguagesListReceiver receiver;

    private String languagePreference;

    private List<String> supportedLanguages;

    public LanguageDetailsChecker(LanguagesListReceiver languagesListReceiver) {

        this.receiver = languagesListReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing true creates an empty result bundle when none was set, so extras is never null
        // here.
        Bundle extras = getResultExtras(true);
        if (extras.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
            languagePreference = extras.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        }
        if (extras.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            // The fields persist between calls, so a later broadcast that lacks a key keeps the
            // earlier value.
            supportedLanguages = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
        }

        Log.w("SpeechRecognizer Lib", "LanguageDetailsChecker");

        if (supportedLanguages != null) {
            Log.v("SpeechRecognizer Lib", "Languages supported: " + String.join(", ", supportedLanguages));
        } else {
            supportedLanguages = new ArrayList<>();
            Log.v("SpeechRecognizer Lib", "Languages supported: empty");
        }
        receiver.receive(supportedLanguages);

        Log.v("SpeechRecognizer Lib", "Languages preference: " + languagePreference);
    }
}
