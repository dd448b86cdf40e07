/*
 * Wraps the platform MediaPlayer so that calls made in the wrong player state are run, deferred or
 * dropped instead of throwing. Most overrides switch on a locally tracked State. Allowed states
 * call the superclass and advance State, some early states push the call onto actionQueue, and
 * refused states report through the illegal-state waiter. The platform's prepared callback sets
 * PREPARED and replays the queue through applyActions, while the completion and error callbacks
 * update State and forward to the optional waiters. setAudioFileSource must run from IDLE before
 * preparation can begin.
 */
package com.welmevel.sup.android.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.welmevel.sup.android.SupLogger;
import com.welmevel.sup.android.sound.actions.SoundAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a wrapper around the Android MediaPlayer.
 * The Android MediaPlayer is using states underneath.
 * We can't prevent that some MediaPlayer functions get called in the wrong state.
 * But we can delay them or skipped them. (E.g. when to call start() after prepareAsync() has been
 * called, the start() shall not throw an illegal state exception).
 * Additional information on the android MediaPlayer and its state:
 * https://developer.android.com/reference/android/media/MediaPlayer
 *
 */
public class MediaPlayerWrapper extends MediaPlayer {

    private static final String DEBUG_TAG = MediaPlayerWrapper.class.getName();

    /**
     * Calls deferred until the player is prepared; applyActions, invoked from onPrepared, drains
     * them in insertion order.
     */
    private final List<SoundAction> actionQueue = new ArrayList<>();
    /**
     * The completion and error waiters may be null and are null-checked in their callbacks; the
     * illegal-state waiter is called without a check, so it must be non-null.
     */
    private final SoundCompletionWaiter completionWaiter;
    private final SoundErrorWaiter errorWaiter;
    private final SoundIllegalStateWaiter illegalStateWaiter;
    private final SupLogger logger;

    /**
     * Asset path opened by setAudioFileSource; it is also included in every log and illegal-state
     * message to tell players apart.
     */
    private final String file;
    /**
     * Tracks the player state here because the platform player doesn't expose it;
     * every override switches on it to decide whether to call, queue or skip.
     */
    private State state = State.IDLE;

    /**
     * Registers this object's own private handlers as the platform listeners, so callbacks arrive
     * here and update State before anything is forwarded.
     */
    public MediaPlayerWrapper(String file, SoundCompletionWaiter completionWaiter, SoundErrorWaiter errorWaiter, SoundIllegalStateWaiter illegalStateWaiter, SupLogger logger) {
        setOnBufferingUpdateListener(this::onBufferingUpdate);
        setOnCompletionListener(this::onCompletion);
        setOnErrorListener(this::onError);
        setOnInfoListener(this::onInfo);
        setOnPreparedListener(this::onPrepared);

        this.file = file;
        this.completionWaiter = completionWaiter;
        this.errorWaiter = errorWaiter;
        this.illegalStateWaiter = illegalStateWaiter;
        this.logger = logger;
    }

    /**
     * Single point for state changes; each transition is logged with the file name.
     */
    private void setState(final State state) {
        logger.d(DEBUG_TAG, "Media Player State: " + state + " (" + file + ")");

        this.state = state;
    }

