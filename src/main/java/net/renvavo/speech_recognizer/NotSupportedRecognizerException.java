/*
 * Checked exception thrown when no usable speech recognizer exists.
 */
package net.renvavo.speech_recognizer;

public class NotSupportedRecognizerException extends Exception {
    public NotSupportedRecognizerException(String errorMessage) {
        super(errorMessage);
    }
}
