/*
 * Checked exception for an audio asset that failed to load; fixed message, no cause.
 */
package com.welmevel.sup.android.sound;

class AudioFileNotLoadedException extends Exception {
    public AudioFileNotLoadedException() {
        super("Audio file not loaded.");
    }
}
