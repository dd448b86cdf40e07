/*
 * Robolectric tests of the app's sound handling as driven from the page. Commands are queued
 * through FakePage as named actions with JSON data, and a create listener captures every
 * MediaPlayer the app makes so its shadow state, volume and position can be checked. The tests
 * cover play, pause, stop and the end callback, volume and fades, and errors reported to the page.
 * They also cover what happens to players when the activity stops and starts or the WebView
 * navigates away. setUp fixes each sound at 10 s and its preparation at 100 ms, and the timings in
 * the tests follow from those values.
 */
package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakePage.class)
public class SoundTest {
    /**
     * Opening of the JSON data naming the test sound. It is left unclosed so each command can
     * append its own fields and the closing brace, as in TICK + "}" for a command with no fields.
     */
    private static final String TICK = "{\"soundFile\":\"sounds/tick.wav\"";
    /** Each MediaPlayer the app creates, in order. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Launched afresh in setUp; the lifecycle tests drive it through pause, stop, restart and
     * resume.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Clears recorded exceptions so the error test counts only its own.
        FirebaseCrashlytics.reset();
        // Robolectric does not decode: a 10 s sound, prepared 100 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10_000, 100));
        // Keeps players in creation order; last() relies on that order to reach the newest player,
        // such as the replacement made on remount.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = FakePage.launch();
        FakePage.clientReady(controller.get());
    }

    /**
     * Shadow of the newest player. It throws if none exists yet, which is why waits check
     * !players.isEmpty() first.
     */
    private ShadowMediaPlayer last() {
        return shadowOf(players.get(players.size() - 1));
    }

    /**
     * Sends register and play as one batch, register first so that play finds the sound, and
     * returns once the newest player has started.
     */
    private void registerAndPlay(boolean loop) {
        // jsonData is itself a JSON string, so the inner object is passed through JSONObject.quote
        // to escape its quotes.
        FakePage.queueBatch("[{\"name\":\"soundRegister\",\"jsonData\":" + JSONObject.quote(TICK + ",\"loop\":" + loop + "}")
                + "},{\"name\":\"soundPlay\",\"jsonData\":" + JSONObject.quote(TICK + "}") + "}]");
        FakePage.until(() -> !players.isEmpty() && last().getState() == State.STARTED);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs what falls due; this is how
        // a sound ends or a fade takes a step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void registerPlaysPausesStopsAndTellsThePageWhenTheSoundEnds() throws Exception {
        registerAndPlay(false);
        ShadowMediaPlayer player = last();
        assertFalse(players.get(0).isLooping());
        // Play reuses the player created by register instead of making another.
        assertEquals(1, players.size());

        FakePage.queueAction("soundPause", TICK + "}");
        FakePage.until(() -> player.getState() == State.PAUSED);
        FakePage.queueAction("soundStop", TICK + "}");
        FakePage.until(() -> player.getState() == State.STOPPED);
        FakePage.queueAction("soundPlay", TICK + "}");
        FakePage.until(() -> player.getState() == State.STARTED);
        assertTrue(FakePage.calls("onSoundEnd").isEmpty());

        // The full 10 s length set in setUp lets the restarted sound complete. The page is told
        // once, with the sound file in the data.
        idleFor(10_000);
        assertEquals(1, FakePage.calls("onSoundEnd").size());
        assertEquals("sounds/tick.wav", new JSONObject(FakePage.calls("onSoundEnd").get(0)).getString("soundFile"));
    }

    @Test
    public void volumeSetsTheValueAndFadeMovesItInFourSteps() {
        FakePage.queueAction("soundRegister", TICK + ",\"loop\":false}");
        // Registering prepares the player but does not start it; the wait covers the 100 ms
        // preparation delay.
        FakePage.until(() -> !players.isEmpty() && last().getState() == State.PREPARED);
        ShadowMediaPlayer player = last();

        FakePage.queueAction("soundVolume", TICK + ",\"value\":0.5}");
        // A single value sets both the left and the right channel.
        FakePage.until(() -> player.getLeftVolume() == 0.5f);
        assertEquals(0.5f, player.getRightVolume(), 0f);

        FakePage.queueAction("soundFade", TICK + ",\"from\":0,\"to\":1,\"fadeDurationSecond\":2}");
        // A fade from 0 to 1 over 2 s moves in four steps of 0.25, one every 500 ms. The first
        // step, 0.25, comes without idling; 0.5, 0.75 and 1 follow after each further 500 ms.
        FakePage.until(() -> player.getLeftVolume() == 0.25f);
        for (float volume : new float[] {0.5f, 0.75f, 1f}) {
            idleFor(500);
            assertEquals(volume, player.getLeftVolume(), 0f);
        }
    }

