/*
 * Pause and resume hooks; the bridge drops results while paused.
 */
package net.renvavo.speech_recognizer;

public interface IPausable {
    void pause();
    void resume();
}
