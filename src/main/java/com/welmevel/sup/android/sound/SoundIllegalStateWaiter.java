package com.welmevel.sup.android.sound;

/**
 * The exception is null when the state check failed without a call.
 */
public interface SoundIllegalStateWaiter {
    void onSoundIllegalStateExecution(String message, Throwable exception);
}
