/*
 * Drives PlayActivity with Robolectric's fake MediaPlayer. Each test builds a real play intent
 * from the detail page of vod 15 and registers a duration for every episode URL in the form the
 * player receives it. It then calls surfaceCreated by hand and advances the main looper clock with
 * run(), so the player prepares, plays and reports progress. PlayHistory is shared app state, so
 * its entry for vod 15 shows what the activity saved. The static helpers are reused by
 * PlayActivityCastTest.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.text;
import static cn.wg.app.mobile.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import cn.wg.app.mobile.App;
import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;
import cn.wg.app.mobile.util.PlayHistory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * One-minute episodes; history keeps seconds, so this is stored as duration 60.
     */
    static final int DURATION_MS = 60_000;
    private static VodApiStub api;
    private final List<MediaPlayer> players = new ArrayList<>();

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    @Before public void watchPlayers() { ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp)); }
    @After public void unwatch() { ShadowMediaPlayer.setCreateListener(null); }

    /** The play intent as the detail page of vod 15 (three episodes) builds it for an episode. */
    static Intent playIntent(int epIdx) {
        // The first half of the test runs open() and a card click, so the returned intent is
        // exactly what DetailActivity starts.
        DetailActivity d = DetailActivityTest.open(15);
        TestUtil.clickItem(d.findViewById(R.id.ep_grid), epIdx);
        return shadowOf(d).getNextStartedActivity();
    }

    /** What a device's decoder would know: the duration of each episode, at the URL the player is handed. */
    static void knowMedia(Intent play, MediaInfo info) {
        for (Parcelable p : play.<Parcelable>getParcelableArrayListExtra("eps")) {
            // Media info is keyed by the proxied URL, because the first test shows the player's
            // data source is the proxied form.
            String url = App.mediaProxy().proxyIfNeeded(((Bundle) p).getString("u"));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        }
    }

    /** The host window creates the player's surface. */
    static void surfaceReady(PlayActivity a) {
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) a.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // Loops over a copy, so a callback that changes the holder's list does not disturb the
        // loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
    }

    /**
     * Advances the fake clock by ms and runs every main-looper task due by then; the fake player's
     * progress follows this clock.
     */
    static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * The most recently created player, which after a reopen belongs to the new activity.
     */
    private MediaPlayer player() { return players.get(players.size() - 1); }

    @Test
    public void playsThroughProxySavesProgressTogglesSeeksSwitchesAndResumes() {
        Intent in = playIntent(0);
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, in).setup();
        PlayActivity a = c.get();
        knowMedia(in, new MediaInfo(DURATION_MS, 0));
        assertEquals("长安星夜  第01集", text(a, R.id.title_bar));
        // First episode: there is no previous episode, but a next one exists.
        assertFalse(a.findViewById(R.id.btn_prev_ep).isEnabled());
        assertTrue(a.findViewById(R.id.btn_next_ep).isEnabled());

        surfaceReady(a);
        run(10);
        String proxied = App.mediaProxy().proxyIfNeeded(in.getStringExtra("playUrl"));
        // Playback goes through a local proxy on the loopback address, not straight to the stub's
        // URL.
        assertTrue(proxied.startsWith("http://127.0.0.1:"));
        assertEquals(DataSource.toDataSource(proxied), shadowOf(player()).getDataSource());
        assertEquals(View.GONE, a.findViewById(R.id.center_loading).getVisibility());
        assertTrue(player().isPlaying());

        run(20_000);
        // After 20 s of play the controls have hidden; a tap on the touch area shows them again.
        assertEquals("controls hide while playing", View.GONE, a.findViewById(R.id.top_bar).getVisibility());
        a.findViewById(R.id.touch_area).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_controls).getVisibility());
        PlayHistory.Entry e = PlayHistory.get().find(15);
        assertEquals(0, e.epIdx);
        assertEquals(60, e.duration);
        // History stores whole seconds, 60 000 ms as 60. After 20 s of play the last save reads 19
        // or 20, depending on where the once-a-second save fell.
        assertTrue("saved every second: " + e.currentTime, e.currentTime >= 19 && e.currentTime <= 20);

        a.findViewById(R.id.btn_toggle).performClick();
        assertFalse(player().isPlaying());
        // While paused the toggle shows ▶.
        assertEquals("▶", text(a, R.id.btn_toggle));
        a.findViewById(R.id.btn_toggle).performClick();
        assertTrue(player().isPlaying());

        SeekBar seek = a.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress, the way a drag would call it, and the
        // seek to 40 000 ms lands on stop.
        l.onStartTrackingTouch(seek);
        seek.setProgress(40_000);
        l.onStopTrackingTouch(seek);
        run(10);
        assertTrue(Math.abs(player().getCurrentPosition() - 40_000) < 1000);

        c.pause();
        // Pausing the activity saves at once, so the seek target of 40 000 ms is stored as 40.
        assertEquals(40, PlayHistory.get().find(15).currentTime);
        c.resume();

        a.findViewById(R.id.btn_next_ep).performClick();
        run(10);
        assertEquals("长安星夜  第02集", text(a, R.id.title_bar));
        assertTrue(a.findViewById(R.id.btn_prev_ep).isEnabled());
        // Right after the switch the stored time is still 40; after 30 s more of play, teardown
        // leaves the entry at episode index 1, at least 29 s in.
        assertEquals(40, PlayHistory.get().find(15).currentTime);
        run(30_000);
        c.pause().stop().destroy();
        PlayHistory.Entry saved = PlayHistory.get().find(15);
        assertEquals(1, saved.epIdx);
        assertTrue(saved.currentTime >= 29);

        // Reopening the same episode resumes at the saved second.
        Intent again = playIntent(1);
        PlayActivity b = Robolectric.buildActivity(PlayActivity.class, again).setup().get();
        surfaceReady(b);
        run(10);
        assertTrue(Math.abs(player().getCurrentPosition() - saved.currentTime * 1000) < 1000);
    }

    @Test
    public void aPrepareEndingWhilePausedWaitsForResumeAndDestroyReleasesAPreparingPlayer() {
        Intent in = playIntent(0);
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, in).setup();
        // Preparing takes 2 s of fake time, so it ends while the activity is paused, during the 3
        // s run.
        knowMedia(in, new MediaInfo(DURATION_MS, 2000));
        surfaceReady(c.get());
        c.pause();
        run(3000);
        // A prepare that ends in the background must not start playback; resume then starts it.
        assertFalse("no sound in the background", player().isPlaying());
        c.resume();
        assertTrue(player().isPlaying());

        // The next-episode click begins a new 2 s prepare, and the activity is stopped before it
        // can end.
        c.get().findViewById(R.id.btn_next_ep).performClick();
        c.pause().stop();
        // A device's player refuses stop() while preparing.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // ASSERT turns any call that is invalid in the current state into a test failure. destroy
        // must still bring the preparing player to END.
        c.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
    }

    @Test
    public void completionFinishesTheEpisodeAndMovesOnAndErrorsShowTheDialog() {
        Intent in = playIntent(1);
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class, in).setup().get();
        // Twenty-second episodes with no prepare delay, starting at episode index 1.
        knowMedia(in, new MediaInfo(20_000, 0));
        surfaceReady(a);
        run(10);
        run(10_000);
        // Halfway through, history holds episode index 1.
        assertEquals(1, PlayHistory.get().find(15).epIdx);
        // Eleven more seconds pass the 20 s end, so completion moves on to the third and last
        // episode, which has no next one.
        run(11_000);
        assertEquals("长安星夜  第03集", text(a, R.id.title_bar));
        assertFalse(a.findViewById(R.id.btn_next_ep).isEnabled());
        // The finished episode left history; the next one enters it once it plays.
        assertNull(PlayHistory.get().find(15));
        run(5_000);
        // Five seconds of the third episode enter it in history with epIdx 2.
        assertEquals(2, PlayHistory.get().find(15).epIdx);

        MediaInfo broken = new MediaInfo(20_000, 0);
        // Every episode URL now fails 1 s into playback. The previous-episode click loads one of
        // them, and 3 s later the failure dialog is showing.
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        knowMedia(in, broken);
        a.findViewById(R.id.btn_prev_ep).performClick();
        run(3_000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("播放失败", shadowOf(d).getTitle().toString());
    }
}
