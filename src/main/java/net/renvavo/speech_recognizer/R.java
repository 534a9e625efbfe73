package net.renvavo.speech_recognizer;

public final class R {
    private R() {}
}
