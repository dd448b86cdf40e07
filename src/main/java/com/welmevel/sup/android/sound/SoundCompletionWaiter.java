/*
 * Callback notified when a wrapped player finishes playback.
 */
package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;

public interface SoundCompletionWaiter {

    void onCompletion(MediaPlayer mediaPlayer);

}
