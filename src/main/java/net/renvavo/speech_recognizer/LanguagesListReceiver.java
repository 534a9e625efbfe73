/*
 * Callback that receives the supported recognition languages; implemented by the bridge.
 */
package net.renvavo.speech_recognizer;

import java.util.List;

public interface LanguagesListReceiver {
    void receive(List<String> supportedLanguages);
}
