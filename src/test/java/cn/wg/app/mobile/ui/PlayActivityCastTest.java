/*
 * Checks casting from PlayActivity to a TV over the local network. The steps are a discovery scan
 * sent to the loopback address, a picker dialog, a cast message to the chosen device, and the
 * switch back to local playback. A TvStub, or raw sockets from CastManagerTest, answer as the TV.
 * Every test first starts local playback through playing(), built from PlayActivityTest's helpers.
 * That lets each test check that the local player stops when a cast succeeds and keeps playing
 * when it fails or is abandoned.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.waitFor;
import static cn.wg.app.mobile.ui.PlayActivityTest.knowMedia;
import static cn.wg.app.mobile.ui.PlayActivityTest.playIntent;
import static cn.wg.app.mobile.ui.PlayActivityTest.run;
import static cn.wg.app.mobile.ui.PlayActivityTest.surfaceReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;
import cn.wg.app.mobile.util.CastManager;
import cn.wg.app.mobile.util.CastManagerTest;

import com.google.gson.JsonObject;

import java.net.DatagramSocket;
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.TvStub;
import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityCastTest {
    private static VodApiStub api;
    /**
     * The MediaPlayers created during a test, in creation order; the last is the one in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @BeforeClass public static void up() throws Exception {
        api = TestUtil.startApi();
        // Discovery goes to loopback, so only TV servers these tests start on this machine can
        // answer.
        System.setProperty(CastManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1");
    }
    @AfterClass public static void down() { api.stop(); }

    /**
     * The listener is set before each test and cleared after it, so one test's players never join
     * another's list.
     */
    @Before public void watchPlayers() { ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp)); }
    @After public void unwatch() { ShadowMediaPlayer.setCreateListener(null); }

    /**
     * Builds the activity and registers a 10-minute length, 600 000 ms, for every episode URL. It
     * then creates the surface and runs 10 ms so the local player is prepared and playing.
     */
    private static PlayActivity playing(Intent in) {
        PlayActivity a = Robolectric.buildActivity(PlayActivity.class, in).setup().get();
        knowMedia(in, new ShadowMediaPlayer.MediaInfo(600_000, 0));
        surfaceReady(a);
        run(10);
        return a;
    }

    private static AlertDialog dialogTitled(String title) {
        // Polls until the newest dialog is a showing AlertDialog with exactly this title; a dialog
        // with any other title does not match.
        waitFor(title, () -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void castsToThePickedTvRecastsOnEpisodeSwitchAndSwitchesBack() throws Exception {
        TvStub tv = new TvStub("客厅电视");
        try {
            Intent in = playIntent(0);
            PlayActivity a = playing(in);
            MediaPlayer local = players.get(players.size() - 1);
            // Thirty seconds of local play put the later resume check well away from 0.
            run(30_000);

            a.findViewById(R.id.btn_cast).performClick();
            AlertDialog pick = dialogTitled("选择投屏设备");
            // Position at the moment of casting; switching back must resume near it.
            int castAt = local.getCurrentPosition();
            // Item 0 is the TvStub started above, the only device answering on loopback.
            shadowOf(pick).clickOnItem(0);
            waitFor("cast sent", () -> tv.received.size() == 1);
            JsonObject msg = tv.received.get(0);
            assertEquals(15, msg.get("vodId").getAsInt());
            assertEquals(0, msg.get("epIdx").getAsInt());
            assertEquals(in.getStringExtra("playUrl"), msg.get("playUrl").getAsString());
            // The message carries the vod, the episode index, the same URL the intent held, and
            // all three episodes.
            assertEquals(3, msg.getAsJsonArray("episodes").size());

            TextView status = a.findViewById(R.id.cast_status);
            waitFor("casting state", () -> status.getVisibility() == View.VISIBLE);
            assertTrue(status.getText().toString().contains("客厅电视"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("投屏成功"));
            // The local player back in IDLE shows local playback was stopped, not only paused,
            // while casting.
            assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(local).getState());

            a.findViewById(R.id.btn_next_ep).performClick();
            // While casting, the next-episode button sends a second message to the same TV, with
            // epIdx 1.
            waitFor("re-cast", () -> tv.received.size() == 2);
            assertEquals(1, tv.received.get(1).get("epIdx").getAsInt());

            a.findViewById(R.id.btn_cast).performClick();
            // Tapping cast again while casting asks whether to stop, and the positive button
            // returns to local playback.
            dialogTitled("已投屏到 客厅电视").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run(10);
            assertEquals(View.GONE, status.getVisibility());
            assertTrue(local.isPlaying());
            // castAt was read after 30 s of play, so the resume check cannot pass just by starting
            // from 0.
            assertTrue(castAt > 30_000);
            // Local time must not have run on during the cast: it resumes within 1.5 s of castAt.
            assertTrue("resumes where casting began", Math.abs(local.getCurrentPosition() - castAt) < 1500);
        } finally {
            tv.stop();
        }
    }

    @Test
    public void aTvThatRefusesIsToldAndLocalPlayGoesOn() throws Exception {
        String[] line = new String[1];
        try (ServerSocket refusing = CastManagerTest.answerCast("ERR busy", line);
             DatagramSocket udp = CastManagerTest.answerDiscovery("WG_CAST_REPLY|旧电视|" + refusing.getLocalPort())) {
            PlayActivity a = playing(playIntent(0));
            MediaPlayer local = players.get(players.size() - 1);
            a.findViewById(R.id.btn_cast).performClick();
            shadowOf(dialogTitled("选择投屏设备")).clickOnItem(0);
            // The TV's error reply appears in the failure toast, and local playback and the hidden
            // cast status are left unchanged.
            waitFor("toast", () -> "投屏失败：TV端返回错误：ERR busy".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertTrue(local.isPlaying());
            assertEquals(View.GONE, a.findViewById(R.id.cast_status).getVisibility());
        }
    }

    @Test
    public void leavingDuringTheScanShowsNoPicker() throws Exception {
        TvStub tv = new TvStub("客厅电视");
        try {
            PlayActivity a = playing(playIntent(0));
            a.findViewById(R.id.btn_cast).performClick();
            // The dialog shown right after the tap is the scanning one.
            android.app.Dialog scanning = ShadowDialog.getLatestDialog();
            a.findViewById(R.id.btn_back).performClick();
            // Leaving while the scan runs: the scanning dialog must close, and no picker may
            // follow it.
            waitFor("scan end", () -> !scanning.isShowing());
            run(10);
            // The latest dialog is still the scanning one, so no picker was shown after leaving.
            assertEquals(scanning, ShadowDialog.getLatestDialog());
        } finally {
            tv.stop();
        }
    }

    @Test
    public void noTvFoundIsToldAndLocalPlayGoesOn() {
        PlayActivity a = playing(playIntent(0));
        MediaPlayer local = players.get(players.size() - 1);
        a.findViewById(R.id.btn_cast).performClick();
        waitFor("toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("未找到TV设备"));
        assertTrue(local.isPlaying());
        assertEquals(View.GONE, a.findViewById(R.id.cast_status).getVisibility());
    }
}
