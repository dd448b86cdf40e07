/*
 * Plays one asset sound through a MediaPlayerWrapper and acts as that wrapper's completion, error
 * and illegal-state listener, passing end events to the JavaScript interface and errors to the
 * activity. The wrapper can be dropped with release() and rebuilt with mount(). The volume,
 * isPlaying, currentPosition and pending fade fields are kept across that gap, so mount() can
 * restore them, and calls made while released only update these fields. Fades step the volume from
 * a main-looper Handler, so each step runs on the UI thread.
 */
package com.welmevel.sup.android.sound;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

public class SupMediaPlayer implements
        SoundCompletionWaiter,
        SoundErrorWaiter,
        SoundIllegalStateWaiter
{
    private static final String DEBUG_TAG = SupMediaPlayer.class.getCanonicalName();

    /**
     * Number of volume changes in a fade; each is posted after a quarter of the fade duration.
     */
    private static final int FADE_STEP_COUNT = 4;


    private final String soundFile;
    private final boolean loop;
    private final SupMainActivity activity;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;


    /**
     * Last volume given to the player, reapplied by mount(); each fade step also writes it.
     */
    private float volume = 1f;
    /**
     * Only refreshed in release() and cleared in stop(); mount() starts playback again when it is
     * true.
     */
    private boolean isPlaying = false;

    /**
     * True between release() and mount(); it makes repeated calls to either one return early.
     */
    private boolean released = false;
    private final Handler fadeHandler = new Handler(Looper.getMainLooper());
    /**
     * Fade in progress, or null; it is kept through release() so mount() can resume it at its
     * current step.
     */
    private FadeRunnable fadeRunnable = null;

    private MediaPlayerWrapper mediaPlayer = null;
    /**
     * Playback offset in milliseconds that mount() seeks the rebuilt player to.
     */
    private int currentPosition = 0;

    public SupMediaPlayer(String soundFile,
                          boolean loop,
                          SupMainActivity activity,
                          SupJavascriptInterface jsInterface,
                          SupLogger logger) throws AudioFileNotLoadedException
    {
        this.soundFile = soundFile;
        this.loop = loop;
        this.activity = activity;
        this.jsInterface = jsInterface;
        this.logger = logger;

        // register() either assigns mediaPlayer or throws, so the call below never sees null.
        this.register();

        this.mediaPlayer.setLooping(loop);
    }

    public String getSoundFile() {
        return soundFile;
    }



    public void register() throws AudioFileNotLoadedException
    {
        logger.d(DEBUG_TAG, "register: " + soundFile + "(loop: " + loop + ")" );
        // This object is passed three times, as the completion, error and illegal-state listener.
        this.mediaPlayer = new MediaPlayerWrapper(soundFile, this, this, this, logger);

        try {
            this.mediaPlayer.setAudioFileSource(activity.getAssets());
        } catch (AudioFileNotLoadedException exception) {
            // the player that can't load its file is released here, as nothing else holds it
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            throw exception;
        }

        // Preparation is asynchronous, so calls made right after construction or mount() can reach
        // a player that is not prepared yet.
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        logger.d(DEBUG_TAG, "onCompletion: " + soundFile);
        jsInterface.onSoundEnd(soundFile);
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        final String msg = "SupMediaPlayer | " +
                "onError | " +
                "what: " + what + ", " +
                "extra: " + extra + " " +
                "file:"+getSoundFile() + ", " +
                "details: https://developer.android.com/reference/android/media/MediaPlayer.OnErrorListener";
        logger.e(DEBUG_TAG, msg);
        activity.recordErrorMessage(msg);
    }

    public void mount() throws AudioFileNotLoadedException
    {
        // Only a released sound is rebuilt; on a mounted one, register() would replace the player
        // without releasing it.
        if (!released) { return;
        }

        logger.d(DEBUG_TAG, "mount: " + soundFile + "(loop:" + loop + "/volume:" + volume + "/isPlaying:" + isPlaying + "/" + currentPosition + ")" );

        register();

        this.mediaPlayer.setLooping(loop);

        this.mediaPlayer.setVolume(volume, volume);

        // Restores the position saved by release() or pause(), which is only updated when the
        // player was playing; stop() sets it back to the start.
        this.mediaPlayer.seekTo(currentPosition);

        if (isPlaying) {
            start();
        }

        // Resumes the paused fade from its saved step, after one more step delay.
        if (fadeRunnable != null) {
            proceedFading();
        }

        // Set last so that if register() throws, the sound stays released and mount() can be tried
        // again.
        released = false;
    }

    public void release()
    {
        if (released) {
            return;
        }

        if(mediaPlayer != null) {
            // The assignment inside the condition records whether the player was playing, so
            // mount() knows whether to restart it; the position is saved only in that case.
            if (isPlaying = mediaPlayer.isPlaying()) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
            mediaPlayer.release();
        }
        mediaPlayer = null;

        // Pending fade steps are dropped, but fadeRunnable is kept so mount() can resume it.
        pauseFading();

        logger.d(DEBUG_TAG, "release: " + soundFile +
                "(loop:" + loop + "/volume:" + volume +
                "/isPlaying:" + isPlaying +  "/currentPosition:" + currentPosition + ")" );

        released = true;
    }

    @Override
    public void onSoundIllegalStateExecution(String message, Throwable throwable) {
        // Illegal-state failures reach the JavaScript side as PLAYER_ERROR and are also recorded,
        // with the throwable when there is one.
        jsInterface.onSoundError(SoundError.PLAYER_ERROR, message);

        if(throwable == null) {
            activity.recordErrorMessage(message);
        } else {
            activity.recordException(message, throwable);
        }
    }

    public void start()
    {
        logger.d(DEBUG_TAG, "play: " + soundFile );
        if(mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause()
    {
        logger.d(DEBUG_TAG, "pause: " + soundFile );
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                currentPosition = mediaPlayer.getCurrentPosition();
            }
            mediaPlayer.pause();
        }
    }

    public void stop()
    {
        logger.d(DEBUG_TAG, "stop: " + soundFile );
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // Also while released, so mount() does not start the stopped sound again.
        isPlaying = false;
        currentPosition = 0;
    }


    public void volume(float volume)
    {
        logger.d(DEBUG_TAG, "volume: " + soundFile + " current: " + this.volume + " new:" + volume);

        // An unchanged volume skips the player call; while released, only the field changes and
        // mount() applies it.
        if (this.volume == volume) { return; }

        if(mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }

        this.volume = volume;
    }

    private void stopFading()
    {
        pauseFading();
        fadeRunnable = null;
    }

    private void pauseFading() {
        // A null token removes every callback on this handler, and this class posts only fade
        // steps to it.
        fadeHandler.removeCallbacksAndMessages(null);
    }

    public void fade(float from, float to, float duration) {
        logger.d(DEBUG_TAG, "fade: " + soundFile );

        // Cancels any earlier fade so that two fades never run at once.
        stopFading();

        fadeRunnable = new FadeRunnable(from, to, duration);

        proceedFading();
    }

    private void proceedFading() {
        // Example: a 2-second fade gives durationMillis 2000, so each step is posted 500 ms after
        // the previous one.
        fadeHandler.postDelayed(fadeRunnable, (long)(fadeRunnable.durationMillis / FADE_STEP_COUNT));
    }

    private class FadeRunnable implements Runnable
    {
        private final float durationMillis;
        private final float to;
        private final float from;

        private int step;

        public FadeRunnable(float from, float to, float duration) {
            // duration arrives in seconds and is converted to milliseconds here.
            this.durationMillis = duration * 1000f;
            this.to = to;
            this.from = from;

            // Steps count from 1, so the first run already moves one quarter of the way.
            this.step = 1;
        }

        public void run()
        {
            // Example fade(1, 0, 2): vDiff is -0.25, steps 1 to 3 set 0.75, 0.5 and 0.25, and step
            // 4 takes exactly 0 from to.
            final float vDiff = (to - from) / FADE_STEP_COUNT;

            boolean fadingCompleted = (step >= FADE_STEP_COUNT);

            // without a player there is nothing left to fade
            if (mediaPlayer == null) {
                fadingCompleted = true;
            } else {
                volume = fadingCompleted ? to : from + (vDiff * step);
                mediaPlayer.setVolume(volume, volume);
            }

            logger.d(DEBUG_TAG, "fade | from:" + from + " to: " + to + " step:" + step + " duration:" + durationMillis + " volume: " + volume);

            // A step below four posts the next one; otherwise the fade is cleared.
            if (!fadingCompleted) {
                step++;
                proceedFading();
            } else {
                stopFading();
                fadeRunnable = null;
            }
        }
    }

}