    /**
     * Only IDLE actually loads the asset, and the descriptor's start offset and length let the
     * player read one entry inside the app's packed assets. Any other live state is just reset to
     * IDLE, so a caller has to call again to load. PREPARING and END are left untouched.
     */
    public void setAudioFileSource(AssetManager assetManager) throws AudioFileNotLoadedException {
        switch (state) {
            case IDLE:
                // try-with-resources closes the descriptor once setDataSource returns, which the
                // platform allows for file-descriptor sources.
                try (AssetFileDescriptor assetFileDescriptor = assetManager.openFd(file)) {
                    setDataSource(
                            assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength()
                    );

                    setState(State.INITIALIZED);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("setDataSource", exception);
                } catch (IOException | IllegalArgumentException exception) {
                    throw new AudioFileNotLoadedException();
                }
                break;
            case PREPARING:
            case END:
                break;
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case PLAYBACK_COMPLETED:
            case ERROR:
                // reset() moves these states to IDLE; no data source is set in this call.
                reset();
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void prepare() throws IOException {
        // Synchronous preparation blocks the calling thread until the player is ready, so every
        // call logs a warning first.
        logger.w(DEBUG_TAG, "Prepare blocks the UI thread. Consider using prepareAsync.");

        switch (state) {
            // The platform accepts preparation only from INITIALIZED or STOPPED; success moves
            // straight to PREPARED.
            case INITIALIZED:
            case STOPPED:
                try {
                    super.prepare();
                    setState(State.PREPARED);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("prepare", exception);
                }
                break;
            case IDLE:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                // Refused states report with a null exception, since the platform was never
                // called.
                onIllegalStateExecution("prepare", null);
                break;
            // ERROR, a preparation already running and a released player are skipped silently.
            case ERROR:
            case PREPARING:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void prepareAsync() {
        switch (state) {
            case INITIALIZED:
            case STOPPED:
                try {
                    super.prepareAsync();
                    // State becomes PREPARING right away; onPrepared later moves it to PREPARED
                    // and replays the queued actions.
                    setState(State.PREPARING);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("prepareAsync", exception);
                }
                break;
            case IDLE:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                onIllegalStateExecution("prepareAsync", null);
                break;
            case ERROR:
            case PREPARING:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void setLooping(final boolean looping) {
        // Looping is applied directly in every state except PREPARING, ERROR and END.
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case PLAYBACK_COMPLETED:
                try {
                    super.setLooping(looping);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("setLooping", exception);
                }
                break;
            case PREPARING:
                // During PREPARING the call is queued and then falls through to the shared break,
                // so it is not applied twice.
                actionQueue.add(mediaPlayerWrapper -> mediaPlayerWrapper.setLooping(looping));
            case ERROR:
                break;
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void setVolume(final float leftVolume, final float rightVolume) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case PLAYBACK_COMPLETED:
                try {
                    super.setVolume(leftVolume, rightVolume);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("setVolume", exception);
                }
                break;
            case PREPARING:
                // Queued while PREPARING and replayed after onPrepared; it falls through to the
                // break, like setLooping.
                actionQueue.add(mediaPlayerWrapper -> mediaPlayerWrapper.setVolume(leftVolume, rightVolume));
            case ERROR:
                break;
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Any RuntimeException from the platform, such as a query on a released player, is reported as
     * not playing.
     */
    @Override
    public boolean isPlaying() {
        try {
            return super.isPlaying();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void seekTo(final int position) {
        switch (state) {
            case IDLE:
            case INITIALIZED:
            case PREPARING:
                // A seek issued before preparation finishes is queued, so a position set early
                // takes effect once onPrepared replays it.
                actionQueue.add(mediaPlayerWrapper -> mediaPlayerWrapper.seekTo(position));
                break;
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.seekTo(position);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("seekTo", exception);
                }
                break;
            // Seeking a stopped, failed or released player is dropped.
            case STOPPED:
            case ERROR:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Formats the method name, the current State and the file into one message for the
     * illegal-state waiter.
     */
    private void onIllegalStateExecution(String functionName, Throwable exception) {
        String message = functionName + " get called in an illegal state (state: " + state + ", file: " + file + ")";
        illegalStateWaiter.onSoundIllegalStateExecution(message, exception);
    }

    @Override
    public void start() {
        switch (state) {
            // These states let the platform start or resume playback, so a PLAYBACK_COMPLETED
            // sound plays again.
            case PREPARED:
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.start();
                    setState(State.STARTED);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("start", exception);
                }
                break;
            case INITIALIZED:
            case STOPPED:
            case IDLE:
                // From INITIALIZED or STOPPED this begins async preparation and queues start,
                // which onPrepared runs once State is PREPARED.
                prepareAsync();
                actionQueue.add(MediaPlayerWrapper::start);
                break;
            case PREPARING:
                // While already PREPARING, start is only queued; the fall-through reaches the
                // break shared with ERROR.
                actionQueue.add(MediaPlayerWrapper::start);
            case ERROR:
                break;
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void pause() {
        switch (state) {
            case INITIALIZED:
            case PREPARED:
            case IDLE:
            case PREPARING:
                // A pause requested in these states is queued rather than sent to the platform.
                actionQueue.add(MediaPlayerWrapper::pause);
                break;
            // Pausing from these states calls the platform and records PAUSED.
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                try {
                    super.pause();
                    setState(State.PAUSED);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("pause", exception);
                }
                break;
            case STOPPED:
            case ERROR:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void stop() {
        switch (state) {
            case INITIALIZED:
            case IDLE:
            case PREPARING:
                // Stop is queued here. Because replay keeps insertion order, a start queued before
                // this stop runs first and is then undone, leaving the player STOPPED.
                actionQueue.add(MediaPlayerWrapper::stop);
                break;
            case PREPARED:
            case STARTED:
            case PAUSED:
            // STOPPED is listed, so repeated stop calls reach the platform again.
            case STOPPED:
            case PLAYBACK_COMPLETED:
                try {
                    super.stop();
                    setState(State.STOPPED);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("stop", exception);
                }
                break;
            case ERROR:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    @Override
    public void release() {
        super.release();
        setState(State.END);
    }

    @Override
    public void reset() {
        switch (state) {
            case INITIALIZED:
            case PREPARED:
            case STARTED:
            case PAUSED:
            case STOPPED:
            case PLAYBACK_COMPLETED:
            case ERROR:
            case IDLE:
                try {
                    super.reset();
                    setState(State.IDLE);
                } catch (IllegalStateException exception) {
                    onIllegalStateExecution("reset", exception);
                }
                break;
            case PREPARING:
            case END:
                break;
            default:
                throw new UnsupportedMediaPlayerStateException(state);
        }
    }

    /**
     * Snapshots and clears the queue before running it, because a replayed action can queue itself
     * again. For example, a queued stop followed by a queued start leaves start in STOPPED, where
     * it prepares again and re-queues. Such new entries wait for the next onPrepared instead of
     * modifying the list being iterated.
     */
    public void applyActions() {
        final List<SoundAction> copiedCollection = new ArrayList<>(actionQueue);
        actionQueue.clear();

        for (SoundAction action : copiedCollection) {
            action.run(this);
        }
    }

    /**
     * Turns an info code into its constant name for logging; unknown codes fall back to a text
     * showing the raw number.
     */
    private String getMediaInfoMessage(int what) {
        switch (what) {
            case MEDIA_INFO_UNKNOWN:
                return "MEDIA_INFO_UNKNOWN";
            case MEDIA_INFO_VIDEO_RENDERING_START:
                return "MEDIA_INFO_VIDEO_RENDERING_START";
            case MEDIA_INFO_VIDEO_TRACK_LAGGING:
                return "MEDIA_INFO_VIDEO_TRACK_LAGGING";
            case MEDIA_INFO_BUFFERING_START:
                return "MEDIA_INFO_BUFFERING_START";
            case MEDIA_INFO_BUFFERING_END:
                return "MEDIA_INFO_BUFFERING_END";
            // network bandwidth info code, not public in the SDK
            case 703:
                return "MEDIA_INFO_NETWORK_BANDWIDTH";
            case MEDIA_INFO_BAD_INTERLEAVING:
                return "MEDIA_INFO_BAD_INTERLEAVING";
            case MEDIA_INFO_NOT_SEEKABLE:
                return "MEDIA_INFO_NOT_SEEKABLE";
            case MEDIA_INFO_METADATA_UPDATE:
                return "MEDIA_INFO_METADATA_UPDATE";
            case MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                return "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
            case MEDIA_INFO_SUBTITLE_TIMED_OUT:
                return "MEDIA_INFO_SUBTITLE_TIMED_OUT";
            default:
                return "undefined media info (what: " + what + ")";
        }
    }

    /**
     * Platform callback after async preparation. State must be PREPARED before applyActions runs,
     * so replayed calls take their direct branch instead of queuing again.
     */
    private void onPrepared(MediaPlayer mediaPlayer) {
        logger.d(DEBUG_TAG, "onPrepared (" + file + ")");

        setState(State.PREPARED);
        applyActions();
    }

    /**
     * Only logs; returning false tells the platform the info was not handled.
     */
    private boolean onInfo(MediaPlayer mediaPlayer, final int what, final int extra) {
        logger.d(DEBUG_TAG, getMediaInfoMessage(what)+ "(extra: " + extra + ")");

        return false;
    }

    /**
     * State becomes ERROR first, so later calls are dropped or reset. Returning true when a waiter
     * exists marks the error as handled, while false lets the platform also call the completion
     * listener.
     */
    private boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
        setState(State.ERROR);

        if (errorWaiter != null) {
            errorWaiter.onError(mediaPlayer, what, extra);
            return true;
        }

        return false;
    }

    /**
     * Records PLAYBACK_COMPLETED before notifying, so a waiter that calls start from the callback
     * reaches the direct start branch.
     */
    private void onCompletion(MediaPlayer mediaPlayer) {
        setState(State.PLAYBACK_COMPLETED);

        if (completionWaiter != null) {
            completionWaiter.onCompletion(mediaPlayer);
        }
    }

    private void onBufferingUpdate(MediaPlayer mediaPlayer, final int percent) {
        logger.d(DEBUG_TAG, "onBufferingUpdate | percentage: " + percent + " (" + file + ")");
    }

    /**
     * Mirrors the platform player's documented states. ERROR is entered only through onError, and
     * END only through release.
     */
    private enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STOPPED,
        PAUSED,
        PLAYBACK_COMPLETED,
        ERROR,
        END,
    }

    /**
     * Thrown by each switch's default branch, which only a State constant not listed in that
     * switch would reach.
     */
    private static class UnsupportedMediaPlayerStateException extends UnsupportedOperationException {
        public UnsupportedMediaPlayerStateException(State state) {
            super("unsupported player state: " + state);
        }
    }
}
