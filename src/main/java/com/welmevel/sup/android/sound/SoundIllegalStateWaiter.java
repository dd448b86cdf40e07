package com.welmevel.sup.android.sound;

/**
 * The first argument receives the full message, not just the function name; the exception is null
 * when the state check failed without a call.
 */
public interface SoundIllegalStateWaiter {
    void onSoundIllegalStateExecution(String functionName, Throwable exception);
}
