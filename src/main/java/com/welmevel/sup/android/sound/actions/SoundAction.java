package com.welmevel.sup.android.sound.actions;

import com.welmevel.sup.android.sound.MediaPlayerWrapper;

/**
 * An operation applied to a media player wrapper through run().
 */
public interface SoundAction {

    void run(MediaPlayerWrapper mediaPlayer);
}
