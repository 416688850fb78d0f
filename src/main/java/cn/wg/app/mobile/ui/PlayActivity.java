/*
 * Plays one episode of a show with Android's MediaPlayer on a SurfaceView, with overlay controls,
 * episode switching, resume from saved history and hand-off to a cast device. onCreate reads the
 * intent extras, takes a resume offset from PlayHistory and a proxied URL, then loadCurrentPlayer
 * creates the player; the data source is set and prepareAsync issued only once the surface exists,
 * either at once or later from surfaceCreated through the playPending flag. onPrepared seeks to
 * the resume point and starts playback, and a once-per-second task on the main handler refreshes
 * the time views and writes progress. The flags prepared, dataSourceSet, playPending,
 * surfaceReady, paused and casting are shared by all these callbacks and gate the player calls;
 * while casting, the local player is reset and most paths return early.
 */
package cn.wg.app.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.wg.app.mobile.App;
import cn.wg.app.mobile.R;
import cn.wg.app.mobile.model.EpisodeInfo;
import cn.wg.app.mobile.util.CastManager;
import cn.wg.app.mobile.util.PlayHistory;
import cn.wg.app.mobile.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the surface callback and as all five player listeners, so every callback
 * runs on this instance and reads the same state flags.
 */
public class PlayActivity extends Activity implements
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Sent as the User-Agent header each time this class sets a data source.
     */
    private static final String UA = "Mozilla/5.0 (Linux; U; Android; WGMobile) AppleWebKit/537 (KHTML, like Gecko) Chrome/75 Safari/537";

    private View topBar, bottomControls, touchArea;
    private ProgressBar centerLoading;
    private TextView titleBar, timeCurrent, timeDuration, btnToggle, btnPrevEp, btnNextEp, btnBack, btnCast, castStatus;
    private SeekBar seekBar;
    private SurfaceView surface;
    private SurfaceHolder holder;
    private MediaPlayer player;

    /**
     * Bound to the main looper, so the progress and hide runnables posted here may touch views
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // params
    private int vodId, epIdx, resumeSec;
    private String vodName, epName, playUrl, vodPic;
    /**
     * Built from the "eps" extra; epIdx indexes into it, and the prev/next buttons are enabled
     * from its bounds.
     */
    private List<EpisodeInfo> episodes = new ArrayList<EpisodeInfo>();

    // state
    private boolean controlsVisible = true;
    /**
     * Makes the resume seek happen once per load; loadCurrentPlayer and switchEp clear it.
     */
    private boolean resumedSeeked = false;
    /**
     * Last percentage from onBufferingUpdate, 0 to 100, drawn as the seek bar's secondary
     * progress.
     */
    private int bufferedPct = 0;
    /**
     * Set only in onPrepared and cleared on every reset; position, duration and start calls are
     * guarded by it.
     */
    private boolean prepared = false;
    /**
     * Set right after a data source is given to the player, so no second source is set before the
     * next reset.
     */
    private boolean dataSourceSet = false;
    /**
     * True when a load was asked for before the surface existed; surfaceCreated consumes it and
     * starts the load.
     */
    private boolean playPending = true;
    private boolean surfaceReady = false;
    /**
     * While true, the progress timer skips its update so it does not move the thumb under the
     * finger.
     */
    private boolean seeking = false; // user dragging seekbar
    /** Between onPause and onResume; a prepare or seek that completes then does not start playback. */
    private boolean paused = false;

    // cast state
    private boolean casting = false;
    /**
     * Kept to re-cast on an episode switch and to name the device in dialogs; when null, "TV" is
     * shown instead.
     */
    private CastManager.DeviceInfo castDevice;
    /**
     * -1 means nothing saved; any value of 0 or less gives a resume offset of 0.
     */
    private int castSavedPositionSec = -1; // position (seconds) saved when casting starts, restored when switching back

    // local player state for restoring after cast exit
    private String effectiveUrl; // URL used for local playback, through App's media proxy

    // timer runnables
    private Runnable progressUpdate;
    private Runnable controlsHide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags are added before setContentView so the layout is shown fullscreen from
        // the start.
        super.onCreate(savedInstanceState);
        // Keep screen on and fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play);

        surface = findViewById(R.id.surface);
        topBar = findViewById(R.id.top_bar);
        bottomControls = findViewById(R.id.bottom_controls);
        touchArea = findViewById(R.id.touch_area);
        centerLoading = findViewById(R.id.center_loading);
        titleBar = findViewById(R.id.title_bar);
        timeCurrent = findViewById(R.id.time_current);
        timeDuration = findViewById(R.id.time_duration);
        btnToggle = findViewById(R.id.btn_toggle);
        btnPrevEp = findViewById(R.id.btn_prev_ep);
        btnNextEp = findViewById(R.id.btn_next_ep);
        btnBack = findViewById(R.id.btn_back);
        btnCast = findViewById(R.id.btn_cast);
        castStatus = findViewById(R.id.cast_status);
        seekBar = findViewById(R.id.seek_bar);

        // get params
        Intent it = getIntent();
        // Missing int extras default to 0, so a bare intent opens episode 0 of id 0 with no URL.
        if (it != null) {
            vodId = it.getIntExtra("id", 0);
            vodName = it.getStringExtra("name");
            vodPic = it.getStringExtra("pic");
            epIdx = it.getIntExtra("epIdx", 0);
            epName = it.getStringExtra("epName");
            playUrl = it.getStringExtra("playUrl");
            // Each entry is cast to Bundle and read for the episode name under "n" and its URL
            // under "u".
            ArrayList<Parcelable> bundles = it.getParcelableArrayListExtra("eps");
            episodes.clear();
            if (bundles != null) {
                for (Parcelable p : bundles) {
                    Bundle b = (Bundle) p;
                    episodes.add(new EpisodeInfo(b.getString("n"), b.getString("u")));
                }
            }
        }

        // Joins the show name and the episode name with two spaces; either part is left out when
        // it is empty.
        titleBar.setText((TextUtils.isEmpty(vodName) ? "" : vodName)
                + (TextUtils.isEmpty(epName) ? "" : "  " + epName));
        btnBack.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        btnToggle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { togglePlay(); } });
        btnPrevEp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchEp(epIdx - 1); } });
        btnNextEp.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchEp(epIdx + 1); } });
        btnCast.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onCastBtnClicked(); } });
        btnPrevEp.setEnabled(epIdx > 0);
        // With 3 episodes and epIdx 2, 2 < 2 is false, so next is disabled on the last episode.
        btnNextEp.setEnabled(epIdx < episodes.size() - 1);

        touchArea.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleControls(); } });

        // The seek bar works in milliseconds, because updateTimeViews sets its max to the duration
        // in ms; while dragging, the time label shows progress / 1000 seconds.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) timeCurrent.setText(UiUtils.fmtTime(p / 1000));
            }
            public void onStartTrackingTouch(SeekBar s) { seeking = true; showControls(); }
            public void onStopTrackingTouch(SeekBar s) {
                seeking = false;
                if (player != null && prepared && !casting) {
                    // Seeks only for a prepared local player; onSeekComplete then restarts
                    // playback if it had stopped.
                    try { player.seekTo(s.getProgress()); } catch (Throwable ignored) {}
                }
                scheduleHideControls();
            }
        });

        centerLoading.setVisibility(View.VISIBLE);
        showControls();

        // progress update timer
        prepareProgressTimer();

        // resume offset if history matches
        PlayHistory.Entry he = PlayHistory.get().find(vodId);
        // Resumes only when the history entry for this show is on this same episode and the
        // entry's shouldResume allows it.
        if (he != null && he.epIdx == epIdx && he.shouldResume()) resumeSec = he.currentTime;

        holder = surface.getHolder();
        // The callback is added before loadCurrentPlayer, so a surface that appears later still
        // picks up the pending load.
        holder.addCallback(this);

        // The proxy is started before proxyIfNeeded is asked to rewrite the URL.
        App.mediaProxy().start();
        effectiveUrl = App.mediaProxy().proxyIfNeeded(playUrl);

        updateCastUI();

        // Player is created now and prepared once the surface is ready.
        loadCurrentPlayer();
    }

    // ---------- Casting ----------

    private void onCastBtnClicked() {
        // While casting, the button only offers a dialog to stop casting and go back to local
        // playback.
        if (casting) {
            // already casting, show toggle/exit option
            new AlertDialog.Builder(this)
                    .setTitle("已投屏到 " + (castDevice == null ? "TV" : castDevice.deviceName))
                    .setMessage("取消投屏并在手机上继续播放这一集？")
                    .setPositiveButton("取消投屏", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopCastAndResumeLocal();
                        }
                    })
                    .setNegativeButton("继续投屏", null)
                    .show();
            return;
        }
        if (episodes.isEmpty()) {
            toast("暂无播放内容");
            return;
        }
        // A picked device goes straight to startCast.
        CastManager.scanAndPick(this, new CastManager.Callback2<CastManager.DeviceInfo>() {
            public void onSuccess(CastManager.DeviceInfo selected) {
                startCast(selected);
            }
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Starts from resumeSec so a cast begun before the player is prepared still keeps the resume
     * point; the live position replaces it only past 5 s. Example: at 3 s with resumeSec 120, 120
     * is kept; at 300 s, 300 is kept.
     */
    private void startCast(final CastManager.DeviceInfo dev) {
        castSavedPositionSec = resumeSec;
        // save current position before pausing local player
        try {
            if (player != null && prepared) {
                int posSec = player.getCurrentPosition() / 1000;
                if (posSec > 5) castSavedPositionSec = posSec;
            }
        } catch (Throwable ignored) {}
        centerLoading.setVisibility(View.VISIBLE);
        // Sends the raw playUrl and the whole episode list, not the proxied effectiveUrl.
        CastManager.castDevice(dev, vodId, vodName, vodPic, epIdx, epName,
                playUrl, episodes, new CastManager.Callback2<Boolean>() {
                    public void onSuccess(Boolean ok) {
                        // casting is set before the local reset, so later player and timer
                        // callbacks take their casting branches.
                        casting = true;
                        castDevice = dev;
                        updateCastUI();
                        centerLoading.setVisibility(View.GONE);
                        toast("投屏成功：" + (dev == null ? "TV" : dev.deviceName) + "\n手机关闭后TV将继续播放，播放完自动下一集");
                        // pause and reset local player to free resources
                        pauseAndResetLocalForCast();
                    }
                    public void onError(Exception e) {
                        centerLoading.setVisibility(View.GONE);
                        toast("投屏失败：" + e.getMessage());
                    }
                });
    }

    /**
     * Progress is saved before the reset, because the reset clears prepared and position reads are
     * no longer guarded in. playPending is cleared so a new surface does not reload the episode
     * while casting.
     */
    private void pauseAndResetLocalForCast() {
        // save current progress first
        try {
            if (player != null && prepared) {
                saveProgress(player.getCurrentPosition(), player.getDuration());
            }
        } catch (Throwable ignored) {}
        // pause and reset so hardware decoder / streams are released
        try {
            if (player != null) {
                if (player.isPlaying()) player.pause();
                player.reset();
                dataSourceSet = false;
                prepared = false;
                playPending = false;
            }
        } catch (Throwable ignored) {}
        btnToggle.setText("▶");
    }

    private void stopCastAndResumeLocal() {
        // casting must be cleared first, because loadCurrentPlayer returns at once while it is
        // set.
        casting = false;
        updateCastUI();
        // reload current episode locally
        EpisodeInfo ep = (epIdx >= 0 && epIdx < episodes.size()) ? episodes.get(epIdx) : null;
        if (ep != null) {
            effectiveUrl = App.mediaProxy().proxyIfNeeded(ep.url);
            playUrl = ep.url;
        }
        // Example: a saved 300 s resumes at 300 s; the -1 default resumes from 0.
        resumeSec = castSavedPositionSec > 0 ? castSavedPositionSec : 0;
        castSavedPositionSec = -1;
        loadCurrentPlayer();
        toast("已切回手机本地播放");
    }

    private void updateCastUI() {
        if (casting) {
            castStatus.setVisibility(View.VISIBLE);
            castStatus.setText("投屏中 " + (castDevice == null ? "" : ("\n" + castDevice.deviceName)));
            btnCast.setTextColor(0xFF4AD37F);
        } else {
            castStatus.setVisibility(View.GONE);
            btnCast.setTextColor(0xFFFFFFFF);
        }
    }

    // ---------- Timer for progress update ----------

    private void prepareProgressTimer() {
        // Removing the earlier runnable keeps two self-reposting loops from running at once.
        if (progressUpdate != null) mHandler.removeCallbacks(progressUpdate);
        progressUpdate = new Runnable() {
            public void run() {
                if (player != null && prepared && !casting && !seeking) {
                    try {
                        int pos = player.getCurrentPosition();
                        int dur = player.getDuration();
                        updateTimeViews(pos, dur);
                        saveProgress(pos, dur);
                    } catch (Throwable ignored) {}
                }
                // Reposts itself on every run, even when skipped, so the loop lasts until
                // onDestroy removes it.
                mHandler.postDelayed(this, 1000);
            }
        };
        mHandler.postDelayed(progressUpdate, 1000);
    }

    /**
     * Each call restarts the 4 s countdown; the controls are hidden only if local playback is
     * still running then, so a paused player keeps them shown.
     */
    private void scheduleHideControls() {
        if (controlsHide != null) mHandler.removeCallbacks(controlsHide);
        controlsHide = new Runnable() {
            public void run() {
                if (!casting && player != null && player.isPlaying()) hideControls();
            }
        };
        mHandler.postDelayed(controlsHide, 4000);
    }

    private void showControls() {
        controlsVisible = true;
        topBar.setVisibility(View.VISIBLE);
        bottomControls.setVisibility(View.VISIBLE);
        scheduleHideControls();
    }

    private void hideControls() {
        controlsVisible = false;
        topBar.setVisibility(View.GONE);
        bottomControls.setVisibility(View.GONE);
    }

    private void toggleControls() {
        if (controlsVisible) hideControls(); else showControls();
    }

    /**
     * The seek bar range is set only when the duration is at least 1 s. Buffered progress is
     * scaled from percent to ms, e.g. 40% of 600000 ms gives 240000.
     */
    private void updateTimeViews(int posMs, int durMs) {
        int posSec = posMs / 1000;
        int durSec = durMs / 1000;
        if (durSec > 0) {
            seekBar.setMax(durMs);
            seekBar.setProgress(posMs);
        }
        timeCurrent.setText(UiUtils.fmtTime(posSec));
        timeDuration.setText(UiUtils.fmtTime(durSec));
        if (bufferedPct > 0 && durSec > 0) seekBar.setSecondaryProgress(bufferedPct * durMs / 100);
        boolean isPlaying = !casting && player != null && prepared && player.isPlaying();
        btnToggle.setText(isPlaying ? "❙❙" : "▶");
        // The loading spinner is hidden once playback is seen running.
        if (isPlaying) centerLoading.setVisibility(View.GONE);
    }

    /**
     * Converts to seconds and upserts a new history entry for the current episode; a duration
     * under 1 s (0 or negative) is not recorded.
     */
    private void saveProgress(int posMs, int durMs) {
        int posSec = posMs / 1000;
        int durSec = durMs / 1000;
        if (durSec <= 0) return;
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = vodId;
        e.vodName = vodName;
        e.vodPic = vodPic;
        e.epIdx = epIdx;
        e.epName = epName;
        e.currentTime = posSec;
        e.duration = durSec;
        PlayHistory.get().upsert(e);
    }

    // ---------- Player lifecycle (local playback) ----------

    private void loadCurrentPlayer() {
        // Clears the per-load flags, then creates the player once or resets the existing one.
        if (casting) return; // casting handles playback remotely
        resumedSeeked = false;
        prepared = false;
        playPending = true;
        dataSourceSet = false;
        // With no URL, the spinner is hidden and no player is created.
        if (TextUtils.isEmpty(effectiveUrl)) {
            centerLoading.setVisibility(View.GONE);
            return;
        }
        // On the first load the player is created and this instance is registered for all its
        // listeners; if creation throws, player stays null.
        if (player == null) {
            try {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnBufferingUpdateListener(this);
                player.setOnSeekCompleteListener(this);
                player.setScreenOnWhilePlaying(true);
            } catch (Throwable t) {
                return;
            }
        } else {
            try { player.reset(); dataSourceSet = false; } catch (Throwable ignored) {}
        }
        // When the surface already exists, the load starts now; otherwise playPending stays true
        // and surfaceCreated starts it.
        if (surfaceReady) {
            bindSurfaceAndStart();
            playPending = false;
        }
    }

    /**
     * Each guard keeps the source from being set while casting, without a player or surface, or a
     * second time before a reset.
     */
    private void bindSurfaceAndStart() {
        if (casting) return;
        if (player == null) return;
        if (!surfaceReady) return;
        if (dataSourceSet) return;
        try {
            player.setDisplay(holder);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", UA);
            headers.put("Accept", "*/*");
            setDataSourceCompat(player, effectiveUrl, headers);
            dataSourceSet = true;
            player.prepareAsync();
        } catch (Throwable t) {
            // A source that can't be set or prepared fails like a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Looks up the two-argument setDataSource(String, Map) by reflection to send headers; if the
     * lookup or call fails, it falls back to the one-argument form without headers. A null URL
     * throws IOException, which the callers turn into onError.
     */
    private static void setDataSourceCompat(MediaPlayer mp, String url, Map<String, String> headers) throws IOException {
        if (url == null) throw new IOException("empty url");
        boolean done = false;
        if (headers != null) {
            try {
                java.lang.reflect.Method mm = mp.getClass().getMethod("setDataSource", String.class, Map.class);
                mm.invoke(mp, url, headers);
                done = true;
            } catch (Throwable ignored) {}
        }
        if (!done) mp.setDataSource(url);
    }

    // ---------- SurfaceHolder.Callback ----------

    public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        if (player != null) {
            // Re-attaches the display to any existing player, so a prepared player shows video
            // again after the surface comes back.
            try { player.setDisplay(h); } catch (Throwable ignored) {}
        }
        if (casting) return;
        // Starts only a load that was pending and not yet begun; this path sends just the
        // User-Agent header.
        if (playPending && !dataSourceSet) {
            playPending = false;
            if (player != null && !prepared) {
                try {
                    player.setDisplay(h);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", UA);
                    setDataSourceCompat(player, effectiveUrl, headers);
                    dataSourceSet = true;
                    player.prepareAsync();
                } catch (Throwable ignored) { onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        // no-op
    }

    /**
     * The player keeps its prepared state; playback is only paused and detached from the surface
     * being torn down.
     */
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        if (player != null) {
            try { if (player.isPlaying()) player.pause(); } catch (Throwable ignored) {}
            try { player.setDisplay(null); } catch (Throwable ignored) {}
        }
    }

    // ---------- MediaPlayer callbacks ----------

    public void onPrepared(MediaPlayer mp) {
        // The spinner is hidden as soon as preparation ends, before playback has begun.
        prepared = true;
        centerLoading.setVisibility(View.GONE);
        // Seeks once per load, e.g. resumeSec 120 seeks to 120000 ms.
        if (!resumedSeeked && resumeSec > 0) {
            try {
                mp.seekTo(resumeSec * 1000);
                resumedSeeked = true;
            } catch (Throwable ignored) {}
        }
        // Start is called right after issuing the seek. onSeekComplete also starts playback if it
        // is not running. While paused, onResume starts it instead.
        try { if (!paused) mp.start(); } catch (Throwable ignored) {}
        try { updateTimeViews(mp.getCurrentPosition(), mp.getDuration()); } catch (Throwable ignored) {}
    }

    public void onSeekComplete(MediaPlayer mp) {
        try {
            // Starts playback after any completed seek unless casting or between onPause and
            // onResume.
            if (!casting && !paused && !mp.isPlaying()) mp.start();
        } catch (Throwable ignored) {}
    }

    public void onCompletion(MediaPlayer mp) {
        // Records the episode as fully watched, with the time equal to the duration; the duration
        // is at least 1 s, so a 0 duration still saves 1/1.
        int totalSec = Math.max((player != null ? player.getDuration() : 0) / 1000, 1);
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = vodId;
        e.vodName = vodName;
        e.vodPic = vodPic;
        e.epIdx = epIdx;
        e.epName = epName;
        e.currentTime = totalSec;
        e.duration = totalSec;
        PlayHistory.get().upsert(e);
        // While casting, only epIdx moves forward, and stopCastAndResumeLocal reads it later.
        if (casting) {
            // if casting, the TV handles auto-next; only track the index here
            if (epIdx < episodes.size() - 1) {
                epIdx += 1;
            } else {
                btnToggle.setText("▶");
            }
            return;
        }
        // Local playback moves on to the next episode by itself; on the last one it just shows the
        // play icon.
        if (epIdx < episodes.size() - 1) {
            switchEp(epIdx + 1);
        } else {
            btnToggle.setText("▶");
        }
    }

    /**
     * Also called directly when setting a source fails. Returning true tells MediaPlayer the error
     * is handled, so it does not go on to call onCompletion.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (casting) return true; // remote playback errors handled on TV
        centerLoading.setVisibility(View.GONE);
        try {
            new AlertDialog.Builder(this)
                    .setTitle("播放失败")
                    .setMessage("视频源无法加载，是否返回？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { finish(); } })
                    .setNegativeButton("取消", null)
                    .setCancelable(true)
                    .show();
        } catch (Throwable ignored) {}
        return true;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) { bufferedPct = percent; }

    // ---------- Controls ----------

    private void togglePlay() {
        // While casting, play/pause only offers to switch back to local playback.
        if (casting) {
            // offer switching back to local playback
            new AlertDialog.Builder(this)
                    .setTitle("投屏中")
                    .setMessage("播放控制已在TV端。是否取消投屏，切回手机本地播放？")
                    .setPositiveButton("切回本地", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopCastAndResumeLocal();
                        }
                    })
                    .setNegativeButton("保持投屏", null)
                    .show();
            return;
        }
        // Taps before preparation are ignored.
        if (player == null || !prepared) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                btnToggle.setText("▶");
                // Pausing shows the controls again, and their hide timer then leaves them up
                // because nothing is playing.
                showControls();
            } else {
                player.start();
                btnToggle.setText("❙❙");
                scheduleHideControls();
            }
        } catch (Throwable ignored) {}
    }

    private void switchEp(int idx) {
        // Out-of-range indexes do nothing, so the prev/next buttons are harmless at the ends.
        if (idx < 0 || idx >= episodes.size()) return;
        // Saves the old episode before epIdx changes, because saveProgress records the current
        // epIdx.
        try { if (player != null && prepared && !casting) saveProgress(player.getCurrentPosition(), player.getDuration()); } catch (Throwable ignored) {}
        EpisodeInfo ep = episodes.get(idx);
        epIdx = idx;
        epName = ep.name;
        effectiveUrl = App.mediaProxy().proxyIfNeeded(ep.url);
        playUrl = ep.url;
        titleBar.setText((TextUtils.isEmpty(vodName) ? "" : vodName)
                + (TextUtils.isEmpty(epName) ? "" : "  " + epName));
        btnPrevEp.setEnabled(epIdx > 0);
        btnNextEp.setEnabled(epIdx < episodes.size() - 1);
        PlayHistory.Entry he = PlayHistory.get().find(vodId);
        // Resumes only if the history entry for this show is on the new episode and allows
        // resuming; otherwise playback starts at 0.
        resumeSec = (he != null && he.epIdx == epIdx && he.shouldResume()) ? he.currentTime : 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        bufferedPct = 0;
        prepared = false;
        resumedSeeked = false;
        dataSourceSet = false;
        // The reset matches the cleared prepared and dataSourceSet flags above.
        try { if (player != null) player.reset(); } catch (Throwable ignored) {}
        // if casting, re-cast this episode
        if (casting && castDevice != null) {
            centerLoading.setVisibility(View.VISIBLE);
            CastManager.castDevice(castDevice, vodId, vodName, vodPic, epIdx, epName,
                    playUrl, episodes, new CastManager.Callback2<Boolean>() {
                public void onSuccess(Boolean ok) {
                    centerLoading.setVisibility(View.GONE);
                    toast("已切集投屏");
                }
                public void onError(Exception e) {
                    centerLoading.setVisibility(View.GONE);
                    toast("投屏切集失败：" + e.getMessage());
                }
            });
            return;
        }
        centerLoading.setVisibility(View.VISIBLE);
        // Opened without a play URL, so no player exists yet: create it for this episode.
        if (player == null) { loadCurrentPlayer(); return; }
        // With a surface, the new source is set and prepared at once; without one, playPending
        // lets surfaceCreated do it.
        if (surfaceReady) {
            try {
                player.setDisplay(holder);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", UA);
                setDataSourceCompat(player, effectiveUrl, headers);
                dataSourceSet = true;
                player.prepareAsync();
            } catch (Throwable ignored) { onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0); }
        } else {
            playPending = true;
        }
    }

    // ---------- Lifecycle ----------

    protected void onPause() {
        // paused is set first so a prepare or seek that ends in the background does not start
        // playback.
        super.onPause();
        paused = true;
        // A running cast is left alone when the activity leaves the foreground.
        if (casting) return; // keep casting regardless
        try {
            if (player != null && prepared) saveProgress(player.getCurrentPosition(), player.getDuration());
        } catch (Throwable ignored) {}
        try { if (player != null && player.isPlaying()) player.pause(); } catch (Throwable ignored) {}
    }

    protected void onResume() {
        super.onResume();
        paused = false;
        if (casting) return;
        // If preparation is still running, onPrepared starts playback instead, since paused is now
        // false.
        try { if (player != null && prepared) player.start(); } catch (Throwable ignored) {}
    }

    /**
     * Saves progress before the player is released, because positions can't be read afterwards.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (!casting) {
            try { if (player != null && prepared) saveProgress(player.getCurrentPosition(), player.getDuration()); } catch (Throwable ignored) {}
        }
        // Both runnables are removed so nothing posted runs against the released player.
        if (progressUpdate != null) mHandler.removeCallbacks(progressUpdate);
        if (controlsHide != null) mHandler.removeCallbacks(controlsHide);
        try { if (player != null) player.stop(); } catch (Throwable ignored) {}
        try { if (player != null) player.release(); } catch (Throwable ignored) {}
        // player is set to null so the callbacks' null checks skip it from here on.
        player = null;
        try { if (holder != null) holder.removeCallback(this); } catch (Throwable ignored) {}
    }

    /**
     * Shows a long toast; any exception from making or showing it is swallowed.
     */
    private void toast(String msg) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
    }
}