    @Test
    public void errorsReachThePageAndCommandsAreIgnoredWhileNotVisible() throws Exception {
        FakePage.queueAction("soundRegister", TICK + ",\"loop\":false}");
        FakePage.until(() -> players.size() == 1);
        // A duplicate register is error code 0, a missing file code 1, and an unregistered file
        // code 2. Each code matches its index in messages below.
        FakePage.queueAction("soundRegister", TICK + ",\"loop\":true}");
        FakePage.until(() -> FakePage.calls("onSoundError").size() == 1);
        FakePage.queueAction("soundRegister", "{\"soundFile\":\"sounds/missing.wav\",\"loop\":false}");
        FakePage.until(() -> FakePage.calls("onSoundError").size() == 2);
        FakePage.queueAction("soundVolume", "{\"soundFile\":\"sounds/other.wav\",\"value\":0.5}");
        FakePage.until(() -> FakePage.calls("onSoundError").size() == 3);

        String[] messages = {"File already registered: sounds/tick.wav", "Audio file not loaded.",
                "audio hasn't been registered: sounds/other.wav"};
        for (int code = 0; code < 3; code++) {
            JSONObject error = new JSONObject(FakePage.calls("onSoundError").get(code));
            assertEquals(code, error.getInt("code"));
            // Messages arrive URL-encoded, so the expected text is encoded the same way before
            // comparing.
            assertEquals(URLEncoder.encode(messages[code], "UTF-8"), error.getString("message"));
        }
        // The unloaded-file error is also recorded as an exception, exactly once.
        assertEquals(1, FirebaseCrashlytics.getRecordedExceptions().stream()
                .filter(e -> messages[1].equals(e.getMessage())).count());

        controller.pause().stop();
        // A duplicate register and playing an unregistered file would each report an error, but
        // while stopped they add none, so the commands were ignored.
        FakePage.bridge(controller.get()).soundRegister("sounds/tick.wav", false);
        FakePage.bridge(controller.get()).soundPlay("sounds/other.wav");
        FakePage.idle();
        assertEquals(3, FakePage.calls("onSoundError").size());
    }

    @Test
    public void stopReleasesAndStartRemountsWhereItWasAndNavigationStopsAll() {
        // A looping sound moved to 3 s and caught mid-fade, so both position and volume can be
        // checked after remount.
        registerAndPlay(true);
        ShadowMediaPlayer first = last();
        assertTrue(players.get(0).isLooping());
        first.setCurrentPosition(3000);
        FakePage.queueAction("soundFade", TICK + ",\"from\":0,\"to\":1,\"fadeDurationSecond\":2}");
        FakePage.until(() -> first.getLeftVolume() == 0.25f);

        controller.pause().stop();
        // Stopping the activity releases the player, which leaves it in the END state.
        assertEquals(State.END, first.getState());
        idleFor(2000);
        controller.start().resume();
        // Starting again builds a new player for the sound. It loops as registered, resumes at or
        // past the saved 3000 ms, and restarts at 0.25 although 2 s passed while hidden. The fade
        // then continues to 1.
        FakePage.until(() -> players.size() == 2 && last().getState() == State.STARTED);
        ShadowMediaPlayer second = last();
        assertTrue(players.get(1).isLooping());
        assertEquals(0.25f, second.getLeftVolume(), 0f);
        assertTrue(String.valueOf(second.getCurrentPositionRaw()), second.getCurrentPositionRaw() >= 3000);
        FakePage.until(() -> second.getLeftVolume() == 1f);

        WebView webView = FakePage.mainWebView(controller.get());
        // false lets the WebView load the other URL itself. Even so, the navigation stops the
        // sound without creating a new player.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new Request("https://www.welmevel.example/other")));
        assertEquals(State.STOPPED, second.getState());
        assertEquals(2, players.size());
    }

    @Test
    public void aPausedSoundRemountsPausedWhereItWasAndOneStoppedWhileHiddenStaysStopped() {
        registerAndPlay(false);
        last().setCurrentPosition(3000);
        FakePage.queueAction("soundPause", TICK + "}");
        FakePage.until(() -> last().getState() == State.PAUSED);
        controller.pause().stop();
        controller.restart().resume();
        // A sound paused before stopping comes back prepared, not started, at or past its old
        // position.
        FakePage.until(() -> players.size() == 2 && last().getState() == State.PREPARED);
        assertTrue(String.valueOf(last().getCurrentPositionRaw()), last().getCurrentPositionRaw() >= 3000);

        FakePage.queueAction("soundPlay", TICK + "}");
        FakePage.until(() -> last().getState() == State.STARTED);
        controller.pause().stop();
        WebView webView = FakePage.mainWebView(controller.get());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new Request("https://www.welmevel.example/other"));
        controller.start().resume();
        // A sound stopped by navigation while hidden gets a new prepared player on start, and a
        // further second later it still has not started.
        FakePage.until(() -> players.size() == 3 && last().getState() == State.PREPARED);
        idleFor(1000);
        assertEquals(State.PREPARED, last().getState());
    }

    /** A navigation request as the WebView hands it to its client. */
    private static class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        /**
         * Fixed answers describe a main-frame GET with a user gesture, no redirect and no headers;
         * only the URL varies.
         */
        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
