/*
 * Callback receiving the platform player's error codes, what and extra.
 */
package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;

public interface SoundErrorWaiter {

    void onError(MediaPlayer mediaPlayer, int what, int extra);

}
