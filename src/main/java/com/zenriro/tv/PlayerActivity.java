/*
 * Runs full-screen video playback for live channels, films and series episodes, building every
 * view in code around a media3 ExoPlayer. Channel and episode lists arrive through the static
 * pending lists, which callers set before launch and onCreate copies once. onCreate builds the
 * overlay, panels and focus chains; onStart creates the player and starts a one-second loop that
 * updates progress, watches for stalls and saves resume positions; onStop releases everything.
 * Playback errors pass through an ordered chain of fallbacks: live-window catch-up, decoder
 * downgrade, replay container swap, user-agent rotation, then timed reconnects. A network callback
 * pauses and resumes playback, and a background thread can capture the current stream to a .ts
 * file.
 */
package com.zenriro.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PlayerActivity extends Activity {

    /**
     * Intent extra keys read once in onCreate; each missing extra falls back to null, false or 0.
     */
    static final String EXTRA_NAME = "channel_name";

    static final String EXTRA_IMAGE = "channel_image";

    static final String EXTRA_NUMBER = "channel_number";

    static final String EXTRA_URL = "stream_url";

    static final String EXTRA_RESUME_KEY = "resume_key";

    static final String EXTRA_RESUMABLE = "resumable";

    static final String EXTRA_FORCE_RESTART = "force_restart";

    static final String EXTRA_AUTO_RESUME = "auto_resume";

    static final String EXTRA_CONTENT_TYPE = "content_type";

    static final String EXTRA_PARENT_SERIES_KEY = "parent_series_key";

    static final String EXTRA_LIVE_NAMES = "live_names";

    static final String EXTRA_LIVE_URLS = "live_urls";

    static final String EXTRA_LIVE_IMAGES = "live_images";

    /**
     * Zero-based position in the live list; when absent, onCreate derives it from EXTRA_NUMBER
     * minus one.
     */
    static final String EXTRA_LIVE_INDEX = "live_index";
    /**
     * Upper bound for scheduleStreamRecovery; once reached it shows a final error instead of
     * scheduling another reopen, and the counter only drops back to zero after 30 s of steady
     * playback or a reset.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 5;
    /**
     * How long the player may stay buffering with its position moving no more than 750 ms before
     * monitorPlaybackHealth schedules a reconnect.
     */
    private static final long STALL_TIMEOUT_MS = 30_000L;
    /**
     * HTTP User-Agent values tried in order; userAgentIndex picks one when the player is built and
     * advances after an HTTP status or content-type error.
     */
    private static final String[] PLAYBACK_USER_AGENTS = new String[]{
            "ZenriRo-Player/2.4.1 Android",
            "VLC/3.0.21 LibVLC/3.0.21",
            "IPTVSmartersPlayer",
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36"
    };

    /**
     * Handed over by setLiveChannels and setEpisodes and read once by onCreate under the class
     * lock; the activity keeps references to these same list objects rather than copies.
     */
    private static ArrayList<String> pendingLiveNames = new ArrayList<>();

    private static ArrayList<String> pendingLiveUrls = new ArrayList<>();

    private static ArrayList<String> pendingLiveImages = new ArrayList<>();

    private static ArrayList<String> pendingEpisodeNames = new ArrayList<>();

    private static ArrayList<String> pendingEpisodeUrls = new ArrayList<>();

    private static ArrayList<String> pendingEpisodeImages = new ArrayList<>();

    /**
     * Selected episode index, -1 when none; onCreate drops all episode lists when this is out of
     * range.
     */
    private static int pendingEpisodeIndex = -1;

    /**
     * Publishes the live channel lists for the next activity start; null arguments become empty
     * lists so onCreate never sees null. The three lists are expected to be index-aligned, though
     * readers clamp to the shortest of names and URLs.
     */
    static synchronized void setLiveChannels(
            ArrayList<String> names,
            ArrayList<String> urls,
            ArrayList<String> images) {
        pendingLiveNames = names == null ? new ArrayList<>() : names;
        pendingLiveUrls = urls == null ? new ArrayList<>() : urls;
        pendingLiveImages = images == null ? new ArrayList<>() : images;
    }

    /**
     * Publishes the episode lists and the selected episode; the index is checked against the URL
     * list only in onCreate, so any value is accepted here.
     */
    static synchronized void setEpisodes(
            ArrayList<String> names,
            ArrayList<String> urls,
            ArrayList<String> images,
            int selectedIndex) {
        pendingEpisodeNames = names == null ? new ArrayList<>() : names;
        pendingEpisodeUrls = urls == null ? new ArrayList<>() : urls;
        pendingEpisodeImages = images == null ? new ArrayList<>() : images;
        pendingEpisodeIndex = selectedIndex;
    }

    /**
     * Preferences file holding the favorites string set; each entry is a favoriteKey hash of a
     * channel name and URL.
     */
    private static final String APP_PREFS = "stream_salon";
    private static final String KEY_FAVORITES = "favorites";

    /**
     * Main-thread handler that owns every delayed task here (overlay and panel timers, progress
     * loop, recovery, rebuilds); onStop clears them all at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private PlayerView playerView;
    private TextView recordingIndicator;
    private Button recordButton;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private LinearLayout infoOverlay;
    private LinearLayout infoSidePanel;
    private LinearLayout homeLiveQuickRail;
    private ScrollView channelPanel;
    private ScrollView episodePanel;
    private ImageView channelLogo;
    private TextView channelNameView;
    private Button favoriteButton;
    private Button playPauseButton;
    private Button backButton;
    private Button channelsButton;
    private Button previousButton;
    private Button nextButton;
    private Button rewindButton;
    private Button forwardButton;
    private Button audioButton;
    private Button subtitleButton;
    private Button settingsButton;
    private Button episodesButton;
    private Button infoButton;
    private Button transientReturnButton;
    private LinearLayout transientPanel;
    private TextView message;
    private SeekBar progress;
    private TextView timeView;
    private TextView vodElapsedView;
    private TextView vodRemainingView;
    /**
     * Identity of what is playing now; switchToEpisode, switchToLiveChannel and the replay
     * fallback overwrite these, and positionKey derives its storage key from resumeKey or
     * streamUrl.
     */
    private String currentName;
    private String currentImageUrl;
    private String streamUrl;
    private String resumeKey;
    private String contentType;
    private String parentSeriesKey;
    private boolean resumable;
    /**
     * Episode lists start empty and are replaced by the pending lists in onCreate.
     */
    private ArrayList<String> episodeNames = new ArrayList<>();
    private ArrayList<String> episodeUrls = new ArrayList<>();
    private ArrayList<String> episodeImages = new ArrayList<>();
    /**
     * A non-empty liveUrls is the test used throughout the class for live mode; onCreate empties
     * it for any content type other than LIVE.
     */
    private ArrayList<String> liveNames;
    private ArrayList<String> liveUrls;
    private ArrayList<String> liveImages;
    /**
     * Zero-based index into liveUrls; panel tags and the "%03d" labels show it plus one.
     */
    private int currentLiveIndex;
    private int currentEpisodeIndex;
    /**
     * Volatile because the recording thread polls it in its copy loop while the main thread clears
     * it.
     */
    private volatile boolean recording;
    private boolean forceRestart;
    private boolean autoResume;
    /**
     * Ensures the resume decision runs once per player instance; initializePlayer clears it.
     */
    private boolean resumePromptShown;
    /**
     * One-shot fallback flags, cleared by resetRecoveryState so each new channel or start gets one
     * try of each.
     */
    private boolean decoderFallbackAttempted;
    private boolean replayContainerFallbackAttempted;
    /**
     * True during the 350 ms gap between releasing and rebuilding the player, so a second rebuild
     * request in that gap is ignored.
     */
    private boolean rebuildingPlayer;
    /**
     * Index into PLAYBACK_USER_AGENTS; initializePlayer clamps it to the last entry.
     */
    private int userAgentIndex;
    private int recoveryAttempts;
    /**
     * Non-null only while a reconnect is queued on the handler, which keeps scheduleStreamRecovery
     * from stacking reconnects.
     */
    private Runnable pendingRecovery;
    /**
     * waitingForNetwork marks a paused wait for connectivity; networkAvailable mirrors the last
     * known network state and starts true.
     */
    private boolean waitingForNetwork;
    private boolean networkAvailable = true;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Stall tracking for monitorPlaybackHealth: last position seen while buffering and the
     * elapsedRealtime when it stopped moving, 0 meaning no stall is being timed.
     */
    private long lastObservedPosition = C.TIME_UNSET;
    private long stalledSinceMs;
    /**
     * Resume position loaded in initializePlayer; values under 10 000 ms count as no resume.
     */
    private long savedPosition;
    /**
     * elapsedRealtime of the last write, used to throttle savePlaybackPosition to one write per 5
     * s unless forced.
     */
    private long lastPositionSave;
    private Thread recordingThread;
    private RecordingManager recordingManager;
    private long recordingStartedAt;
    private OutputStream recordingStream;
    /**
     * Volatile so the recording thread can compare it with its own target file and stop once a
     * newer recording has replaced it.
     */
    private volatile File recordingFile;
    /**
     * Set when the user confirms the exit dialog so the BACK handling in dispatchKeyEvent stops
     * asking again.
     */
    private boolean exitConfirmed;
    /**
     * True between onStop and the next onStart; posted tasks check it so nothing restarts the
     * player after the activity stops.
     */
    private boolean stopped;

    /**
     * Posted 7 s after the episode panel opens and pushed back by each key press in
     * dispatchKeyEvent; returns focus to the episodes button when it closes the panel.
     */
    private final Runnable hideEpisodePanel = () -> {
        if (episodePanel != null && episodePanel.getVisibility() == View.VISIBLE) {
            episodePanel.setVisibility(View.GONE);
            showOverlay();
            if (episodesButton != null) {
                episodesButton.requestFocus();
            }
        }
    };

    /**
     * One-second loop started by onStart; it stops rescheduling itself once stopped is set, and
     * onStop also removes any pending run.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            monitorPlaybackHealth();
            savePlaybackPosition(false);
            // Checked after the work so a run that races with onStop does not queue another tick.
            if (!stopped) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Runs 30 s after playback starts or becomes ready; the attempt counter is reset only if the
     * player is still playing and ready at that moment, so a stream that keeps failing keeps its
     * count.
     */
    private final Runnable stablePlaybackReset = () -> {
        if (!stopped && player != null && player.isPlaying()
                && player.getPlaybackState() == Player.STATE_READY) {
            recoveryAttempts = 0;
        }
    };

    /**
     * Hides the overlay only while playing, so a paused or failed player keeps its controls
     * visible; focus moves to the video view so no hidden button keeps it.
     */
    private final Runnable hideOverlay = () -> {
        if (player != null && player.isPlaying()) {
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.requestFocus();
            infoOverlay.setVisibility(View.GONE);
            if (homeLiveQuickRail != null) {
                homeLiveQuickRail.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Closes the channel drawer after its 7 s timeout and gives focus back to the channels button.
     */
    private final Runnable hideChannelPanel = () -> {
        if (channelPanel != null && channelPanel.getVisibility() == View.VISIBLE) {
            channelPanel.setVisibility(View.GONE);
            showOverlay();
            channelsButton.requestFocus();
        }
    };

    /**
     * Timed close of the info panel; false means focus is not moved back to the info button.
     */
    private final Runnable hideInfoSidePanel = () -> closeInfoSidePanel(false);

    /**
     * Timed close of the audio, subtitle or settings menu.
     */
    private final Runnable hideTransientPanel = () -> {
        if (transientPanel != null && transientPanel.getVisibility() == View.VISIBLE) {
            transientPanel.setVisibility(View.GONE);
            showOverlay();
            // Focus is restored only while the activity is alive and the return button is still
            // attached, since this runs from a delayed post.
            if (!isFinishing() && !isDestroyed()
                    && transientReturnButton != null
                    && transientReturnButton.isAttachedToWindow()) {
                transientReturnButton.requestFocus();
            }
        }
    };

    /**
     * Reads the extras and pending lists, normalizes them for the content type, then builds the
     * whole layout in code with variants for phone or TV size, the Home edition and live versus
     * on-demand content. The player itself is created later, in onStart.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Essai terminé sans accès Premium : retour à l'accueil.
        if (TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this)) {
            // Clears the activity stack above the main screen and reuses it, then finishes and
            // returns before any view exists.
            Intent home = new Intent(this, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            finish();
            return;
        }
        // Keeps the screen on for the activity window; the video view sets the same flag below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Locks the screen to landscape, letting the sensor choose which way round.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        recordingManager = new RecordingManager(this);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // A missing string extra reads as null and a missing number as 0, so channelNumber 0 later
        // means no channel number prefix.
        currentName = getIntent().getStringExtra(EXTRA_NAME);
        currentImageUrl = getIntent().getStringExtra(EXTRA_IMAGE);
        int channelNumber = getIntent().getIntExtra(EXTRA_NUMBER, 0);
        streamUrl = getIntent().getStringExtra(EXTRA_URL);
        resumeKey = getIntent().getStringExtra(EXTRA_RESUME_KEY);
        resumable = getIntent().getBooleanExtra(EXTRA_RESUMABLE, false);
        forceRestart = getIntent().getBooleanExtra(EXTRA_FORCE_RESTART, false);
        autoResume = getIntent().getBooleanExtra(EXTRA_AUTO_RESUME, false);
        contentType = getIntent().getStringExtra(EXTRA_CONTENT_TYPE);
        parentSeriesKey = getIntent().getStringExtra(EXTRA_PARENT_SERIES_KEY);

        // Les listes de chaînes et d'épisodes sont publiées par
        // setLiveChannels/setEpisodes avant le lancement.
        synchronized (PlayerActivity.class) {
            // Same lock as the static synchronized setters, which are static methods locking on
            // PlayerActivity.class, so all six lists and the index are read as one consistent set.
            liveNames = pendingLiveNames;
            liveUrls = pendingLiveUrls;
            liveImages = pendingLiveImages;
            episodeNames = pendingEpisodeNames;
            episodeUrls = pendingEpisodeUrls;
            episodeImages = pendingEpisodeImages;
            currentEpisodeIndex = pendingEpisodeIndex;
        }

        // Uses EXTRA_LIVE_INDEX when present, otherwise channelNumber minus one clamped at 0:
        // channel 12 gives 11, and an absent number gives 0.
        currentLiveIndex = getIntent().getIntExtra(
                EXTRA_LIVE_INDEX,
                Math.max(0, channelNumber - 1));

        // The setters never store null, but these guards keep every later isEmpty and size call
        // from failing.
        if (liveNames == null) liveNames = new ArrayList<>();
        if (liveUrls == null) liveUrls = new ArrayList<>();
        if (liveImages == null) liveImages = new ArrayList<>();
        if (episodeNames == null) episodeNames = new ArrayList<>();
        if (episodeUrls == null) episodeUrls = new ArrayList<>();
        if (episodeImages == null) episodeImages = new ArrayList<>();

        // Only an exact, case-sensitive "LIVE" keeps the channel lists, so liveUrls being
        // non-empty afterwards means live mode.
        if (!"LIVE".equals(contentType)) {
            liveUrls = new ArrayList<>();
            liveNames = new ArrayList<>();
            liveImages = new ArrayList<>();
        }

        // Keeps episodes only for SERIES with an index inside the URL list; for example index 3
        // with three URLs clears all lists and sets the index to -1.
        if (!"SERIES".equals(contentType)
                || currentEpisodeIndex < 0
                || currentEpisodeIndex >= episodeUrls.size()) {
            episodeUrls = new ArrayList<>();
            episodeNames = new ArrayList<>();
            episodeImages = new ArrayList<>();
            currentEpisodeIndex = -1;
        }

        // Compact is true only for non-TV devices whose smallest width is under 600 dp; it selects
        // the smaller sizes below.
        boolean compact = isPhone();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        playerView = new PlayerView(this);
        // The built-in controller is off; the overlay built here replaces it and showOverlay
        // drives its visibility.
        playerView.setUseController(false);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // VOD : image entière sans recadrage ; direct : zoom pour remplir l'écran.
        playerView.setResizeMode(resumable
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setKeepScreenOn(true);
        root.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Bottom-anchored info overlay holding the title, progress and command rows; its height is
        // changed later for live Home and VOD layouts.
        infoOverlay = new LinearLayout(this);
        infoOverlay.setOrientation(LinearLayout.VERTICAL);
        infoOverlay.setPadding(
                dp(compact ? 12 : 32),
                dp(compact ? 6 : 13),
                dp(compact ? 12 : 32),
                dp(compact ? 8 : 15));
        // Top-to-bottom gradient that darkens toward the bottom, with separate colors for the Home
        // edition.
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                isHomeEdition()
                        ? new int[]{0x05030a10, 0xd10a1721, 0xfa050a0f}
                        : new int[]{0x11000000, 0xb9000000, 0xee000000});
        infoOverlay.setBackground(panel);
        FrameLayout.LayoutParams overlayLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(compact ? 168 : 250),
                Gravity.BOTTOM);
        root.addView(infoOverlay, overlayLayout);

        // Recording badge, hidden until startRecording shows it and resetRecordingUi hides it
        // again.
        recordingIndicator = text("● REC", compact ? 10 : 13, true);
        recordingIndicator.setTextColor(0xffff4d67);
        recordingIndicator.setVisibility(View.GONE);
        recordingIndicator.setPadding(dp(10), dp(4), dp(10), dp(4));
        GradientDrawable recBadge = new GradientDrawable();
        recBadge.setColor(0x33ff4d67);
        recBadge.setCornerRadius(dp(20));
        recordingIndicator.setBackground(recBadge);

        // The number prefix appears only for channelNumber above 0, for example "7.  Name"; a null
        // name shows as an empty string.
        channelNameView = text((channelNumber > 0 ? channelNumber + ".  " : "")
                + (currentName == null ? "" : currentName), compact ? 14 : 22, true);
        if (compact) {
            channelNameView.setSingleLine(true);
            channelNameView.setEllipsize(TextUtils.TruncateAt.END);
        }
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(channelNameView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams recLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        recLayout.setMargins(dp(compact ? 8 : 14), 0, 0, 0);
        titleRow.addView(recordingIndicator, recLayout);
        // On larger screens the title row sits alone at the top of the overlay; in compact mode it
        // is placed inside infoTexts instead, further down.
        if (!compact) {
            infoOverlay.addView(titleRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(38)));
        }

        // Decided once from the filtered list, so it is true only for LIVE content with a
        // non-empty channel list.
        boolean liveContent = !liveUrls.isEmpty();

        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        previousButton = transportButton("|◀");
        // Seek step in seconds from app settings, default 10; initializePlayer reads the same key
        // to set the player's seek-back and seek-forward increments.
        int seekSeconds = getSharedPreferences("app_settings", MODE_PRIVATE)
                .getInt("seek_seconds", 10);
        rewindButton = transportButton("↶ " + seekSeconds);
        playPauseButton = transportButton("▶");
        playPauseButton.setBackground(primaryTransportBackground());
        playPauseButton.setTextSize(compact ? 19 : 24);
        forwardButton = transportButton(seekSeconds + " ↷");
        nextButton = transportButton("▶|");
        LinearLayout infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoOverlay.addView(infoRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));

        channelLogo = new ImageView(this);
        channelLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        channelLogo.setPadding(dp(4), dp(4), dp(4), dp(4));
        GradientDrawable logoBack = new GradientDrawable();
        logoBack.setColor(Color.WHITE);
        logoBack.setCornerRadius(dp(3));
        channelLogo.setBackground(logoBack);
        infoRow.addView(channelLogo, new LinearLayout.LayoutParams(
                dp(compact ? 48 : 62),
                dp(compact ? 48 : 62)));
        loadLogo(channelLogo, currentImageUrl);

        LinearLayout infoTexts = new LinearLayout(this);
        infoTexts.setOrientation(LinearLayout.VERTICAL);
        if (compact) {
            infoTexts.setGravity(Gravity.BOTTOM);
        }
        LinearLayout.LayoutParams infoTextLayout = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        infoTextLayout.setMargins(dp(compact ? 10 : 18), 0, 0, 0);
        infoRow.addView(infoTexts, infoTextLayout);

        if (compact) {
            infoTexts.addView(titleRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(24)));
        }

        // The seek bar works in thousandths of the duration (0 to 1000); it stays disabled and
        // unfocusable for live and is enabled for VOD further down.
        progress = new SeekBar(this);
        progress.setMax(1000);
        progress.setFocusable(false);
        progress.setEnabled(false);
        int progressColor = isHomeEdition() ? 0xfff4b860 : 0xff2fe8c9;
        progress.setProgressTintList(ColorStateList.valueOf(progressColor));
        progress.setThumbTintList(ColorStateList.valueOf(progressColor));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x33ffffff));
        infoTexts.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(compact ? 20 : 36)));
        timeView = text("", compact ? 11 : 13, true);
        timeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        infoTexts.addView(timeView, compact
                ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(24))
                : new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        channelNameView.setGravity(Gravity.CENTER_VERTICAL);

        // Every command button is created whatever the mode, so later code can reference them
        // freely; the layout branches below decide which ones are added to the screen.
        backButton = commandButton("↩", "Retour");
        channelsButton = commandButton("☷", "Chaînes");
        favoriteButton = commandButton("☆", "Favori");
        infoButton = commandButton("ⓘ", "Infos");
        audioButton = commandButton("A", "Audio");
        if (compact) {
            audioButton.setText("Audio");
        }
        audioButton.setOnClickListener(v -> showAudioMenu());
        subtitleButton = commandButton("CC", compact ? "Sous-t." : "Sous-titres");
        subtitleButton.setOnClickListener(v -> showSubtitleMenu());
        settingsButton = commandButton("⚙",
                compact ? "Réglages" : "Paramètres");
        settingsButton.setOnClickListener(v -> showSettingsMenu());

        recordButton = commandButton("⏺",
                compact ? "Enreg." : "Enregistrer");
        recordButton.setOnClickListener(v -> toggleRecording());
        episodesButton = commandButton("▤", "Épisodes");
        episodesButton.setOnClickListener(v -> toggleEpisodePanel());
        backButton.setOnClickListener(v -> finish());
        channelsButton.setOnClickListener(v -> toggleChannelPanel());
        favoriteButton.setOnClickListener(v -> toggleCurrentFavorite());
        // Reads the favorites set now so the button shows the right star before anything is
        // played.
        updateFavoriteButton();
        infoButton.setOnClickListener(v -> showChannelInfoPanel());

        // Three layouts: Home edition VOD, Home edition live, and the standard bar used by every
        // other combination.
        if (isHomeEdition() && !liveContent) {
            // Édition Home, VOD : barre de commandes dédiée.
            buildHomeVodControls(controls, compact);
            infoOverlay.addView(controls, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(compact ? 52 : 64)));
        } else if (isHomeEdition()) {
            buildHomeLiveControls(controls, compact);
            infoOverlay.addView(controls, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(compact ? 56 : 68)));
            // Home live uses a shorter overlay because its utility buttons sit in a separate side
            // rail rather than in the bar.
            FrameLayout.LayoutParams mobileOverlay =
                    (FrameLayout.LayoutParams) infoOverlay.getLayoutParams();
            mobileOverlay.height = dp(compact ? 164 : 218);
            infoOverlay.setLayoutParams(mobileOverlay);
        } else {
            // Standard order for the bar; every button shares the width by weight, with play/pause
            // weighted as primary.
            controls.addView(backButton, commandParams(false));
            controls.addView(channelsButton, commandParams(false));
            controls.addView(favoriteButton, commandParams(false));
            controls.addView(previousButton, commandParams(false));
            controls.addView(rewindButton, commandParams(false));
            controls.addView(playPauseButton, commandParams(true));
            controls.addView(forwardButton, commandParams(false));
            controls.addView(nextButton, commandParams(false));
            controls.addView(infoButton, commandParams(false));
            controls.addView(recordButton, commandParams(false));
            controls.addView(episodesButton, commandParams(false));
            controls.addView(audioButton, commandParams(false));
            if (!compact) {
                controls.addView(subtitleButton, commandParams(false));
            }
            controls.addView(settingsButton, commandParams(false));
            infoOverlay.addView(controls, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(compact ? 58 : 76)));
        }
        // Hidden by default; only SERIES with a non-empty episode list shows it, in the VOD block
        // below.
        episodesButton.setVisibility(View.GONE);

        // VOD-only adjustments: hides the live-only buttons, relabels the title as film or
        // episode, resizes and restyles the overlay and adds elapsed and duration labels under the
        // seek bar.
        if (!liveContent) {
            channelsButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            channelNameView.setText(("SERIES".equals(contentType)
                    ? "ÉPISODE  •  "
                    : "FILM  •  ")
                    + (currentName == null ? "" : currentName));
            FrameLayout.LayoutParams compactLayout =
                    (FrameLayout.LayoutParams) infoOverlay.getLayoutParams();
            compactLayout.height = dp(compact ? 180 : 240);
            infoOverlay.setLayoutParams(compactLayout);
            GradientDrawable vodPanel = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    isHomeEdition()
                            ? new int[]{0x00000000, 0xb10a1721, 0xfa050a0f}
                            : new int[]{0x00000000, 0x99000000, 0xf2000000});
            infoOverlay.setBackground(vodPanel);
            infoButton.setBackground(vodChipBackground());
            audioButton.setBackground(vodChipBackground());
            subtitleButton.setBackground(vodChipBackground());
            settingsButton.setBackground(vodChipBackground());
            // The episodes button appears only for series with a non-empty list; the focus chains
            // below check this visibility.
            if ("SERIES".equals(contentType) && !episodeUrls.isEmpty()) {
                episodesButton.setBackground(vodChipBackground());
                episodesButton.setVisibility(View.VISIBLE);
            }

            if (isHomeEdition()) {
                channelLogo.setPadding(dp(2), dp(2), dp(2), dp(2));
                channelNameView.setTextColor(0xfff6f0e8);
                rewindButton.setBackground(homeVodControlBackground(false, false));
                playPauseButton.setBackground(homeVodControlBackground(true, false));
                forwardButton.setBackground(homeVodControlBackground(false, false));
                backButton.setBackground(homeVodControlBackground(false, true));
                infoButton.setBackground(homeVodControlBackground(false, true));
                episodesButton.setBackground(homeVodControlBackground(false, true));
                audioButton.setBackground(homeVodControlBackground(false, true));
                subtitleButton.setBackground(homeVodControlBackground(false, true));
                settingsButton.setBackground(homeVodControlBackground(false, true));
            }

            // VOD makes the seek bar usable; timeView is hidden and replaced by the two time
            // labels built next.
            progress.setEnabled(true);
            progress.setFocusable(true);
            timeView.setVisibility(View.GONE);
            vodElapsedView = text("0:00", 13, true);
            vodElapsedView.setTextColor(Color.WHITE);
            vodRemainingView = text("0:00", 13, true);
            vodRemainingView.setTextColor(0xffaab2c4);
            LinearLayout vodTimesRow = new LinearLayout(this);
            vodTimesRow.setOrientation(LinearLayout.HORIZONTAL);
            vodTimesRow.addView(vodElapsedView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            vodTimesRow.addView(new View(this), new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            vodTimesRow.addView(vodRemainingView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams vodTimesLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            vodTimesLayout.setMargins(0, dp(4), 0, 0);
            infoTexts.addView(vodTimesRow, vodTimesLayout);
            // Only user drags seek: position / 1000 scaled by the duration, so for a 3 600 000 ms
            // film, 250 seeks to 900 000 ms. Drags are ignored while the duration is unknown.
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Programmatic setProgress calls from updateProgress arrive here with fromUser
                    // false and must not seek, or every tick would jump the playback.
                    if (!fromUser || player == null) {
                        return;
                    }
                    long duration = player.getDuration();
                    if (duration > 0 && duration != C.TIME_UNSET) {
                        player.seekTo(duration * position / 1000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Restarts the 5 s overlay timer once the drag ends.
                    showOverlay();
                }
            });
        }

        // Compact screens get symbols only; larger ones add a second caption line.
        previousButton.setText(compact ? "◀" : "◀\nChaîne");
        nextButton.setText(compact ? "▶" : "▶\nChaîne");
        rewindButton.setText(compact ? "↶ 10" : "↶ 10\nSecondes");
        forwardButton.setText(compact ? "10 ↷" : "10 ↷\nSecondes");
        rewindButton.setVisibility(liveContent ? View.GONE : View.VISIBLE);
        forwardButton.setVisibility(liveContent ? View.GONE : View.VISIBLE);

        // Home edition relabels the buttons; in VOD mode previous and next carry the "−10 s" and
        // "+10 s" text but keep their own click handlers.
        if (isHomeEdition()) {
            previousButton.setText(liveContent ? "◀" : "\u221210 s");
            nextButton.setText(liveContent ? "▶" : "+10 s");
            rewindButton.setText(liveContent ? "\u221210 s" : "\u221210");
            forwardButton.setText(liveContent ? "+10 s" : "+10");
        }

        // Live: previous channel with wrap-around. VOD: restart from 0 when the item is seekable.
        previousButton.setOnClickListener(v -> {
            if (!liveUrls.isEmpty()) {
                switchLiveChannel(-1);
            } else if (player != null && player.isCurrentMediaItemSeekable()) {
                player.seekTo(0);
            }
        });
        rewindButton.setOnClickListener(v -> {
            if (player != null && player.isCurrentMediaItemSeekable()) {
                player.seekBack();
            }
        });
        playPauseButton.setOnClickListener(v -> togglePlayback());
        forwardButton.setOnClickListener(v -> {
            if (player != null && player.isCurrentMediaItemSeekable()) {
                player.seekForward();
            }
        });
        // Live: next channel. VOD: jump to one second before the end, for example 5000 ms seeks to
        // 4000 ms; a duration under 1000 ms clamps to 0.
        nextButton.setOnClickListener(v -> {
            if (!liveUrls.isEmpty()) {
                switchLiveChannel(1);
            } else if (player != null && player.isCurrentMediaItemSeekable()) {
                long duration = player.getDuration();
                if (duration > 0 && duration != C.TIME_UNSET) {
                    player.seekTo(Math.max(0, duration - 1000));
                }
            }
        });
        // Explicit ids so focus links can name each button; linkHorizontalFocus further down may
        // overwrite some of these neighbours.
        int previousId = View.generateViewId();
        int rewindId = View.generateViewId();
        int playPauseId = View.generateViewId();
        int forwardId = View.generateViewId();
        int nextId = View.generateViewId();
        int audioId = View.generateViewId();
        int subtitleId = View.generateViewId();
        previousButton.setId(previousId);
        rewindButton.setId(rewindId);
        playPauseButton.setId(playPauseId);
        forwardButton.setId(forwardId);
        nextButton.setId(nextId);
        audioButton.setId(audioId);
        subtitleButton.setId(subtitleId);
        previousButton.setNextFocusRightId(rewindId);
        rewindButton.setNextFocusLeftId(previousId);
        rewindButton.setNextFocusRightId(playPauseId);
        playPauseButton.setNextFocusLeftId(rewindId);
        playPauseButton.setNextFocusRightId(forwardId);
        forwardButton.setNextFocusLeftId(playPauseId);
        forwardButton.setNextFocusRightId(nextId);
        nextButton.setNextFocusLeftId(forwardId);
        audioButton.setNextFocusRightId(subtitleId);
        subtitleButton.setNextFocusLeftId(audioId);
        audioButton.setNextFocusUpId(playPauseId);
        subtitleButton.setNextFocusUpId(playPauseId);
        playPauseButton.setNextFocusDownId(audioId);
        // Chooses the left/right focus chain matching the buttons actually on screen; hidden or
        // unadded buttons are left out so focus never lands on them.
        if (!liveContent || !isHomeEdition()) {
            if (liveContent) {
                if (compact) {
                    linkHorizontalFocus(backButton, channelsButton, favoriteButton,
                            previousButton, playPauseButton, nextButton,
                            infoButton, recordButton, audioButton,
                            settingsButton);
                } else {
                    linkHorizontalFocus(backButton, channelsButton, favoriteButton,
                            previousButton, playPauseButton, nextButton,
                            infoButton, recordButton, audioButton,
                            subtitleButton, settingsButton);
                }
            } else if (episodesButton.getVisibility() == View.VISIBLE) {
                if (compact) {
                    linkHorizontalFocus(backButton, rewindButton, playPauseButton,
                            forwardButton, infoButton, episodesButton,
                            audioButton, settingsButton);
                } else {
                    linkHorizontalFocus(backButton, rewindButton, playPauseButton,
                            forwardButton, infoButton, episodesButton,
                            audioButton, subtitleButton, settingsButton);
                }
            } else if (compact) {
                linkHorizontalFocus(backButton, rewindButton, playPauseButton,
                        forwardButton, infoButton, audioButton, settingsButton);
            } else {
                linkHorizontalFocus(backButton, rewindButton, playPauseButton,
                        forwardButton, infoButton, audioButton, subtitleButton,
                        settingsButton);
            }
        } else {
            // Home live: the transport row chains horizontally and the side rail chains
            // vertically; the cross-links below join the two and make each end wrap round.
            linkHorizontalFocus(backButton, channelsButton, previousButton,
                    playPauseButton, nextButton);
            if (compact) {
                linkVerticalFocus(favoriteButton, infoButton, recordButton,
                        audioButton, settingsButton);
            } else {
                linkVerticalFocus(favoriteButton, infoButton, recordButton,
                        audioButton, subtitleButton, settingsButton);
            }
            // Right from the next button enters the rail at its top, and left from the back button
            // wraps to the rail's bottom item.
            nextButton.setNextFocusRightId(favoriteButton.getId());
            backButton.setNextFocusLeftId(settingsButton.getId());
            Button[] utilityRow = compact
                    ? new Button[]{favoriteButton, infoButton, recordButton,
                    audioButton, settingsButton}
                    : new Button[]{favoriteButton, infoButton, recordButton,
                    audioButton, subtitleButton, settingsButton};
            // Every rail button exits left to the transport row's last button and right to its
            // first.
            for (Button button : utilityRow) {
                button.setNextFocusLeftId(nextButton.getId());
                button.setNextFocusRightId(backButton.getId());
            }
            favoriteButton.setNextFocusUpId(settingsButton.getId());
            settingsButton.setNextFocusDownId(favoriteButton.getId());
            playPauseButton.setNextFocusUpId(favoriteButton.getId());
        }

        // Menu panel for audio, subtitles and settings, anchored bottom-end above the overlay and
        // filled on demand.
        transientPanel = new LinearLayout(this);
        transientPanel.setOrientation(LinearLayout.VERTICAL);
        transientPanel.setPadding(dp(compact ? 9 : 14), dp(compact ? 9 : 14),
                dp(compact ? 9 : 14), dp(compact ? 9 : 14));
        transientPanel.setBackground(isHomeEdition() && !liveContent
                ? homeVodPanelBackground()
                : panelBackground());
        transientPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams transientLayout = new FrameLayout.LayoutParams(
                dp(compact ? 260 : 330),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM);
        transientLayout.setMargins(0, 0, dp(compact ? 14 : 34), dp(compact ? 168 : 222));
        root.addView(transientPanel, transientLayout);
        // Channel drawer on the start side; it is filled here even for VOD, where it only shows a
        // zero count and stays closed.
        channelPanel = new ScrollView(this);
        channelPanel.setFillViewport(true);
        channelPanel.setBackground(drawerBackground());
        channelPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams channelLayout = new FrameLayout.LayoutParams(
                dp(compact ? 220 : 340),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START);
        channelLayout.setMargins(
                dp(compact ? 8 : 24),
                compact ? statusBarInset() + dp(6) : dp(28),
                0,
                dp(compact ? 168 : 262));
        root.addView(channelPanel, channelLayout);
        populateChannelPanel();

        // Episode drawer on the start side; populated only when a valid episode list survived the
        // checks in onCreate.
        episodePanel = new ScrollView(this);
        episodePanel.setFillViewport(true);
        episodePanel.setBackground(isHomeEdition() && !liveContent
                ? homeVodPanelBackground()
                : drawerBackground());
        episodePanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams episodeLayout = new FrameLayout.LayoutParams(
                dp(compact ? 250 : 360),
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START);
        episodeLayout.setMargins(
                dp(compact ? 8 : 24),
                dp(compact ? 8 : 28),
                0,
                dp(compact ? 176 : 262));
        root.addView(episodePanel, episodeLayout);
        if (!episodeUrls.isEmpty()) {
            populateEpisodePanel();
        }

        // Info panel at the top end; it takes focus when shown so that losing focus closes it.
        infoSidePanel = new LinearLayout(this);
        infoSidePanel.setOrientation(LinearLayout.VERTICAL);
        infoSidePanel.setPadding(
                dp(compact ? 9 : 14),
                dp(compact ? 8 : 12),
                dp(compact ? 9 : 14),
                dp(compact ? 8 : 12));
        infoSidePanel.setBackground(isHomeEdition() && !liveContent
                ? homeVodPanelBackground()
                : drawerBackground());
        infoSidePanel.setFocusable(true);
        infoSidePanel.setFocusableInTouchMode(true);
        // Any focus move out of the panel closes it without restoring focus.
        infoSidePanel.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                closeInfoSidePanel(false);
            }
        });
        infoSidePanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams infoSideLayout = new FrameLayout.LayoutParams(
                dp(compact ? 235 : 280),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        infoSideLayout.setMargins(0, dp(compact ? 10 : 24), dp(compact ? 10 : 24), 0);
        root.addView(infoSidePanel, infoSideLayout);

        // Centered status and error text shown over the video; a READY state hides it again.
        message = text("", compact ? 14 : 18, false);
        message.setGravity(Gravity.CENTER);
        message.setVisibility(View.GONE);
        FrameLayout.LayoutParams messageLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        messageLayout.setMargins(dp(48), 0, dp(48), 0);
        root.addView(message, messageLayout);

        // Tapping the video only reveals the controls; playback is unchanged.
        playerView.setOnClickListener(v -> showOverlay());
        showOverlay();
    }

    /**
     * Repeats the trial check on every start, then resets recovery state, starts network
     * monitoring, builds the player and starts the progress loop, in that order.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The same exit as in onCreate: back to the main screen and finish before any player is
        // created.
        if (TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this)) {
            Intent home = new Intent(this, MainActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
            finish();
            return;
        }
        // Cleared before anything is posted so the progress loop and recovery tasks run again.
        stopped = false;
        resetRecoveryState();
        registerNetworkMonitoring();
        // A RuntimeException from player construction leaves the activity open with an error
        // instead of crashing.
        try {
            initializePlayer();
        } catch (RuntimeException error) {
            // Échec d'initialisation : libère le lecteur et affiche un message.
            if (player != null) {
                // Detaches the view before releasing so it never holds a released player.
                playerView.setPlayer(null);
                player.release();
                player = null;
            }
            showError("Le lecteur n’a pas pu initialiser le décodeur. "
                    + "Essayez le mode automatique ou une autre chaîne.");
        }
        // Each start posts one loop; onStop removes all handler callbacks, so loops do not pile up
        // across restarts.
        handler.post(progressUpdater);
    }

    /**
     * Builds a new ExoPlayer for streamUrl with the current user agent, buffering, track
     * preferences and resume position. It does nothing while a player exists, so callers that need
     * a new stream release the old one first.
     */
    private void initializePlayer() {
        // Makes repeated calls from onStart, network recovery or rebuilds harmless while a player
        // exists.
        if (player != null) {
            return;
        }
        // A missing or blank URL shows the generic error and leaves player null.
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            showError(getString(R.string.player_error));
            return;
        }

        // User agent picked by userAgentIndex and clamped to the last entry; redirects may switch
        // between http and https; connect and read time out after 20 s and 60 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(PLAYBACK_USER_AGENTS[Math.min(
                        userAgentIndex, PLAYBACK_USER_AGENTS.length - 1)])
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(60_000)
                .setDefaultRequestProperties(java.util.Collections.singletonMap(
                        "Accept", "*/*"));
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, httpFactory);

        // The constructor argument sets the minimum retry count to 6. The override keeps the base
        // policy's choice to stop retrying and replaces only the delay.
        DefaultLoadErrorHandlingPolicy loadPolicy =
                new DefaultLoadErrorHandlingPolicy(6) {
                    @Override
                    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                        // TIME_UNSET from the base policy means no retry, and is passed through
                        // unchanged.
                        long base = super.getRetryDelayMsFor(loadErrorInfo);
                        if (base == C.TIME_UNSET) {
                            return C.TIME_UNSET;
                        }
                        // Exponent is errorCount minus one, clamped to 0..3, so the delays are
                        // 750, 1500, 3000 ms, then 6000 ms for every later error, below the 8000
                        // ms cap.
                        int exponent = Math.min(
                                Math.max(0, loadErrorInfo.errorCount - 1), 3);
                        return Math.min(8_000L, 750L * (1L << exponent));
                    }
                };

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(this)
                        .setDataSourceFactory(dataSourceFactory)
                        .setLoadErrorHandlingPolicy(loadPolicy);

        // Live, or anything not resumable, gets small buffers; note the case-insensitive match
        // here against the exact match in onCreate.
        boolean needsLowLatency = "LIVE".equalsIgnoreCase(contentType)
                || !resumable;
        // Minimum, maximum, playback-start and rebuffer buffers in ms: 4 s, 25 s, 0.7 s, 1.8 s for
        // live and 18 s, 75 s, 1.2 s, 4 s for VOD; the back buffer is 3 s or 15 s, kept from
        // keyframes.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMsForStreaming(
                        needsLowLatency ? 4_000 : 18_000,
                        needsLowLatency ? 25_000 : 75_000,
                        needsLowLatency ? 700 : 1_200,
                        needsLowLatency ? 1_800 : 4_000)
                .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
                .setBackBuffer(needsLowLatency ? 3_000 : 15_000, true)
                .build();

        SharedPreferences settings =
                getSharedPreferences("app_settings", MODE_PRIVATE);
        String preferredAudioLanguage =
                settings.getString("preferred_audio_lang", "");
        String preferredSubtitleLanguage =
                settings.getString("preferred_subtitle_lang", "");
        boolean subtitleDefaultEnabled =
                settings.getBoolean("subtitles_default_on", false);
        // New selector for each player; video constraints are relaxed to the physical display and
        // may be exceeded, and adaptation across MIME types and decoders is allowed.
        trackSelector = new DefaultTrackSelector(this);
        boolean forceVideoQuality =
                settings.getBoolean("force_highest_quality", false);
        DefaultTrackSelector.Parameters.Builder trackParameters =
                trackSelector.buildUponParameters()
                        .clearVideoSizeConstraints()
                        .setViewportSizeToPhysicalDisplaySize(this, true)
                        .setExceedVideoConstraintsIfNecessary(true)
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
                        .setAllowVideoMixedDecoderSupportAdaptiveness(true)
                        .setForceHighestSupportedBitrate(forceVideoQuality)
                        .setForceLowestBitrate(false);
        // Empty strings mean no preference, so the selector's defaults stay in place.
        if (!preferredAudioLanguage.isEmpty()) {
            trackParameters.setPreferredAudioLanguage(preferredAudioLanguage);
        }
        // With a preferred subtitle language, text tracks of undetermined language are not picked
        // automatically.
        if (!preferredSubtitleLanguage.isEmpty()) {
            trackParameters.setPreferredTextLanguage(preferredSubtitleLanguage);
            trackParameters.setSelectUndeterminedTextLanguage(false);
        }
        // Text tracks start disabled unless the subtitles-on setting is true; the subtitle menu
        // can re-enable them for this player.
        trackParameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitleDefaultEnabled);
        trackSelector.setParameters(trackParameters);

        // Lets the renderer fall back to another decoder and allows up to 7 s for video to join
        // after a renderer change.
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setEnableDecoderFallback(true)
                        .setAllowedVideoJoiningTimeMs(7_000);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Avant Android 12, force la file asynchrone de MediaCodec.
            renderersFactory.forceEnableMediaCodecAsynchronousQueueing();
        }

        // Tries the current key first and falls back to the older URL-hash key; non-resumable
        // content always starts at 0.
        SharedPreferences resumePrefs =
                getSharedPreferences("playback_positions", MODE_PRIVATE);
        savedPosition = resumable
                ? resumePrefs.getLong(
                positionKey(), resumePrefs.getLong(legacyPositionKey(), 0L))
                : 0L;
        // Wipes this item's position, duration, completion and legacy keys, plus the parent series
        // entries, before playback.
        if (forceRestart) {
            SharedPreferences.Editor editor = resumePrefs.edit()
                    .remove(positionKey())
                    .remove(durationKey())
                    .remove(completionKey())
                    .remove(legacyPositionKey());
            if (parentSeriesKey != null && !parentSeriesKey.isEmpty()) {
                String seriesSuffix = parentSeriesSuffix();
                editor.remove("series_position_" + seriesSuffix)
                        .remove("series_completed_" + seriesSuffix);
            }
            editor.apply();
            savedPosition = 0L;
            // Cleared so a later rebuild of the same item does not wipe the position again.
            forceRestart = false;
        }
        // New player, new resume decision.
        resumePromptShown = false;
        int playerSettingsSeek =
                getSharedPreferences("app_settings", MODE_PRIVATE)
                        .getInt("seek_seconds", 10);
        // Converts the seek step to milliseconds; 10 s gives 10 000 ms.
        int seekMs = playerSettingsSeek * 1000;

        player = new ExoPlayer.Builder(this)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(seekMs)
                .setSeekForwardIncrementMs(seekMs)
                .build();
        // Holds a network wake lock during playback, ducks the audio on becoming noisy and
        // switches display frame rate only when seamless.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.setPriority(C.PRIORITY_PLAYBACK);
        player.setHandleAudioBecomingNoisy(true);
        player.setVideoChangeFrameRateStrategy(
                C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS);
        player.setForegroundMode(true);
        playerView.setPlayer(player);
        // Player callbacks drive error recovery, the play/pause label, the stable-playback timer,
        // the resume prompt and completion marking.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                recoverOrShowError(error);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (playPauseButton != null) {
                    playPauseButton.setText(isPlaying ? "Ⅱ" : "▶");
                }
                // Each return to playing restarts the 30 s timer that may clear the recovery
                // counter.
                if (isPlaying) {
                    scheduleStablePlaybackReset();
                }
                showOverlay();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // READY ends any stall timing, hides status messages and runs the resume check;
                // the prompt flag stops it from running twice.
                if (state == Player.STATE_READY) {
                    stalledSinceMs = 0L;
                    lastObservedPosition = player == null
                            ? C.TIME_UNSET : player.getCurrentPosition();
                    message.setVisibility(View.GONE);
                    scheduleStablePlaybackReset();
                    showResumePromptIfNeeded();
                } else if (state == Player.STATE_ENDED) {
                    markPlaybackCompleted();
                }
            }
        });
        // Prepared with the MIME hint from adaptiveMediaItem.
        player.setMediaItem(adaptiveMediaItem(streamUrl));
        // Under 10 000 ms it plays at once; a larger saved position, such as 600 000 ms, leaves
        // the player prepared but paused until showResumePromptIfNeeded decides.
        player.setPlayWhenReady(savedPosition < 10_000L);
        player.prepare();
    }

    /**
     * Runs from every READY state but acts once per player: auto-resume, silent start, or a resume
     * dialog.
     */
    private void showResumePromptIfNeeded() {
        if (resumePromptShown || player == null) {
            return;
        }
        // Auto-resume seeks straight to the saved point when it is at least 10 s in.
        if (autoResume && savedPosition >= 10_000L) {
            resumePromptShown = true;
            player.seekTo(savedPosition);
            player.play();
            return;
        }
        // No prompt near the start or within the last 10 s: for a 3 600 000 ms film saved at 3 595
        // 000 ms, the threshold is 3 590 000 ms, so playback just starts where the player is.
        long duration = player.getDuration();
        if (savedPosition < 10_000L
                || (duration > 0
                && duration != C.TIME_UNSET
                && savedPosition >= duration - 10_000L)) {
            resumePromptShown = true;
            if (!player.getPlayWhenReady()) {
                player.play();
            }
            return;
        }

        // Resume seeks to the saved point; restart clears the stored position and seeks to 0;
        // cancelling behaves like resume.
        resumePromptShown = true;
        AlertDialog prompt = new AlertDialog.Builder(this)
                .setTitle(AppLanguage.text(this, "Reprendre la lecture ?"))
                .setMessage(AppLanguage.text(this, "Vous vous êtes arrêté à ")
                        + formatDuration(savedPosition) + ".")
                .setPositiveButton(AppLanguage.text(this, "Reprendre"), (dialog, which) -> {
                    if (player != null) {
                        player.seekTo(savedPosition);
                        player.play();
                    }
                })
                .setNegativeButton(AppLanguage.text(this, "Recommencer"), (dialog, which) -> {
                    clearPlaybackPosition();
                    if (player != null) {
                        player.seekTo(0);
                        player.play();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (player != null) {
                        player.seekTo(savedPosition);
                        player.play();
                    }
                })
                .create();
        // Focuses the resume button once the dialog is shown, so a remote lands on it first.
        prompt.setOnShowListener(dialog -> prompt.getButton(
                AlertDialog.BUTTON_POSITIVE).requestFocus());
        prompt.show();
    }

    /**
     * Keyed by resumeKey when it is non-blank, otherwise by streamUrl: "position_" plus the hex
     * hashCode, or "position_0" when both are null.
     */
    private String positionKey() {
        String source = resumeKey == null || resumeKey.trim().isEmpty()
                ? streamUrl : resumeKey;
        return "position_" + Integer.toHexString(
                source == null ? 0 : source.hashCode());
    }

    /**
     * Older scheme keyed only by the stream URL; read as a fallback and deleted on forced restart.
     */
    private String legacyPositionKey() {
        return "position_" + Integer.toHexString(
                streamUrl == null ? 0 : streamUrl.hashCode());
    }

    /**
     * The duration and completion keys swap the prefix of the same hash, so all three stay paired
     * for one item.
     */
    private String durationKey() {
        return positionKey().replace("position_", "duration_");
    }

    private String completionKey() {
        return positionKey().replace("position_", "completed_");
    }

    /**
     * Hex hash of the parent series key, shared by the series_position_, series_duration_ and
     * series_completed_ entries.
     */
    private String parentSeriesSuffix() {
        return Integer.toHexString(
                parentSeriesKey == null ? 0 : parentSeriesKey.hashCode());
    }

    /**
     * Writes the current position for resumable content at most every 5 s unless forced. Positions
     * under 5 s are skipped, and the last 10 s count as completion instead.
     */
    private void savePlaybackPosition(boolean force) {
        if (player == null || !resumable) {
            return;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        // Throttle based on elapsedRealtime; onPause, onStop and rebuilds pass force to bypass it.
        if (!force && now - lastPositionSave < 5000) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // Positions under 5000 ms are not saved, so briefly opening an item leaves any earlier
        // resume point alone.
        if (position < 5000) {
            return;
        }
        // Updated before the completion branch, so completion marking is throttled as well.
        lastPositionSave = now;
        // Within the last 10 s counts as finished: duration 2 700 000 ms and position 2 695 000 ms
        // marks completion rather than saving.
        if (duration > 0
                && duration != C.TIME_UNSET
                && position >= duration - 10_000L) {
            markPlaybackCompleted();
            return;
        }
        // Stores the position and clears the completed flag; the duration is stored only once it
        // is known.
        SharedPreferences.Editor editor = getSharedPreferences(
                "playback_positions", MODE_PRIVATE).edit()
                .putLong(positionKey(), position)
                .putBoolean(completionKey(), false);
        if (duration > 0 && duration != C.TIME_UNSET) {
            editor.putLong(durationKey(), duration);
        }
        // The series entries mirror the latest episode position under the parent series hash.
        if (parentSeriesKey != null && !parentSeriesKey.isEmpty()) {
            String seriesSuffix = parentSeriesSuffix();
            editor.putLong("series_position_" + seriesSuffix, position)
                    .putBoolean("series_completed_" + seriesSuffix, false);
            if (duration > 0 && duration != C.TIME_UNSET) {
                editor.putLong("series_duration_" + seriesSuffix, duration);
            }
        }
        editor.apply();
        // Forwards the raw duration, which may still be TIME_UNSET for a just-started stream.
        ContinueWatchingStore.record(
                this, positionKey(), currentName, currentImageUrl, streamUrl,
                resumeKey, contentType, parentSeriesKey, position, duration);
    }

    /**
     * Drops the stored position, sets the completed flag for the item and its series, and removes
     * the continue-watching entry. It also runs from savePlaybackPosition, at most every 5 s,
     * during the final 10 s.
     */
    private void markPlaybackCompleted() {
        SharedPreferences.Editor editor = getSharedPreferences(
                "playback_positions", MODE_PRIVATE).edit()
                .remove(positionKey())
                .putBoolean(completionKey(), true);
        if (parentSeriesKey != null && !parentSeriesKey.isEmpty()) {
            String seriesSuffix = parentSeriesSuffix();
            editor.remove("series_position_" + seriesSuffix)
                    .putBoolean("series_completed_" + seriesSuffix, true);
        }
        editor.apply();
        // Removal uses the same positionKey that record uses, keeping both stores keyed alike.
        ContinueWatchingStore.remove(this, positionKey());
        savedPosition = 0L;
    }

    /**
     * Unlike markPlaybackCompleted, this removes the duration and completion flag too, leaving no
     * trace of the item.
     */
    private void clearPlaybackPosition() {
        SharedPreferences.Editor editor = getSharedPreferences(
                "playback_positions", MODE_PRIVATE).edit()
                .remove(positionKey())
                .remove(durationKey())
                .remove(completionKey());
        if (parentSeriesKey != null && !parentSeriesKey.isEmpty()) {
            String seriesSuffix = parentSeriesSuffix();
            editor.remove("series_position_" + seriesSuffix)
                    .remove("series_completed_" + seriesSuffix);
        }
        editor.apply();
        ContinueWatchingStore.remove(this, positionKey());
        savedPosition = 0L;
    }

    /**
     * Play/pause action that doubles as manual retry: offline it only shows the waiting message;
     * after a player error it reopens the stream with a fresh attempt count.
     */
    private void togglePlayback() {
        if (player == null) {
            return;
        }
        // With no network, nothing is started; the network callback resumes playback once the
        // network returns.
        if (!networkAvailable) {
            waitForNetwork("Aucun réseau disponible");
            return;
        }
        // A manual retry cancels any queued reconnect and restarts the count from zero.
        if (player.getPlayerError() != null) {
            cancelPendingRecovery();
            recoveryAttempts = 0;
            message.setText("Nouvelle tentative…");
            message.setVisibility(View.VISIBLE);
            reopenCurrentStream();
            return;
        }
        // Otherwise a plain toggle based on isPlaying.
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    /**
     * Refreshes the seek bar and time labels once a second from the player state, appending the
     * video resolution when it is known.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        long position = Math.max(0, player.getCurrentPosition());
        Format videoFormat = player.getVideoFormat();
        String quality = videoFormat != null
                && videoFormat.width > 0
                && videoFormat.height > 0
                ? "  •  " + videoFormat.width + " × " + videoFormat.height
                : "";
        // Live shows a full bar, the wall clock and "EN DIRECT".
        if (!liveUrls.isEmpty()) {
            progress.setProgress(1000);
            String time = new SimpleDateFormat(
                    "HH:mm", Locale.getDefault()).format(new Date());
            timeView.setText(time + "  •  EN DIRECT" + quality);
        } else if (duration <= 0 || duration == C.TIME_UNSET) {
            // Until the duration is known the bar sits at 0 with a loading message.
            progress.setProgress(0);
            timeView.setText("Chargement de la durée…" + quality);
        } else {
            // Per-mille progress: 90 000 ms of 360 000 ms gives 250; min keeps the value at most
            // 1000.
            progress.setProgress((int) Math.min(1000, position * 1000 / duration));
            timeView.setText(formatDuration(position) + "  –  "
                    + formatDuration(duration) + quality);
            // The VOD labels exist only when onCreate built the VOD layout.
            if (vodElapsedView != null) {
                vodElapsedView.setText(formatDuration(position));
            }
            // Receives the total duration, the same value timeView shows after the dash.
            if (vodRemainingView != null) {
                vodRemainingView.setText(formatDuration(duration));
            }
        }
    }

    /**
     * Detects a buffering stall: while play is wanted and the player stays buffering, a position
     * that moves by no more than 750 ms for 30 s schedules a reconnect.
     */
    private void monitorPlaybackHealth() {
        if (player == null
                || !player.getPlayWhenReady()
                || player.getPlaybackState() != Player.STATE_BUFFERING) {
            stalledSinceMs = 0L;
            lastObservedPosition = player == null
                    ? C.TIME_UNSET : player.getCurrentPosition();
            return;
        }
        long now = android.os.SystemClock.elapsedRealtime();
        long currentPosition = player.getCurrentPosition();
        // Movement beyond 750 ms counts as progress and restarts the stall window from now.
        if (lastObservedPosition == C.TIME_UNSET
                || Math.abs(currentPosition - lastObservedPosition) > 750L) {
            lastObservedPosition = currentPosition;
            stalledSinceMs = now;
            return;
        }
        // Starts timing if the window was not running.
        if (stalledSinceMs == 0L) {
            stalledSinceMs = now;
        }
        // With ticks every second at a frozen position, the 30th second schedules recovery;
        // resetting the start means another 30 s must pass before the next one.
        if (now - stalledSinceMs >= STALL_TIMEOUT_MS
                && pendingRecovery == null) {
            stalledSinceMs = now;
            scheduleStreamRecovery("Le flux ne répond plus");
        }
    }

    /**
     * Shows the overlay and the Home live rail and restarts the 5 s hide timer; hideOverlay then
     * hides them only if playback is running.
     */
    private void showOverlay() {
        infoOverlay.setVisibility(View.VISIBLE);
        if (homeLiveQuickRail != null) {
            homeLiveQuickRail.setVisibility(View.VISIBLE);
        }
        handler.removeCallbacks(hideOverlay);
        handler.postDelayed(hideOverlay, 5000);
    }

    /**
     * Opens or closes the channel drawer; no-op outside live mode.
     */
    private void toggleChannelPanel() {
        if (channelPanel == null || liveUrls.isEmpty()) {
            return;
        }
        boolean visible = channelPanel.getVisibility() == View.VISIBLE;
        if (visible) {
            channelPanel.setVisibility(View.GONE);
            channelsButton.requestFocus();
            showOverlay();
        } else {
            // Opening closes the menus and info panel and rebuilds the list so favorites and the
            // current channel are up to date.
            closeTransientPanels();
            populateChannelPanel();
            channelPanel.setVisibility(View.VISIBLE);
            infoOverlay.setVisibility(View.VISIBLE);
            if (homeLiveQuickRail != null) {
                homeLiveQuickRail.setVisibility(View.GONE);
            }
            handler.removeCallbacks(hideOverlay);
            scheduleChannelPanelClose();
            // Posted so the rows exist before focus moves to the current channel's row.
            channelPanel.post(() -> {
                View selected = channelPanel.findViewWithTag(
                        "live_" + currentLiveIndex);
                if (selected != null) {
                    selected.requestFocus();
                }
            });
        }
    }

    /**
     * Each call restarts the 7 s auto-close; key presses in the drawer call it again.
     */
    private void scheduleChannelPanelClose() {
        handler.removeCallbacks(hideChannelPanel);
        handler.postDelayed(hideChannelPanel, 7000);
    }

    /**
     * Rebuilds the drawer with at most 150 channels around the current one, each row showing its
     * number, a heart for favorites and the name.
     */
    private void populateChannelPanel() {
        if (channelPanel == null) {
            return;
        }
        channelPanel.removeAllViews();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(isPhone() ? 8 : 12), dp(isPhone() ? 7 : 12),
                dp(isPhone() ? 8 : 12), dp(isPhone() ? 7 : 12));

        TextView title = text("CHAÎNES  •  " + liveUrls.size(),
                isPhone() ? 15 : 20, true);
        column.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(isPhone() ? 34 : 44)));

        // Fenêtre de 150 chaînes centrée sur la chaîne courante.
        int start = Math.max(0, currentLiveIndex - 75);
        // Clamped to the shorter of names and URLs so a mismatched list never indexes out of
        // bounds.
        int safeSize = Math.min(liveNames.size(), liveUrls.size());
        // Slides the window back at the end: of 1000 channels, index 10 gives 0..150, index 500
        // gives 425..575, index 990 gives 850..1000.
        start = Math.min(start, Math.max(0, safeSize - 150));
        int end = Math.min(safeSize, start + 150);
        SharedPreferences preferences =
                getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        // Returns the default empty set when no favorites are saved; this loop only reads it.
        Set<String> favorites =
                preferences.getStringSet(KEY_FAVORITES, new LinkedHashSet<>());
        for (int index = start; index < end; index++) {
            boolean favorite = favorites != null
                    && favorites.contains(
                    favoriteKey(liveNames.get(index), liveUrls.get(index)));
            // Number padded to three digits plus one, for example index 6 as "007   ♥  Name" when
            // it is a favorite.
            Button channel = choiceButton(
                    String.format(Locale.getDefault(), "%03d   %s%s",
                            index + 1,
                            favorite ? "♥  " : "",
                            liveNames.get(index)),
                    index == currentLiveIndex);
            channel.setBackground(channelRowBackground(
                    index == currentLiveIndex));
            // Tags let toggleChannelPanel find and focus the current row.
            channel.setTag("live_" + index);
            channel.setSingleLine(true);
            channel.setTextSize(isPhone() ? 11 : 14);
            // Copied into a local so the lambda captures this row's index.
            int target = index;
            channel.setOnClickListener(v -> switchToLiveChannel(target));
            column.addView(channel, choiceParams());
        }
        channelPanel.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Opens or closes the episode drawer; no-op when there are no episodes.
     */
    private void toggleEpisodePanel() {
        if (episodePanel == null || episodeUrls.isEmpty()) {
            return;
        }
        if (episodePanel.getVisibility() == View.VISIBLE) {
            episodePanel.setVisibility(View.GONE);
            episodesButton.requestFocus();
            showOverlay();
            return;
        }
        closeTransientPanels();
        populateEpisodePanel();
        episodePanel.setVisibility(View.VISIBLE);
        infoOverlay.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideOverlay);
        scheduleEpisodePanelClose();
        // Posted so the rebuilt rows exist before focusing the current episode.
        episodePanel.post(() -> {
            View selected = episodePanel.findViewWithTag(
                    "episode_" + currentEpisodeIndex);
            if (selected != null) {
                selected.requestFocus();
            }
        });
    }

    /**
     * Each call restarts the 7 s auto-close.
     */
    private void scheduleEpisodePanelClose() {
        handler.removeCallbacks(hideEpisodePanel);
        handler.postDelayed(hideEpisodePanel, 7000);
    }

    /**
     * Lists every episode, clamped to the shorter of names and URLs, with the current one styled
     * as selected.
     */
    private void populateEpisodePanel() {
        if (episodePanel == null) {
            return;
        }
        episodePanel.removeAllViews();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(isPhone() ? 8 : 12), dp(isPhone() ? 8 : 12),
                dp(isPhone() ? 8 : 12), dp(isPhone() ? 8 : 12));
        TextView title = text("ÉPISODES  •  " + episodeUrls.size(),
                isPhone() ? 15 : 20, true);
        column.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(isPhone() ? 34 : 44)));

        // No window here, unlike the channel drawer: every episode is added.
        int safeSize = Math.min(episodeNames.size(), episodeUrls.size());
        for (int index = 0; index < safeSize; index++) {
            Button episode = choiceButton(
                    "Épisode " + (index + 1) + "   " + episodeNames.get(index),
                    index == currentEpisodeIndex);
            episode.setBackground(isHomeEdition()
                    ? homeVodEpisodeBackground(index == currentEpisodeIndex)
                    : channelRowBackground(index == currentEpisodeIndex));
            episode.setTag("episode_" + index);
            episode.setSingleLine(true);
            episode.setTextSize(isPhone() ? 11 : 14);
            int target = index;
            episode.setOnClickListener(v -> switchToEpisode(target));
            column.addView(episode, choiceParams());
        }
        episodePanel.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the player with one for another episode of the same series, keeping parentSeriesKey
     * so the series entries follow the new episode.
     */
    private void switchToEpisode(int index) {
        if (index < 0 || index >= episodeUrls.size()) {
            return;
        }
        currentEpisodeIndex = index;
        streamUrl = episodeUrls.get(index);
        currentName = index < episodeNames.size()
                ? episodeNames.get(index) : "Épisode";
        currentImageUrl = index < episodeImages.size()
                ? episodeImages.get(index) : "";
        // Each episode is resumed by its own URL-based key and always as resumable.
        resumeKey = "SERIES_EP|" + streamUrl;
        resumable = true;
        forceRestart = false;
        autoResume = false;
        // Detach, stop, release and null the player so initializePlayer builds a fresh one.
        if (player != null) {
            playerView.setPlayer(null);
            player.stop();
            player.release();
            player = null;
        }
        // Each episode gets its own full set of fallbacks and attempts.
        resetRecoveryState();
        channelNameView.setText("ÉPISODE  •  " + currentName);
        channelLogo.setImageDrawable(null);
        loadLogo(channelLogo, currentImageUrl);
        episodePanel.setVisibility(View.GONE);
        handler.removeCallbacks(hideEpisodePanel);
        initializePlayer();
        showOverlay();
        playPauseButton.requestFocus();
    }

    /**
     * Steps through the channel list with wrap-around: with 50 channels, index 0 and delta -1 give
     * (0 - 1 + 50) % 50 = 49.
     */
    private void switchLiveChannel(int delta) {
        if (liveUrls.isEmpty()) {
            return;
        }
        // Adding the size first keeps the dividend non-negative for delta -1.
        int next = (currentLiveIndex + delta + liveUrls.size())
                % liveUrls.size();
        switchToLiveChannel(next);
    }

    /**
     * Replaces the player with one for another channel; live items are not resumable, so no
     * positions are saved for them.
     */
    private void switchToLiveChannel(int index) {
        if (index < 0 || index >= liveUrls.size()) {
            return;
        }
        currentLiveIndex = index;
        streamUrl = liveUrls.get(index);
        currentName = index < liveNames.size()
                ? liveNames.get(index) : "Chaîne";
        currentImageUrl = index < liveImages.size()
                ? liveImages.get(index) : "";
        // Keyed by channel name, so two channels with the same name share this key.
        resumeKey = "LIVE|" + currentName;
        resumable = false;
        if (player != null) {
            playerView.setPlayer(null);
            player.stop();
            player.release();
            player = null;
        }
        resetRecoveryState();
        channelNameView.setText(String.format(
                Locale.getDefault(),
                "%03d   %s", index + 1, currentName));
        channelLogo.setImageDrawable(null);
        loadLogo(channelLogo, currentImageUrl);
        // Refreshes the star for the new channel.
        updateFavoriteButton();
        channelPanel.setVisibility(View.GONE);
        handler.removeCallbacks(hideChannelPanel);
        initializePlayer();
        showOverlay();
        playPauseButton.requestFocus();
    }

    private String currentFavoriteKey() {
        return favoriteKey(currentName == null ? "" : currentName,
                streamUrl == null ? "" : streamUrl);
    }

    /**
     * Hex hashCode of "name|url" with null parts as empty strings; static and package-visible, so
     * the same key can be computed without an activity instance.
     */
    static String favoriteKey(String name, String url) {
        return Integer.toHexString(((name == null ? "" : name)
                + "|" + (url == null ? "" : url)).hashCode());
    }

    /**
     * True when the current channel's key is in the saved set.
     */
    private boolean isCurrentFavorite() {
        Set<String> favorites = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getStringSet(KEY_FAVORITES, new LinkedHashSet<>());
        return favorites != null && favorites.contains(currentFavoriteKey());
    }

    /**
     * Toggles the current channel in the favorites set; only live mode has favorites.
     */
    private void toggleCurrentFavorite() {
        if (liveUrls.isEmpty()) {
            return;
        }
        SharedPreferences preferences =
                getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        Set<String> favorites = preferences.getStringSet(
                KEY_FAVORITES, new LinkedHashSet<>());
        // Edits a copy, since a set returned by SharedPreferences must not be modified in place.
        LinkedHashSet<String> updated = new LinkedHashSet<>();
        if (favorites != null) {
            updated.addAll(favorites);
        }
        String key = currentFavoriteKey();
        // add returns false when the key is already present, which turns the call into a toggle.
        if (!updated.add(key)) {
            updated.remove(key);
        }
        preferences.edit().putStringSet(KEY_FAVORITES, updated).apply();
        updateFavoriteButton();
        // An open drawer is rebuilt so its hearts match the new set.
        if (channelPanel != null
                && channelPanel.getVisibility() == View.VISIBLE) {
            populateChannelPanel();
        }
        showOverlay();
    }

    /**
     * Star and caption reflect the saved set; the Home edition uses a one-line label.
     */
    private void updateFavoriteButton() {
        if (favoriteButton == null) {
            return;
        }
        boolean favorite = isCurrentFavorite();
        favoriteButton.setText(isHomeEdition()
                ? favorite ? "★  Favori" : "☆  Favori"
                : favorite ? "★\nFavori" : "☆\nFavori");
        favoriteButton.setContentDescription(favorite
                ? "Retirer des favoris" : "Ajouter aux favoris");
    }

    /**
     * Fills the info panel with title, type, resolution and list position, shows it for 6 s and
     * moves focus into it.
     */
    private void showChannelInfoPanel() {
        if (infoSidePanel == null) {
            return;
        }
        boolean liveContent = !liveUrls.isEmpty();
        closeTransientPanels();
        infoSidePanel.removeAllViews();
        infoSidePanel.addView(text(currentName == null
                        ? liveContent ? "Chaîne" : "Titre" : currentName,
                18, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(46)));
        if (liveContent) {
            infoSidePanel.addView(text("●  EN DIRECT", 15, true),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(32)));
        } else {
            infoSidePanel.addView(text("SERIES".equals(contentType)
                            ? "●  ÉPISODE" : "●  FILM", 15, true),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(32)));
        }
        // Resolution from the player's current video format, "Automatique" until one is known.
        Format format = player == null ? null : player.getVideoFormat();
        String resolution = format == null || format.width <= 0 || format.height <= 0
                ? "Automatique"
                : format.width + " × " + format.height;
        infoSidePanel.addView(text("Qualité : " + resolution, 15, false),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(32)));
        // A fixed line; it does not read the selected audio track.
        infoSidePanel.addView(text("Audio : sélection automatique", 15, false),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(32)));
        if (liveContent) {
            infoSidePanel.addView(text("Chaîne "
                                    + String.format(Locale.getDefault(),
                                    "%03d", currentLiveIndex + 1)
                                    + " / " + liveUrls.size(),
                            15, false),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(32)));
        } else if (!episodeUrls.isEmpty() && currentEpisodeIndex >= 0) {
            infoSidePanel.addView(text("Épisode "
                                    + (currentEpisodeIndex + 1)
                                    + " / " + episodeUrls.size(),
                            15, false),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(32)));
        }
        // Auto-close after 6 s; focus leaving the panel closes it sooner through its focus
        // listener.
        infoSidePanel.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfoSidePanel);
        handler.postDelayed(hideInfoSidePanel, 6000);
        showOverlay();
        if (homeLiveQuickRail != null) {
            homeLiveQuickRail.setVisibility(View.GONE);
        }
        // Taking focus is what lets the focus-loss listener close the panel later.
        infoSidePanel.requestFocus();
    }

    /**
     * Hides the panel and cancels its timer; restoreFocus is true only for BACK, which returns
     * focus to the info button.
     */
    private void closeInfoSidePanel(boolean restoreFocus) {
        if (infoSidePanel == null
                || infoSidePanel.getVisibility() != View.VISIBLE) {
            return;
        }
        handler.removeCallbacks(hideInfoSidePanel);
        infoSidePanel.setVisibility(View.GONE);
        showOverlay();
        if (restoreFocus && infoButton != null) {
            infoButton.requestFocus();
        }
    }

    /**
     * Shows a bundled placeholder immediately, then downloads the real logo on a new thread. The
     * bitmap is applied only if the URL still matches currentImageUrl, so a slow download from an
     * earlier channel does not overwrite the newer logo.
     */
    private void loadLogo(ImageView imageView, String url) {
        try (InputStream stream = getAssets().open("live_tv.png")) {
            imageView.setImageBitmap(android.graphics.BitmapFactory.decodeStream(stream));
        } catch (Exception ignored) {
            imageView.setImageResource(android.R.drawable.ic_media_play);
        }
        // A null or blank URL keeps the placeholder.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        // Timeouts of 8 s to connect and 10 s to read; any failure leaves the placeholder.
        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                try (InputStream input = connection.getInputStream()) {
                    bitmap = android.graphics.BitmapFactory.decodeStream(input);
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (bitmap != null) {
                Bitmap loaded = bitmap;
                runOnUiThread(() -> {
                    // Stale-result check on the main thread: a channel switch changes
                    // currentImageUrl first.
                    if (url.equals(currentImageUrl)) {
                        imageView.setImageBitmap(loaded);
                    }
                });
            }
        }, "channel-logo").start();
    }

    /**
     * White text with a drop shadow, size in sp, optionally bold; LocalizedTextView handles the
     * app language.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView view = new AppLanguage.LocalizedTextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setShadowLayer(4, 0, 2, Color.BLACK);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Formats milliseconds as h:mm:ss once an hour is reached, otherwise mm:ss: 3 725 000 gives
     * "1:02:05", 65 000 gives "01:05", and negative values give "00:00".
     */
    static String formatDuration(long milliseconds) {
        long totalSeconds = Math.max(0, milliseconds / 1000);
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(),
                    "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(),
                "%02d:%02d", minutes, seconds);
    }

    /**
     * Lists the supported audio tracks of the current tracks in the menu panel; choosing one
     * replaces any earlier audio override.
     */
    private void showAudioMenu() {
        if (player == null) {
            return;
        }
        prepareTransientPanel(audioButton);
        transientPanel.removeAllViews();
        TextView title = text("Audio", 20, true);
        transientPanel.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        List<TrackOption> choices = new ArrayList<>();
        // Only supported tracks are offered, each marked with whether it is selected now.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                choices.add(new TrackOption(group, index,
                        audioLabel(group.getTrackFormat(index)),
                        group.isTrackSelected(index)));
            }
        }

        // Automatic removes audio overrides and lets the selector's preferences decide again.
        Button automatic = choiceButton("Automatique", false);
        transientPanel.addView(automatic, choiceParams());
        automatic.setOnClickListener(v -> {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .build());
            hideTransientMenu();
        });

        // With no audio groups yet, only Automatic and a notice are shown.
        if (choices.isEmpty()) {
            TextView empty = text("Aucune piste audio détectée", 15, false);
            empty.setTextColor(0xffbfc8d2);
            empty.setPadding(dp(10), dp(12), dp(10), dp(12));
            transientPanel.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
        } else {
            for (TrackOption choice : choices) {
                Button button = choiceButton(
                        (choice.selected ? "✓  " : "") + choice.label,
                        choice.selected);
                transientPanel.addView(button, choiceParams());
                // Clears existing audio overrides before adding the new one, so only one audio
                // override applies.
                button.setOnClickListener(v -> {
                    TrackSelectionOverride override = new TrackSelectionOverride(
                            choice.group.getMediaTrackGroup(), choice.trackIndex);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .setOverrideForType(override)
                            .build());
                    hideTransientMenu();
                });
            }
        }

        // Focus starts on Automatic; the panel closes itself after 7 s without input.
        transientPanel.setVisibility(View.VISIBLE);
        automatic.requestFocus();
        handler.removeCallbacks(hideOverlay);
        scheduleTransientPanelClose();
    }

    /**
     * Builds the audio row text: the track's own label if present, else the language's display
     * name in the app locale with its first letter upper-cased, else a generic name; a
     * channel-count suffix follows.
     */
    private String audioLabel(Format format) {
        String explicitLabel = format.label == null ? "" : format.label.trim();
        String languageCode = format.language == null ? "" : format.language.trim();
        String language = "";
        // "und" (undetermined) and empty codes yield no language name.
        if (!languageCode.isEmpty() && !"und".equalsIgnoreCase(languageCode)) {
            language = Locale.forLanguageTag(languageCode)
                    .getDisplayLanguage(AppLanguage.locale(this));
            if (!language.isEmpty()) {
                language = language.substring(0, 1).toUpperCase(AppLanguage.locale(this))
                        + language.substring(1);
            }
        }
        // The explicit label wins over the language name.
        String label = explicitLabel.isEmpty() ? language : explicitLabel;
        if (label.isEmpty()) {
            label = "Piste audio";
        }
        // Suffix by channel count: 1 mono, 2 stereo, other counts as a number, for example 6 gives
        // "  •  6 canaux".
        if (format.channelCount > 0) {
            label += format.channelCount == 1
                    ? "  •  mono"
                    : format.channelCount == 2
                    ? "  •  stéréo"
                    : "  •  " + format.channelCount + " canaux";
        }
        return label;
    }

    /**
     * Keyboard and button entry point; focus returns to the subtitle button.
     */
    private void showSubtitleMenu() {
        showSubtitleMenu(subtitleButton);
    }

    /**
     * Subtitle menu whose return focus is the given button, so the settings menu can reopen it and
     * get focus back on its own button.
     */
    private void showSubtitleMenu(Button returnFocusButton) {
        if (player == null) {
            return;
        }
        prepareTransientPanel(returnFocusButton);
        transientPanel.removeAllViews();
        TextView title = text("Sous-titres", 20, true);
        transientPanel.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        List<TrackOption> choices = new ArrayList<>();
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                choices.add(new TrackOption(group, index,
                        subtitleLabel(group.getTrackFormat(index)),
                        group.isTrackSelected(index)));
            }
        }

        // Disabled state is read from the current parameters, which initializePlayer sets from the
        // subtitles-on setting.
        boolean disabled = player.getTrackSelectionParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        Button disableButton = choiceButton(
                (disabled ? "✓  " : "") + "Désactivés", disabled);
        transientPanel.addView(disableButton, choiceParams());
        disableButton.setOnClickListener(v -> {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
            hideTransientMenu();
        });

        // Automatic re-enables text tracks and clears overrides, letting the language preference
        // decide.
        Button automatic = choiceButton("Automatique", false);
        transientPanel.addView(automatic, choiceParams());
        automatic.setOnClickListener(v -> {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .build());
            hideTransientMenu();
        });

        if (choices.isEmpty()) {
            TextView empty = text("Aucune piste de sous-titres détectée", 15, false);
            empty.setTextColor(0xffbfc8d2);
            empty.setPadding(dp(10), dp(12), dp(10), dp(12));
            transientPanel.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        } else {
            for (TrackOption choice : choices) {
                Button button = choiceButton(
                        (choice.selected ? "✓  " : "") + choice.label,
                        choice.selected);
                transientPanel.addView(button, choiceParams());
                // Picking a track re-enables text and replaces any existing text override with
                // this one.
                button.setOnClickListener(v -> {
                    TrackSelectionOverride override = new TrackSelectionOverride(
                            choice.group.getMediaTrackGroup(), choice.trackIndex);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setOverrideForType(override)
                            .build());
                    hideTransientMenu();
                });
            }
        }

        transientPanel.setVisibility(View.VISIBLE);
        disableButton.requestFocus();
        handler.removeCallbacks(hideOverlay);
        scheduleTransientPanelClose();
    }

    /**
     * Subtitle row text: "Language  •  Label" when both exist and differ, otherwise whichever
     * exists, otherwise a generic name.
     */
    private String subtitleLabel(Format format) {
        String explicitLabel = format.label == null ? "" : format.label.trim();
        String languageCode = format.language == null ? "" : format.language.trim();
        String language = "";
        if (!languageCode.isEmpty() && !"und".equalsIgnoreCase(languageCode)) {
            language = Locale.forLanguageTag(languageCode)
                    .getDisplayLanguage(AppLanguage.locale(this));
            if (!language.isEmpty()) {
                language = language.substring(0, 1).toUpperCase(AppLanguage.locale(this))
                        + language.substring(1);
            }
        }
        // A label equal to the language name, ignoring case, is not repeated.
        if (!explicitLabel.isEmpty() && !language.isEmpty()
                && !explicitLabel.equalsIgnoreCase(language)) {
            return language + "  •  " + explicitLabel;
        }
        if (!language.isEmpty()) {
            return language;
        }
        if (!explicitLabel.isEmpty()) {
            return explicitLabel;
        }
        return "Piste de sous-titres";
    }

    /**
     * Playback settings menu: three resize modes plus shortcuts into the audio and subtitle menus.
     */
    private void showSettingsMenu() {
        prepareTransientPanel(settingsButton);
        transientPanel.removeAllViews();
        transientPanel.addView(text("Paramètres de lecture", 20, true),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        Button fit = choiceButton("Ajuster sans recadrage", false);
        Button fill = choiceButton("Remplir l’écran", false);
        Button zoom = choiceButton("Ajuster à la largeur", false);
        Button audio = choiceButton("Pistes audio", false);
        Button subtitles = choiceButton("Sous-titres", false);
        transientPanel.addView(fit, choiceParams());
        transientPanel.addView(fill, choiceParams());
        transientPanel.addView(zoom, choiceParams());
        transientPanel.addView(audio, choiceParams());
        transientPanel.addView(subtitles, choiceParams());
        fit.setOnClickListener(v -> {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            hideTransientMenu();
        });
        fill.setOnClickListener(v -> {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            hideTransientMenu();
        });
        zoom.setOnClickListener(v -> {
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            hideTransientMenu();
        });
        // The audio shortcut reopens the panel with audioButton as its return target, while the
        // subtitle shortcut returns to the settings button.
        audio.setOnClickListener(v -> showAudioMenu());
        subtitles.setOnClickListener(v -> showSubtitleMenu(settingsButton));
        transientPanel.setVisibility(View.VISIBLE);
        fit.requestFocus();
        handler.removeCallbacks(hideOverlay);
        scheduleTransientPanelClose();
    }

    /**
     * Fills the Home VOD bar: back on the left, the three transport buttons centered by two
     * weighted spacers, utility icons on the right, with subtitles left out in compact mode.
     */
    private void buildHomeVodControls(LinearLayout controls, boolean compact) {
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(4), 0, dp(4));
        backButton.setText("←  RETOUR");
        rewindButton.setText("\u221210");
        playPauseButton.setText("▶");
        forwardButton.setText("+10");
        infoButton.setText("ⓘ");
        episodesButton.setText("EP");
        audioButton.setText("A");
        subtitleButton.setText("CC");
        settingsButton.setText("⚙");
        backButton.setContentDescription("Retour");
        rewindButton.setContentDescription("Reculer de dix secondes");
        playPauseButton.setContentDescription("Lecture ou pause");
        forwardButton.setContentDescription("Avancer de dix secondes");
        infoButton.setContentDescription("Informations");
        episodesButton.setContentDescription("Episodes");
        audioButton.setContentDescription("Pistes audio");
        subtitleButton.setContentDescription("Sous-titres");
        settingsButton.setContentDescription("Reglages du lecteur");

        // The compact set leaves out subtitles, matching the focus chain chosen in onCreate.
        Button[] utilities = compact
                ? new Button[]{infoButton, episodesButton, audioButton, settingsButton}
                : new Button[]{infoButton, episodesButton, audioButton, subtitleButton, settingsButton};
        for (Button button : utilities) {
            button.setMinWidth(0);
            button.setMinHeight(0);
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setIncludeFontPadding(false);
            button.setTextSize(compact ? 10 : 12);
            button.setBackground(homeVodControlBackground(false, true));
        }
        for (Button button : new Button[]{rewindButton, playPauseButton, forwardButton}) {
            button.setMinWidth(0);
            button.setMinHeight(0);
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setIncludeFontPadding(false);
            button.setTextSize(button == playPauseButton
                    ? (compact ? 18 : 22) : (compact ? 11 : 13));
        }
        backButton.setTextSize(compact ? 9 : 11);
        backButton.setBackground(homeVodControlBackground(false, true));
        rewindButton.setBackground(homeVodControlBackground(false, false));
        playPauseButton.setBackground(homeVodControlBackground(true, false));
        forwardButton.setBackground(homeVodControlBackground(false, false));

        // The two zero-width spacers with weight 1 share the free space, which centers the
        // transport group.
        controls.addView(backButton, homeVodControlParams(compact ? 78 : 110, compact ? 40 : 48));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        controls.addView(rewindButton, homeVodControlParams(compact ? 44 : 56, compact ? 40 : 48));
        controls.addView(playPauseButton, homeVodControlParams(compact ? 54 : 68, compact ? 48 : 58));
        controls.addView(forwardButton, homeVodControlParams(compact ? 44 : 56, compact ? 40 : 48));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        for (Button button : utilities) {
            controls.addView(button, homeVodControlParams(compact ? 38 : 48, compact ? 36 : 42));
        }
    }

    /**
     * Fixed width and height in dp with 3 dp side margins.
     */
    private LinearLayout.LayoutParams homeVodControlParams(int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(width), dp(height));
        params.setMargins(dp(3), 0, dp(3), 0);
        return params;
    }

    /**
     * Home VOD button background; primary marks play/pause, and the second flag picks the utility
     * style with a smaller radius and a flatter idle fill.
     */
    private StateListDrawable homeVodControlBackground(boolean primary, boolean compact) {
        StateListDrawable states = new StateListDrawable();

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(primary ? 0xe6ffc875 : 0xe6f06d5e);
        focused.setCornerRadius(dp(primary ? 19 : compact ? 13 : 17));
        focused.setStroke(dp(2), 0xffffffff);

        GradientDrawable idle = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                primary
                        ? new int[]{0xc2f4b860, 0xc2f06d5e}
                        : compact
                        ? new int[]{0x52182a37, 0x52213442}
                        : new int[]{0x662a4050, 0x66192a37});
        idle.setCornerRadius(dp(primary ? 19 : compact ? 13 : 17));
        idle.setStroke(dp(1), primary ? 0xffffd89a : 0xff536b7c);

        // States are matched in order, so the empty default state must come last or it would hide
        // focused and pressed.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Episode row background; the selected row keeps a brighter idle fill and border.
     */
    private StateListDrawable homeVodEpisodeBackground(boolean selected) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xe6f06d5e);
        focused.setCornerRadius(dp(14));
        focused.setStroke(dp(2), 0xffffd08a);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(selected ? 0x80314a5a : 0x42192a37);
        idle.setCornerRadius(dp(14));
        idle.setStroke(dp(1), selected ? 0xccf4b860 : 0x99536b7c);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Rounded gradient used for the Home VOD menu, episode and info panels.
     */
    private GradientDrawable homeVodPanelBackground() {
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x70223442, 0x8208121a});
        panel.setCornerRadius(dp(22));
        panel.setStroke(dp(1), 0xb3526b7d);
        return panel;
    }

    /**
     * Fills the Home live bar with back, channels and a centered previous/play/next group, and
     * builds the side rail with the utility buttons. This is the only place homeLiveQuickRail is
     * created, so it stays null in other layouts.
     */
    private void buildHomeLiveControls(LinearLayout controls, boolean compact) {
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, dp(5), 0, dp(5));
        backButton.setText("←  Retour");
        channelsButton.setText("☰  Chaînes");
        previousButton.setText("‹");
        nextButton.setText("›");
        playPauseButton.setText("Ⅱ");
        backButton.setBackground(homeLiveControlBackground(false));
        channelsButton.setBackground(homeLiveControlBackground(false));
        previousButton.setBackground(homeLiveControlBackground(false));
        nextButton.setBackground(homeLiveControlBackground(false));
        playPauseButton.setBackground(homeLiveControlBackground(true));
        previousButton.setMinWidth(0);
        previousButton.setMinHeight(0);
        previousButton.setPadding(0, 0, 0, 0);
        previousButton.setGravity(Gravity.CENTER);
        previousButton.setIncludeFontPadding(false);
        nextButton.setMinWidth(0);
        nextButton.setMinHeight(0);
        nextButton.setPadding(0, 0, 0, 0);
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setIncludeFontPadding(false);
        previousButton.setTextSize(compact ? 20 : 30);
        nextButton.setTextSize(compact ? 20 : 30);

        controls.addView(backButton, homeLiveControlParams(compact ? 92 : 124, false));
        controls.addView(channelsButton, homeLiveControlParams(compact ? 100 : 138, false));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        controls.addView(previousButton, homeLiveControlParams(compact ? 44 : 58, false));
        controls.addView(playPauseButton, homeLiveControlParams(compact ? 54 : 70, true));
        controls.addView(nextButton, homeLiveControlParams(compact ? 44 : 58, false));
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        // The rail is added to the root, not to the overlay, so showOverlay and the hide tasks
        // toggle it separately.
        homeLiveQuickRail = new LinearLayout(this);
        homeLiveQuickRail.setOrientation(LinearLayout.VERTICAL);
        homeLiveQuickRail.setPadding(dp(8), dp(8), dp(8), dp(8));
        homeLiveQuickRail.setBackground(homeLiveRailBackground());
        infoButton.setText("ⓘ  Infos");
        favoriteButton.setText(isCurrentFavorite() ? "★  Favori" : "☆  Favori");
        recordButton.setText("●  Enregistrer");
        audioButton.setText("A  Audio");
        subtitleButton.setText("CC  Sous-titres");
        settingsButton.setText("⚙  Réglages");

        Button[] actions = compact
                ? new Button[]{favoriteButton, infoButton, recordButton, audioButton, settingsButton}
                : new Button[]{favoriteButton, infoButton, recordButton, audioButton, subtitleButton, settingsButton};
        for (Button button : actions) {
            button.setTextSize(compact ? 9 : 11);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(dp(13), 0, dp(8), 0);
            button.setBackground(homeLiveControlBackground(false));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(compact ? 36 : 43));
            params.setMargins(0, dp(3), 0, dp(3));
            homeLiveQuickRail.addView(button, params);
        }
        // Top-end position below the title area.
        FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(
                dp(compact ? 132 : 172),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        railParams.setMargins(0, dp(compact ? 48 : 72), dp(compact ? 12 : 28), 0);
        root.addView(homeLiveQuickRail, railParams);
    }

    /**
     * Height depends on phone size and whether the button is primary; width is given in dp.
     */
    private LinearLayout.LayoutParams homeLiveControlParams(int width, boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(width), dp(isPhone() ? (primary ? 50 : 44) : (primary ? 58 : 50)));
        params.setMargins(dp(4), 0, dp(4), 0);
        return params;
    }

    /**
     * Home live background: solid focus fill with a white stroke, idle fill otherwise; default
     * state last.
     */
    private StateListDrawable homeLiveControlBackground(boolean primary) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(primary ? 0xffffc875 : 0xfff06d5e);
        focused.setCornerRadius(dp(primary ? 20 : 15));
        focused.setStroke(dp(2), 0xffffffff);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(primary ? 0xe6f4b860 : 0x8f192a37);
        idle.setCornerRadius(dp(primary ? 20 : 15));
        idle.setStroke(dp(1), primary ? 0xffffd89a : 0xff536b7c);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Rounded gradient behind the Home live rail.
     */
    private GradientDrawable homeLiveRailBackground() {
        GradientDrawable rail = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99223442, 0xb30a141c});
        rail.setCornerRadius(dp(20));
        rail.setStroke(dp(1), 0xff536b7c);
        return rail;
    }

    /**
     * Left-aligned focusable row for menus and drawers; selected only changes the idle fill.
     */
    private Button choiceButton(String labelText, boolean selected) {
        Button button = new AppLanguage.LocalizedButton(this);
        button.setText(labelText);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(14), 0, dp(10), 0);
        button.setFocusable(true);
        button.setAllCaps(false);
        button.setBackground(buttonBackground(selected));
        return button;
    }

    /**
     * Bold, centered, focusable button with the standard background.
     */
    private Button transportButton(String labelText) {
        Button button = new AppLanguage.LocalizedButton(this);
        button.setText(labelText);
        button.setTextColor(Color.WHITE);
        button.setTextSize(18);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setAllCaps(false);
        button.setBackground(buttonBackground(false));
        return button;
    }

    /**
     * Icon and caption on one line joined by two spaces in the Home edition, on two lines
     * otherwise, with smaller text on phones.
     */
    private Button commandButton(String iconText, String labelText) {
        Button button = transportButton(isHomeEdition()
                ? iconText + "  " + labelText
                : iconText + "\n" + labelText);
        button.setTextSize(isPhone() ? 9 : isHomeEdition() ? 11 : 12);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(isPhone() ? 2 : 4), dp(2),
                dp(isPhone() ? 2 : 4), dp(2));
        return button;
    }

    /**
     * Width 0 with a weight, so bar buttons share the row; the primary weight is 0.86 in the Home
     * edition and 1.18 otherwise.
     */
    private LinearLayout.LayoutParams commandParams(boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                dp(isPhone() ? (primary ? 54 : 50) : isHomeEdition()
                        ? (primary ? 62 : 54) : (primary ? 70 : 64)),
                primary
                        ? isHomeEdition() ? 0.86f : 1.18f
                        : 1.0f);
        params.setMargins(dp(isPhone() ? 1 : isHomeEdition() ? 5 : 3),
                0, dp(isPhone() ? 1 : isHomeEdition() ? 5 : 3), 0);
        return params;
    }

    /**
     * Chains views left-to-right in the given order, generating ids when missing; the ends are not
     * linked, so for a, b, c focus stops at a and c.
     */
    private void linkHorizontalFocus(View... views) {
        for (int index = 0; index < views.length; index++) {
            View current = views[index];
            if (current.getId() == View.NO_ID) {
                current.setId(View.generateViewId());
            }
            if (index > 0) {
                current.setNextFocusLeftId(views[index - 1].getId());
            }
            if (index + 1 < views.length) {
                View next = views[index + 1];
                if (next.getId() == View.NO_ID) {
                    next.setId(View.generateViewId());
                }
                current.setNextFocusRightId(next.getId());
            }
        }
    }

    /**
     * Same chaining for up and down, also without wrapping.
     */
    private void linkVerticalFocus(View... views) {
        for (int index = 0; index < views.length; index++) {
            View current = views[index];
            if (current.getId() == View.NO_ID) {
                current.setId(View.generateViewId());
            }
            if (index > 0) {
                current.setNextFocusUpId(views[index - 1].getId());
            }
            if (index + 1 < views.length) {
                View next = views[index + 1];
                if (next.getId() == View.NO_ID) {
                    next.setId(View.generateViewId());
                }
                current.setNextFocusDownId(next.getId());
            }
        }
    }

    private LinearLayout.LayoutParams transportParams(boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(primary ? 70 : 58), dp(primary ? 58 : 50));
        params.setMargins(dp(5), 0, dp(5), 0);
        return params;
    }

    /**
     * Full-width row, 40 dp on phones and 48 dp otherwise, with small vertical margins.
     */
    private LinearLayout.LayoutParams choiceParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(isPhone() ? 40 : 48));
        params.setMargins(0, dp(isPhone() ? 2 : 3),
                0, dp(isPhone() ? 2 : 3));
        return params;
    }

    /**
     * Rounded chip background for VOD utility buttons, with Home edition colors when that edition
     * applies.
     */
    private StateListDrawable vodChipBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(isHomeEdition() ? 0xfff06d5e : 0xff2fe8c9);
        focused.setCornerRadius(dp(isHomeEdition() ? 12 : 24));
        if (isHomeEdition()) {
            focused.setStroke(dp(2), 0xffffc875);
        }
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(isHomeEdition() ? 0xe6192a37 : 0x40ffffff);
        idle.setCornerRadius(dp(isHomeEdition() ? 12 : 24));
        idle.setStroke(dp(1), isHomeEdition() ? 0xff536b7c : 0x40ffffff);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Play/pause background: an oval outside the Home edition, where the zero corner radius has no
     * effect, and a rounded rectangle inside it.
     */
    private StateListDrawable primaryTransportBackground() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setShape(isHomeEdition()
                ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        focused.setColor(isHomeEdition() ? 0xfff4b860 : 0xff2fe8c9);
        focused.setCornerRadius(dp(isHomeEdition() ? 18 : 0));
        focused.setStroke(dp(3), 0xffffffff);
        GradientDrawable idle = new GradientDrawable();
        idle.setShape(isHomeEdition()
                ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        idle.setColor(isHomeEdition() ? 0xfff06d5e : 0xff1b7e70);
        idle.setCornerRadius(dp(isHomeEdition() ? 18 : 0));
        idle.setStroke(dp(1), isHomeEdition() ? 0xffffc875 : 0xff6e7b88);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Shared button background; selected only changes the idle color.
     */
    private StateListDrawable buttonBackground(boolean selected) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(isHomeEdition() ? 0xfff06d5e : 0xff1da5b1);
        focused.setCornerRadius(dp(isHomeEdition() ? 16 : 8));
        focused.setStroke(dp(2), isHomeEdition() ? 0xffffc875 : 0xffffffff);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(isHomeEdition()
                ? selected ? 0xe62b4353 : 0xd9192a37
                : selected ? 0xb3276a72 : 0x993b4350);
        idle.setCornerRadius(dp(isHomeEdition() ? 16 : 8));
        idle.setStroke(dp(1), isHomeEdition() ? 0xff536b7c : 0xff6e7b88);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Drawer row background; the selected channel or episode keeps a highlighted idle fill.
     */
    private StateListDrawable channelRowBackground(boolean selected) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(isHomeEdition() ? 0xfff06d5e : 0xe612b8c5);
        focused.setCornerRadius(dp(isHomeEdition() ? 16 : 8));
        focused.setStroke(dp(2), isHomeEdition() ? 0xffffc875 : 0xffffffff);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(isHomeEdition()
                ? selected ? 0xe62b4353 : 0xd9192a37
                : selected ? 0x88276a72 : 0x663b4350);
        idle.setCornerRadius(dp(isHomeEdition() ? 16 : 8));
        idle.setStroke(dp(1), isHomeEdition() ? 0xff536b7c : 0xaa9bb1c2);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        return states;
    }

    /**
     * Background for the transient menu panel outside Home VOD.
     */
    private GradientDrawable panelBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                isHomeEdition()
                        ? new int[]{0xf0223442, 0xfa0a141c}
                        : new int[]{0xb82c3542, 0xc40e141c});
        background.setCornerRadius(dp(isHomeEdition() ? 20 : 12));
        background.setStroke(dp(isHomeEdition() ? 1 : 2),
                isHomeEdition() ? 0xff526b7d : 0xff7d8c9b);
        return background;
    }

    /**
     * Background for the channel and episode drawers and the info panel.
     */
    private GradientDrawable drawerBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                isHomeEdition()
                        ? new int[]{0xf0223442, 0xfa08121a}
                        : new int[]{0x8f283542, 0xa30a1119});
        background.setCornerRadius(dp(isHomeEdition() ? 22 : 14));
        background.setStroke(dp(isHomeEdition() ? 1 : 2),
                isHomeEdition() ? 0xff526b7d : 0xccb9d9e8);
        return background;
    }

    /**
     * Closes the menu at once, cancels its timer and returns focus to the recorded button, or to
     * the video if none was recorded.
     */
    private void hideTransientMenu() {
        handler.removeCallbacks(hideTransientPanel);
        transientPanel.setVisibility(View.GONE);
        showOverlay();
        if (transientReturnButton != null) {
            transientReturnButton.requestFocus();
        } else {
            playerView.requestFocus();
        }
    }

    /**
     * Run before filling the menu panel: records where focus returns, then hides every other panel
     * and the rail and cancels their timers.
     */
    private void prepareTransientPanel(Button returnFocusButton) {
        transientReturnButton = returnFocusButton;
        handler.removeCallbacks(hideChannelPanel);
        handler.removeCallbacks(hideEpisodePanel);
        handler.removeCallbacks(hideInfoSidePanel);
        if (channelPanel != null) {
            channelPanel.setVisibility(View.GONE);
        }
        if (episodePanel != null) {
            episodePanel.setVisibility(View.GONE);
        }
        if (infoSidePanel != null) {
            infoSidePanel.setVisibility(View.GONE);
        }
        if (homeLiveQuickRail != null) {
            homeLiveQuickRail.setVisibility(View.GONE);
        }
    }

    /**
     * Each key press inside the menu calls this again, keeping it open while in use.
     */
    private void scheduleTransientPanelClose() {
        handler.removeCallbacks(hideTransientPanel);
        handler.postDelayed(hideTransientPanel, 7000);
    }

    /**
     * Closes only the menu and info panels; the drawers are handled by their own toggles.
     */
    private void closeTransientPanels() {
        handler.removeCallbacks(hideTransientPanel);
        handler.removeCallbacks(hideInfoSidePanel);
        if (transientPanel != null) {
            transientPanel.setVisibility(View.GONE);
        }
        if (infoSidePanel != null) {
            infoSidePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Snapshot of one track taken when the menu was built: its group, index, label and whether it
     * was selected then.
     */
    private static final class TrackOption {
        final Tracks.Group group;
        final int trackIndex;
        final String label;
        final boolean selected;

        TrackOption(Tracks.Group group, int trackIndex, String label, boolean selected) {
            this.group = group;
            this.trackIndex = trackIndex;
            this.label = label;
            this.selected = selected;
        }
    }

    /**
     * Ordered recovery chain for player errors; the first matching step returns. Live-window
     * catch-up, decoder downgrade, replay container swap and user-agent rotation come before timed
     * reconnects, and anything left over ends as an error message.
     */
    private void recoverOrShowError(PlaybackException error) {
        // Derrière la fenêtre du direct : retour à la position par défaut.
        if (player != null
                && error.errorCode
                == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Catching up re-prepares the same item at the live edge and does not count as a
            // recovery attempt.
            message.setText("Rattrapage du direct…");
            message.setVisibility(View.VISIBLE);
            player.seekToDefaultPosition();
            player.prepare();
            player.play();
            return;
        }
        // Decoder failures get one attempt at the lowest bitrate, then a scheduled reopen that
        // counts toward the limit.
        if (isDecoderError(error)
                && !decoderFallbackAttempted
                && player != null
                && trackSelector != null) {
            decoderFallbackAttempted = true;
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setForceHighestSupportedBitrate(false)
                    .setForceLowestBitrate(true));
            message.setText("Mode de compatibilité vidéo…");
            message.setVisibility(View.VISIBLE);
            scheduleStreamRecovery("Adaptation du décodage");
            return;
        }

        // Replay : une seule tentative avec l'autre conteneur (TS ou HLS).
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                && isCatchupStream(streamUrl)
                && !replayContainerFallbackAttempted) {
            // The URL's .ts and .m3u8 endings are swapped, so the rebuilt player reads the other
            // container.
            String alternative = alternateCatchupUrl(streamUrl);
            if (!alternative.equals(streamUrl)) {
                replayContainerFallbackAttempted = true;
                streamUrl = alternative;
                rebuildPlayerForCompatibility("Adaptation du format Replay");
                return;
            }
        }

        // Refus HTTP : essaie l'agent utilisateur suivant de la liste.
        if ((error.errorCode
                == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                || error.errorCode
                == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                && userAgentIndex + 1 < PLAYBACK_USER_AGENTS.length) {
            // With four agents, up to three rebuilds follow in turn; after the last, bad HTTP
            // status falls through to the network-failure handling below.
            userAgentIndex++;
            rebuildPlayerForCompatibility("Compatibilité serveur "
                    + (userAgentIndex + 1) + "/"
                    + PLAYBACK_USER_AGENTS.length);
            return;
        }
        // These codes count as transient connection trouble; bad HTTP status and reclaimed decoder
        // resources are grouped with them.
        boolean networkFailure = error.errorCode
                == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode
                == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || error.errorCode
                == PlaybackException.ERROR_CODE_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_DISCONNECTED
                || error.errorCode
                == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED;
        // Without a network there is only a wait; handleNetworkAvailable reopens the stream later.
        if (networkFailure && !networkAvailable) {
            waitForNetwork("Connexion réseau perdue");
            return;
        }
        // With a network, a backoff reconnect is queued.
        if (networkFailure && player != null) {
            scheduleStreamRecovery("Connexion interrompue");
            return;
        }
        // Final message with a readable cause; play/pause then retries through togglePlayback.
        showError(getString(R.string.player_error)
                + "\n\n" + readableError(error)
                + "\n\nAppuyez sur Lecture/Pause pour réessayer.\n"
                + getString(R.string.back_hint));
    }

    /**
     * Decoder failures eligible for the lower-bitrate fallback.
     */
    private boolean isDecoderError(PlaybackException error) {
        return error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED;
    }

    /**
     * Queues one reopen with exponential backoff, showing the reason and attempt count. It does
     * nothing without a player, after onStop, or while one is already queued.
     */
    private void scheduleStreamRecovery(String reason) {
        if (player == null || stopped || pendingRecovery != null) {
            return;
        }
        // At the limit the player stays as it is and only the final message is shown.
        if (recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) {
            showError("Le flux reste indisponible après "
                    + MAX_RECOVERY_ATTEMPTS + " tentatives.\n\n"
                    + "Vérifiez votre connexion ou essayez une autre chaîne.\n\n"
                    + "Appuyez sur Lecture/Pause pour réessayer.");
            return;
        }
        recoveryAttempts++;
        // 1000 ms times 2^(attempt-1), exponent capped at 4 and result at 15 000 ms: attempts 1 to
        // 5 wait 1, 2, 4, 8 and 15 s.
        long delay = Math.min(15_000L, 1_000L * (1L << Math.min(recoveryAttempts - 1, 4)));
        message.setText(reason + "\nReconnexion "
                + recoveryAttempts + "/" + MAX_RECOVERY_ATTEMPTS + " dans "
                + Math.max(1, (delay + 999L) / 1000L) + " s…");
        message.setVisibility(View.VISIBLE);
        // Cleared before reopening so a failure of the reopened stream can schedule the next
        // attempt.
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (!stopped && player != null) {
                reopenCurrentStream();
            }
        };
        handler.postDelayed(pendingRecovery, delay);
    }

    /**
     * Reloads the current URL into the same player: VOD keeps its position, live returns to the
     * default position.
     */
    private void reopenCurrentStream() {
        if (player == null || streamUrl == null || streamUrl.trim().isEmpty()) {
            return;
        }
        // Live, not resumable, always uses the default position, which is the live edge.
        long resumePosition = resumable
                ? Math.max(0L, player.getCurrentPosition()) : C.TIME_UNSET;
        player.setMediaItem(adaptiveMediaItem(streamUrl));
        if (resumePosition != C.TIME_UNSET && resumePosition > 0L) {
            player.seekTo(resumePosition);
        } else {
            player.seekToDefaultPosition();
        }
        player.prepare();
        player.play();
    }

    /**
     * Adds a MIME hint from the URL path with the query string removed; other URLs get no hint, so
     * the media source factory infers the format.
     */
    private androidx.media3.common.MediaItem adaptiveMediaItem(String url) {
        androidx.media3.common.MediaItem.Builder builder =
                new androidx.media3.common.MediaItem.Builder().setUri(url);
        // Lower-cased and cut at '?', so "a/b.M3U8?k=1" is checked as "a/b.m3u8".
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        // HLS for ".m3u8" endings or "/hls/" paths; MPEG-TS for ".ts" endings or timeshift paths.
        if (lower.endsWith(".m3u8") || lower.contains("/hls/")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lower.endsWith(".ts") || isCatchupStream(lower)) {
            // Fichiers .ts et flux Replay (timeshift) : lus en MPEG-TS.
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        }
        return builder.build();
    }

    /**
     * A replay stream is recognised only by "/timeshift/" in the URL, ignoring case.
     */
    private boolean isCatchupStream(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).contains("/timeshift/");
    }

    /**
     * Swaps the .ts and .m3u8 endings of the path and keeps any query: "a/b.ts?k=1" becomes
     * "a/b.m3u8?k=1". Other URLs come back unchanged, which the caller checks for; null gives "".
     */
    private String alternateCatchupUrl(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        String base = query >= 0 ? url.substring(0, query) : url;
        String suffix = query >= 0 ? url.substring(query) : "";
        String lower = base.toLowerCase(Locale.ROOT);
        // Case is checked on a lower-cased copy, but the original characters of the rest are kept.
        if (lower.endsWith(".ts")) {
            return base.substring(0, base.length() - 3) + ".m3u8" + suffix;
        }
        if (lower.endsWith(".m3u8")) {
            return base.substring(0, base.length() - 5) + ".ts" + suffix;
        }
        return url;
    }

    /**
     * Saves the position, releases the player and rebuilds it 350 ms later with the updated URL or
     * user agent. The rebuild reloads the saved position, so the resume logic runs again.
     */
    private void rebuildPlayerForCompatibility(String reason) {
        if (rebuildingPlayer || stopped) {
            return;
        }
        rebuildingPlayer = true;
        message.setText(reason + "…");
        message.setVisibility(View.VISIBLE);
        // Forced save before release so the rebuilt player can pick up the position.
        savePlaybackPosition(true);
        cancelPendingRecovery();
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        // rebuildingPlayer is cleared inside the delayed task, so requests during the gap are
        // dropped.
        handler.postDelayed(() -> {
            rebuildingPlayer = false;
            if (!stopped) {
                initializePlayer();
            }
        }, 350);
    }

    /**
     * Restarts the 30 s timer; only the last playing or ready event counts.
     */
    private void scheduleStablePlaybackReset() {
        handler.removeCallbacks(stablePlaybackReset);
        handler.postDelayed(stablePlaybackReset, 30_000L);
    }

    /**
     * Removes the queued reconnect, if any, and clears the marker so a new one can be scheduled.
     */
    private void cancelPendingRecovery() {
        if (pendingRecovery != null) {
            handler.removeCallbacks(pendingRecovery);
            pendingRecovery = null;
        }
    }

    /**
     * Gives a new start or item a clean slate: no queued reconnect, zero attempts, all one-shot
     * fallbacks available, the first user agent and no stall timing.
     */
    private void resetRecoveryState() {
        cancelPendingRecovery();
        handler.removeCallbacks(stablePlaybackReset);
        recoveryAttempts = 0;
        decoderFallbackAttempted = false;
        replayContainerFallbackAttempted = false;
        userAgentIndex = 0;
        rebuildingPlayer = false;
        lastObservedPosition = C.TIME_UNSET;
        stalledSinceMs = 0L;
    }

    /**
     * Maps error codes to user-facing French explanations; the checks run in order, so the replay
     * container message comes before the generic decoder one.
     */
    private String readableError(PlaybackException error) {
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
            return "Le serveur ne répond pas ou la connexion réseau est instable.";
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "Le serveur refuse ce flux. Le lien peut être expiré ou limité.";
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
            return "Le flux demandé n’existe plus sur le serveur.";
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE) {
            return "Le serveur a renvoyé une page à la place d’une vidéo.";
        }
        if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            return "Le codec de cette vidéo n’est pas pris en charge par cet appareil.";
        }
        // The container message applies only to replay URLs; other container errors fall to the
        // generic text with the code name.
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                && isCatchupStream(streamUrl)) {
            return "Le serveur Replay n’a fourni ni flux MPEG-TS ni flux HLS lisible.";
        }
        if (isDecoderError(error)) {
            return "Le décodeur de l’appareil n’arrive pas à lire correctement ce flux.";
        }
        // Last resort shows the media3 error code name.
        return "Format vidéo ou serveur non compatible ("
                + error.getErrorCodeName() + ").";
    }

    /**
     * Pauses during the question and resumes only if it was playing when asked; confirming sets
     * exitConfirmed and finishes.
     */
    private void confirmExitPlayback() {
        boolean wasPlaying = player != null && player.isPlaying();
        if (player != null && wasPlaying) {
            player.pause();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(AppLanguage.text(this, "Quitter la lecture ?"))
                .setMessage(currentName == null
                        ? AppLanguage.text(this, "Voulez-vous quitter ?")
                        : AppLanguage.isEnglish(this)
                        ? "Do you want to exit “" + currentName + "”?"
                        : "Voulez-vous quitter « " + currentName + " » ?")
                .setNegativeButton(AppLanguage.text(this, "Annuler"), (dialog, which) -> {
                    if (player != null && wasPlaying) {
                        player.play();
                    }
                })
                .setPositiveButton(AppLanguage.text(this, "Quitter"), (dialog, which) -> {
                    // Set before finishing so any further BACK skips the dialog.
                    exitConfirmed = true;
                    finish();
                })
                .setOnCancelListener(dialog -> {
                    if (player != null && wasPlaying) {
                        player.play();
                    }
                });
        builder.show();
    }

    /**
     * Shows the text and the controls; the text stays until a READY state or another message
     * replaces it.
     */
    private void showError(String value) {
        message.setText(value);
        message.setVisibility(View.VISIBLE);
        showOverlay();
    }

    /**
     * Routes remote keys by priority: an open channel drawer, episode drawer or menu takes the
     * keys first, then the info panel, then BACK, then the general shortcuts. Every key down
     * inside an open panel restarts its 7 s close timer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // While the channel drawer is open, BACK closes it; other keys navigate inside it.
        if (channelPanel != null
                && channelPanel.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                scheduleChannelPanelClose();
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    channelPanel.setVisibility(View.GONE);
                    handler.removeCallbacks(hideChannelPanel);
                    channelsButton.requestFocus();
                    showOverlay();
                    return true;
                }
            }
            // Default handling runs first so that focus has already moved when the posted check
            // runs.
            boolean handled = super.dispatchKeyEvent(event);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // If focus has left the drawer, for example past its edge, the drawer closes.
                handler.post(() -> {
                    View focused = getCurrentFocus();
                    if (channelPanel != null
                            && channelPanel.getVisibility() == View.VISIBLE
                            && !isInside(focused, channelPanel)) {
                        channelPanel.setVisibility(View.GONE);
                        handler.removeCallbacks(hideChannelPanel);
                        showOverlay();
                    }
                });
            }
            return handled;
        }
        // The episode drawer gets the same BACK handling without the focus-leave check.
        if (episodePanel != null
                && episodePanel.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                scheduleEpisodePanelClose();
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    episodePanel.setVisibility(View.GONE);
                    handler.removeCallbacks(hideEpisodePanel);
                    episodesButton.requestFocus();
                    showOverlay();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
        // An open menu panel closes on BACK through hideTransientMenu, which returns focus.
        if (transientPanel != null
                && transientPanel.getVisibility() == View.VISIBLE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                scheduleTransientPanelClose();
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hideTransientMenu();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        // BACK on an open info panel closes it and restores focus to the info button.
        if (infoSidePanel != null
                && infoSidePanel.getVisibility() == View.VISIBLE
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            closeInfoSidePanel(true);
            return true;
        }

        // Retour en VOD : confirmation avant de quitter la lecture.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only key down is intercepted; BACK key up goes to the default handler.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.dispatchKeyEvent(event);
            }
            // VOD asks before leaving unless already confirmed; live leaves through the default
            // BACK handling.
            if (liveUrls.isEmpty() && !exitConfirmed) {
                confirmExitPlayback();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        // Any other key down reveals the controls and restarts their hide timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            showOverlay();
            if (player == null) {
                return super.dispatchKeyEvent(event);
            }
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
                showSettingsMenu();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                showSubtitleMenu();
                return true;
            }
            // Center, Enter and play/pause keys: media play/pause always toggles; otherwise a
            // focused button other than play/pause is clicked directly.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    togglePlayback();
                    return true;
                }
                // Focus may be null or a non-button view such as the video surface.
                View focused = getCurrentFocus();
                if (focused instanceof Button && focused != playPauseButton) {
                    focused.performClick();
                    return true;
                }
                if (audioButton.hasFocus()) {
                    showAudioMenu();
                    return true;
                }
                if (subtitleButton.hasFocus()) {
                    showSubtitleMenu();
                    return true;
                }
                // Focus outside the transport buttons, for example on the video, toggles playback.
                if (!previousButton.hasFocus()
                        && !rewindButton.hasFocus()
                        && !playPauseButton.hasFocus()
                        && !forwardButton.hasFocus()
                        && !nextButton.hasFocus()) {
                    togglePlayback();
                    return true;
                }
                // Reached when play/pause has focus, so the click goes through its listener to
                // togglePlayback.
                getCurrentFocus().performClick();
                return true;
            }

            // True when any bar button has focus; left and right then move focus instead of
            // seeking.
            boolean navigatingControlBar = previousButton.hasFocus()
                    || rewindButton.hasFocus()
                    || playPauseButton.hasFocus()
                    || forwardButton.hasFocus()
                    || nextButton.hasFocus()
                    || backButton.hasFocus()
                    || channelsButton.hasFocus()
                    || favoriteButton.hasFocus()
                    || infoButton.hasFocus()
                    || settingsButton.hasFocus()
                    || audioButton.hasFocus()
                    || subtitleButton.hasFocus()
                    || recordButton.hasFocus()
                    || episodesButton.hasFocus();
            // In the Home live rail, up and down move between rail items instead of using the
            // shortcuts below.
            boolean navigatingHomeLiveRow = isHomeEdition()
                    && !liveUrls.isEmpty()
                    && (favoriteButton.hasFocus()
                    || infoButton.hasFocus()
                    || recordButton.hasFocus()
                    || audioButton.hasFocus()
                    || subtitleButton.hasFocus()
                    || settingsButton.hasFocus());
            // Left/right between bar buttons use the focus links set up in onCreate.
            if (navigatingControlBar
                    && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return super.dispatchKeyEvent(event);
            }
            if (navigatingHomeLiveRow
                    && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                return super.dispatchKeyEvent(event);
            }
            // In VOD, left and right with no bar button focused seek by the player's increments.
            if (liveUrls.isEmpty()
                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    && player.isCurrentMediaItemSeekable()) {
                player.seekBack();
                return true;
            }
            if (liveUrls.isEmpty()
                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    && player.isCurrentMediaItemSeekable()) {
                player.seekForward();
                return true;
            }
            // Down from the bar jumps to the audio button; from anywhere else it focuses
            // play/pause.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (navigatingControlBar) {
                    audioButton.requestFocus();
                } else {
                    playPauseButton.requestFocus();
                }
                return true;
            }
            // Up from audio or subtitles returns to play/pause; from anywhere else it sends focus
            // to the video view.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (audioButton.hasFocus() || subtitleButton.hasFocus()) {
                    playPauseButton.requestFocus();
                } else {
                    playerView.requestFocus();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Walks up the parent chain; true when the view is the container or sits inside it, false for
     * a null view.
     */
    private boolean isInside(View view, View container) {
        if (view == null || container == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == container) {
                return true;
            }
            android.view.ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Forced save on every pause so a resume point exists even if the activity goes no further.
     */
    @Override
    protected void onPause() {
        savePlaybackPosition(true);
        super.onPause();
    }

    /**
     * Tears down in an order that prevents restarts: the stopped flag first, then network
     * monitoring, every handler task, any recording, and the player after a final position save.
     */
    @Override
    protected void onStop() {
        // Set first so any posted task still running sees the activity stopped.
        stopped = true;
        unregisterNetworkMonitoring();
        // Removes the progress loop, overlay timers, queued reconnects and delayed rebuilds
        // together.
        handler.removeCallbacksAndMessages(null);
        if (recording) {
            stopRecording();
        }
        // Saving needs the live player, so it happens before release.
        if (player != null) {
            savePlaybackPosition(true);
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        super.onStop();
    }

    /**
     * Suit le réseau par défaut pour suspendre la lecture à la perte de
     * connexion et la reprendre à son retour.
     */
    private void registerNetworkMonitoring() {
        // The service lookup runs on each start; an existing callback ends the method early.
        connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // An existing callback means monitoring is already active; without a ConnectivityManager
        // nothing is monitored.
        if (connectivityManager == null || networkCallback != null) {
            return;
        }
        networkAvailable = isNetworkAvailable();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network callbacks arrive off the main thread, so every reaction is posted to the
                // main handler.
                handler.post(() -> handleNetworkAvailable());
            }

            @Override
            public void onLost(Network network) {
                // Losing one network is not enough; playback pauses only if the active network is
                // also unusable.
                handler.post(() -> {
                    if (!isNetworkAvailable()) {
                        handleNetworkLost();
                    }
                });
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities capabilities) {
                // Capability changes can signal either recovery or loss; a change to an unusable
                // network pauses only if no other usable network is active.
                handler.post(() -> {
                    if (isUsableNetwork(capabilities)) {
                        handleNetworkAvailable();
                    } else if (!isNetworkAvailable()) {
                        handleNetworkLost();
                    }
                });
            }
        };
        // If registration throws, networkCallback is cleared so a later start can try again.
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception error) {
            networkCallback = null;
        }
    }

    /**
     * Always clears the field so the next onStart registers a fresh callback.
     */
    private void unregisterNetworkMonitoring() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;
    }

    /**
     * No ConnectivityManager counts as available; otherwise the active network must have a usable
     * transport.
     */
    private boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return true;
        }
        Network active = connectivityManager.getActiveNetwork();
        return active != null
                && isUsableNetwork(connectivityManager.getNetworkCapabilities(active));
    }

    /**
     * Usable means Wi-Fi, Ethernet, cellular or VPN transport; only the transport is checked, not
     * internet validation.
     */
    private boolean isUsableNetwork(NetworkCapabilities capabilities) {
        return capabilities != null
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    /**
     * Pauses playback and cancels any queued reconnect when the network goes; it only acts again
     * after the network has come back.
     */
    private void handleNetworkLost() {
        if (!networkAvailable && waitingForNetwork) {
            return;
        }
        networkAvailable = false;
        waitingForNetwork = true;
        cancelPendingRecovery();
        if (player != null) {
            player.pause();
        }
        message.setText("Réseau interrompu\nEn attente du Wi\u2011Fi ou de l’Ethernet…");
        message.setVisibility(View.VISIBLE);
        logNetworkEvent("Réseau perdu");
    }

    /**
     * Marks the wait so the network callback resumes playback; networkAvailable is left unchanged.
     */
    private void waitForNetwork(String reason) {
        waitingForNetwork = true;
        cancelPendingRecovery();
        message.setText(reason + "\nReprise automatique dès le retour du réseau…");
        message.setVisibility(View.VISIBLE);
        logNetworkEvent(reason);
    }

    /**
     * Acts only if a network wait was in progress: it clears the wait and reopens the stream after
     * 800 ms with a fresh attempt count.
     */
    private void handleNetworkAvailable() {
        boolean wasUnavailable = waitingForNetwork;
        networkAvailable = true;
        if (!wasUnavailable || stopped) {
            return;
        }
        waitingForNetwork = false;
        message.setText("Réseau rétabli\nReconnexion au flux…");
        message.setVisibility(View.VISIBLE);
        logNetworkEvent("Réseau rétabli");

        // Court délai avant de rouvrir le flux.
        handler.postDelayed(() -> {
            // Rechecked after the delay, since the network or the activity may have gone in the
            // meantime.
            if (!stopped && networkAvailable) {
                recoveryAttempts = 0;
                if (player == null) {
                    initializePlayer();
                } else {
                    reopenCurrentStream();
                }
            }
        }, 800L);
    }

    /**
     * Keeps a rolling log of network events in preferences, newest first, limited to 12 lines.
     */
    private void logNetworkEvent(String event) {
        SharedPreferences preferences = getSharedPreferences(
                "network_diagnostics", MODE_PRIVATE);
        String previous = preferences.getString("events", "");
        String line = new SimpleDateFormat(
                "dd/MM HH:mm:ss", Locale.getDefault())
                .format(new Date()) + "  " + event;
        // Prepends the new line, so with 12 lines already stored the oldest is dropped.
        String updated = line + (previous.isEmpty() ? "" : "\n" + previous);
        String[] lines = updated.split("\n");
        StringBuilder bounded = new StringBuilder();
        // Copies at most the first 12 lines back, joined by newlines.
        for (int index = 0; index < Math.min(12, lines.length); index++) {
            if (index > 0) {
                bounded.append('\n');
            }
            bounded.append(lines[index]);
        }
        preferences.edit().putString("events", bounded.toString()).apply();
    }

    /**
     * Démarre ou arrête la capture du flux courant dans un fichier .ts.
     */
    private void toggleRecording() {
        // Stopping needs no check; starting a new recording requires Premium access.
        if (recording) {
            stopRecording();
        } else if (!TrialManager.hasPremiumAccess(this)) {
            info("Fonction Premium",
                    "L'essai Premium est terminé. La création d'un nouvel "
                            + "enregistrement nécessite une licence Premium.");
        } else {
            startRecording();
        }
    }

    /**
     * Starts capturing the current URL to a timestamped .ts file on its own thread, updating the
     * button and badge. Ignored while already recording or without a URL.
     */
    private void startRecording() {
        if (recording || streamUrl == null || streamUrl.trim().isEmpty()) {
            return;
        }
        // The folder comes from RecordingManager and is created if missing; failure shows a dialog
        // and stops.
        File directory = recordingManager.getRecordingDirectory();
        if (!directory.exists() && !directory.mkdirs()) {
            info("Enregistrement impossible",
                    "Le dossier d’enregistrement n’a pas pu être créé.");
            return;
        }
        // Keeps ASCII letters, digits, the À–ÿ range, underscore, space and hyphen, so "News 24/7"
        // becomes "News 247"; an empty result falls back to "chaine".
        String safeName = (currentName == null ? "chaine" : currentName)
                .replaceAll("[^a-zA-Z0-9À-ÿ_ -]", "").trim();
        if (safeName.isEmpty()) {
            safeName = "chaine";
        }
        // Millisecond timestamp with a fixed locale so file names never depend on the device
        // language.
        String timestamp = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss-SSS", Locale.FRANCE).format(new Date());
        // Result looks like "name_yyyy-MM-dd_HH-mm-ss-SSS.ts"; the same File object is kept in the
        // field for the identity checks below.
        File targetFile = recordingFile = new File(directory, safeName + "_" + timestamp + ".ts");
        recording = true;
        recordingStartedAt = System.currentTimeMillis();
        recordButton.setText(isHomeEdition() ? "■  Arrêter" : "⏹\nArrêter");
        recordingIndicator.setVisibility(View.VISIBLE);

        // The URL is copied, so a channel switch during recording does not change the source.
        final String sourceUrl = streamUrl;
        // Copies the HTTP body in 64 KB chunks until the stream ends, recording is cleared, or a
        // newer recording replaces the target file.
        recordingThread = new Thread(() -> {
            HttpURLConnection connection = null;
            try (OutputStream output = new BufferedOutputStream(
                    new FileOutputStream(targetFile))) {
                // Here `this` is the activity, since lambdas do not introduce their own `this`.
                synchronized (this) {
                    recordingStream = output;
                }
                connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Capture requests always send the same fixed user agent, independent of
                // userAgentIndex.
                connection.setRequestProperty("User-Agent", "VLC/3.0.21 LibVLC/3.0.21");
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    // Checked before each blocking read, so a stop takes effect only after the
                    // current read returns or times out.
                    while (recording && recordingFile == targetFile
                            && (count = input.read(buffer)) >= 0) {
                        output.write(buffer, 0, count);
                    }
                }
            } catch (Exception error) {
                // A failure is reported only if the user had not already stopped the recording.
                handler.post(() -> {
                    if (recording) {
                        info("Enregistrement interrompu",
                                "La capture du flux a été interrompue.");
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                synchronized (this) {
                    recordingStream = null;
                }
                // The UI is reset only if this thread's file is still the current one, so a
                // finishing old thread does not reset a newer recording's state.
                handler.post(() -> {
                    if (recordingFile == targetFile) {
                        resetRecordingUi();
                    }
                });
            }
        }, "recording-thread");
        recordingThread.start();
        showOverlay();
    }

    /**
     * Clears the flag so the thread ends its loop, resets the UI at once and, when MP4 is the
     * configured format, converts the file after the writer finishes.
     */
    private void stopRecording() {
        recording = false;
        resetRecordingUi();
        // Only an existing file is converted, and only for the "mp4" format setting.
        if (recordingFile != null && recordingFile.exists()
                && "mp4".equals(recordingManager.getRecordingFormat())) {
            // La conversion attend que le fil d'enregistrement ait fermé le fichier.
            Thread writer = recordingThread;
            // Captures both values now, since the fields may change before the conversion thread
            // runs.
            File file = recordingFile;
            // Waits for the writer to close the file before converting.
            new Thread(() -> {
                try {
                    writer.join();
                } catch (InterruptedException ignored) {
                }
                recordingManager.convertToMp4Async(file, null);
            }, "recording-stop").start();
        }
    }

    /**
     * Restores the record label for the current layout and hides the badge; also clears the flag.
     */
    private void resetRecordingUi() {
        recording = false;
        if (recordButton != null) {
            recordButton.setText(isHomeEdition()
                    ? "●  Enregistrer"
                    : "⏺\n" + (isPhone() ? "Enreg." : "Enregistrer"));
        }
        if (recordingIndicator != null) {
            recordingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Simple OK dialog with texts passed through the app's translation.
     */
    private void info(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.text(this, title))
                .setMessage(AppLanguage.text(this, content))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * A television never counts as a phone; otherwise the smallest width must be under 600 dp.
     */
    private boolean isPhone() {
        return !isTelevision() && getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * True only for one specific package name, which switches every Home-styled branch in the
     * class.
     */
    private boolean isHomeEdition() {
        return "com.zenriro.home".equals(getPackageName());
    }

    /**
     * Reads the current UI mode; a missing service counts as not a television.
     */
    private boolean isTelevision() {
        UiModeManager mode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return mode != null && mode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Framework status bar height in pixels, or 0 when the resource is not found.
     */
    private int statusBarInset() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Converts dp to pixels with rounding: density 2.0 turns 14 into 28, and 2.625 turns 14 into
     * 36.75, rounded to 37.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
