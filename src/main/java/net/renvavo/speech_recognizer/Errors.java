/*
 * Error names sent to callers as strings through name(). SpeechRecognizerBridge.onError maps the
 * platform recognizer codes to these values.
 */
package net.renvavo.speech_recognizer;

public enum Errors
{
    /**
     * Also sent through onError when the recognizer becomes ready, and for a client error that
     * follows stop().
     */
    noError,

    unsupportedLanguage,

    insufficientPermissions, //	9 – Insufficient permissions

    audioError, //	3 – Audio recording error

    clientError, //	5 – Other client side errors

    networkError, //	1, 2, 4, 11 - depending on error.

    toManyRequests, //	10 – Too many requests

    recognizerBusy, //	8 – RecognitionService busy

    notAvailableForTheMoment, //	13 – Language unavailable
    cannotCheckSupport, //	14 – Cannot check support for this language
    cannotListenToDownloadEvents, //	15 – Cannot listen to download events

    errorNoMatch, //	7 – No match
    errorSpeechTimeout, //	6 – No speech input

    androidRecognizerNotAvailable
}
