/*
 * Empty class with no members; nothing in it runs.
 */
package net.renvavo.speech_recognizer;

public final class LanguageDetailsChecker$$ExternalSyntheticBackport0 {}
