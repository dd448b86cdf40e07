/*
 * Keeps one SupMediaPlayer per registered file name and routes play, pause, stop, volume and fade
 * requests to it, reporting failures through the JavaScript interface's onSoundError. The
 * activityVisible flag, set by the lifecycle methods, gates registration and every per-file
 * request. onStart and onResume set the flag and mount each stored player; onStop and onDestroy
 * clear it and release them. Released players stay in the map, so resuming mounts the same set
 * again.
 */
package com.welmevel.sup.android.sound;

import com.welmevel.sup.android.SupJavascriptInterface;
import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.SupMainActivity;

import java.util.concurrent.ConcurrentHashMap;

public class SoundManager {

    private static final String DEBUG_TAG = SoundManager.class.getName();

    /**
     * Keyed by the file path passed to register; entries are never removed in this class.
     */
    private final ConcurrentHashMap<String, SupMediaPlayer> mediaPlayers = new ConcurrentHashMap<>();

    private final SupMainActivity activity;
    private final SupJavascriptInterface jsInterface;
    private final SupLogger logger;

    //The SoundManager is only supposed to play sounds, when the Activity is visible
    private boolean activityVisible;

    public SoundManager(SupMainActivity activity, SupJavascriptInterface jsInterface, SupLogger logger) {
        this.activity = activity;
        this.jsInterface = jsInterface;
        this.logger = logger;
    }

    public void onStart() {
        activityVisible = true;
        resume();
    }

    public void onResume() {
        activityVisible = true;
        resume();
    }

    public void onStop() {
        activityVisible = false;
        release();
    }

    public void onDestroy() {
        activityVisible = false;
        release();
    }

    /**
     * Ignored while the activity is hidden. A duplicate file is reported as ALREADY_REGISTERED and
     * the existing player is kept. If the player constructor throws AudioFileNotLoadedException,
     * nothing is stored and NOT_FOUND is reported.
     */
    public void register(String file, boolean repeat) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "register: " + file);

        if (mediaPlayers.containsKey(file)) {
            String errorMessage = "File already registered: " + file;
            jsInterface.onSoundError(SoundError.ALREADY_REGISTERED, errorMessage);
            logger.w(DEBUG_TAG, errorMessage);
            return;
        }

        try {
            SupMediaPlayer supMediaPlayer = new SupMediaPlayer(file, repeat, activity, jsInterface, logger);
            mediaPlayers.put(file, supMediaPlayer);
        } catch (AudioFileNotLoadedException exception) {
            handleAudioFileNotFoundExceptions(exception);
        }
    }

    /**
     * Releases every player but leaves each one in the map for resume.
     */
    private void release() {
        for (SupMediaPlayer supMediaPlayer : mediaPlayers.values()) {
            supMediaPlayer.release();
        }
    }

    /**
     * A player whose asset fails to mount is reported but stays registered, and the loop continues
     * with the remaining players.
     */
    private void resume() {
        for (SupMediaPlayer supMediaPlayer : mediaPlayers.values()) {
            try {
                supMediaPlayer.mount();
            } catch (AudioFileNotLoadedException exception) {
                handleAudioFileNotFoundExceptions(exception);
            }
        }
    }

    /**
     * Reports NOT_FOUND through the JavaScript interface and also records the exception through
     * the activity.
     */
    private void handleAudioFileNotFoundExceptions(AudioFileNotLoadedException exception) {
        jsInterface.onSoundError(SoundError.NOT_FOUND, exception.getMessage());
        activity.recordException(exception.getMessage(), exception);
    }

    /**
     * Returns null for an unknown file after reporting IS_NOT_REGISTERED, so each caller only
     * needs a null check.
     */
    private SupMediaPlayer getMediaPlayer(String file) {
        final SupMediaPlayer mediaPlayer = mediaPlayers.get(file);

        if (mediaPlayer == null) {
            String errorMessage = "audio hasn't been registered: " + file;
            jsInterface.onSoundError(SoundError.IS_NOT_REGISTERED, errorMessage);
            logger.e(DEBUG_TAG, errorMessage);
        }

        return mediaPlayer;
    }

    /**
     * Like pause, stop, volume and fade, this does nothing while the activity is hidden, and it
     * reports an unregistered file instead of throwing.
     */
    public void play(String file) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "play: " + file);

        final SupMediaPlayer mediaPlayer = getMediaPlayer(file);

        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    public void pause(String file) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "pause: " + file);

        final SupMediaPlayer mediaPlayer = getMediaPlayer(file);

        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    public void stop(String file) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "stop: " + file);

        final SupMediaPlayer mediaPlayer = getMediaPlayer(file);

        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    public void volume(String file, float volume) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "volume: " + file);

        final SupMediaPlayer mediaPlayer = getMediaPlayer(file);

        if (mediaPlayer != null)
            mediaPlayer.volume(volume);
    }

    public void fade(String file, float sourceVolume, float targetVolume, float durationInSeconds) {
        if (!activityVisible) return;

        logger.d(DEBUG_TAG, "fade: " + file);

        final SupMediaPlayer mediaPlayer = getMediaPlayer(file);

        if (mediaPlayer != null)
            mediaPlayer.fade(sourceVolume, targetVolume, durationInSeconds);
    }

    /**
     * Unlike the per-file methods, this runs even while the activity is hidden and stops every
     * registered player.
     */
    public void stopAll() {
        logger.d(DEBUG_TAG, "stopAll");

        for (SupMediaPlayer supMediaPlayer : mediaPlayers.values()) {
            supMediaPlayer.stop();
        }
    }
}
