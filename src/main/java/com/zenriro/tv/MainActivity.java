/*
 * Builds every screen of the main activity in code: a source form, a browser over the loaded
 * channel list, movie and series detail pages, a programme guide with replay, settings and a
 * licence screen. The screen builders call screen(), which replaces the whole content view and
 * records the screen name in current and whether Back returns home in subScreen. showHome picks
 * the licence screen, the source form or the browser from the trial state and from whether
 * channels is empty. Playlist, detail, guide, image and licence work runs on new threads, and
 * results come back through runOnUiThread, mostly via background(). Browser position (section,
 * category, paging, adult unlock deadline) lives in fields, so rebuilding after any action redraws
 * the same place.
 */
package com.zenriro.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Démarrage de l'application : source, navigateur, fiches, guide, réglages et licence.
 */
public final class MainActivity extends Activity {
    /**
     * Preferences file opened in onCreate; favorites, the XMLTV address and the parental control
     * keys are all read from it.
     */
    private static final String APP_PREFS = "stream_salon";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_EPG_URL = "epg_source_url";
    /**
     * The browser first lists this many items and adds this many more each time the page button is
     * pressed.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Relock durations in the order the settings button cycles through them; 0 is shown as ∞, and
     * the cycle wraps from 0 back to 1.
     */
    private static final int[] RELOCK_MINUTES = {1, 5, 15, 30, 60, 0};

    /**
     * Main-looper handler that carries only statusRefresh; onDestroy removes everything posted to
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private RecordingManager recordingManager;
    /**
     * Whole loaded playlist across all sections; empty means no source, which makes showHome show
     * the source form.
     */
    private List<Channel> channels = new ArrayList<>();
    private Channel.Type section = Channel.Type.LIVE;
    /**
     * Empty means no category chosen yet; showBrowser then falls back to the section's "all"
     * label, which is also the category value that lists everything.
     */
    private String category = "";
    /**
     * Count of items currently listed; reset to PAGE_SIZE on a section or category change and
     * grown by PAGE_SIZE per page button press.
     */
    private int shownItems = PAGE_SIZE;
    /**
     * SystemClock.elapsedRealtime deadline until which adult categories stay open; it starts at 0,
     * so they are locked as soon as parental control is on, and it is held only in memory.
     */
    private long adultUnlockedUntil;
    /**
     * Name passed to the last screen() call: "source", "browser", "detail" or "licence"; onResume,
     * statusRefresh and applyLicenceResult use it to decide whether to redraw.
     */
    private String current = "";
    /**
     * True for screens where Back goes to showHome instead of leaving the activity.
     */
    private boolean subScreen;
    /**
     * One-shot message for the next showLicenseScreen, which shows it and then clears it.
     */
    private String licenceMessage = "";

    /**
     * Redraws only while the browser is showing, so the trial status in its header stays current,
     * then reschedules itself; it keeps running until onDestroy clears the handler.
     */
    private final Runnable statusRefresh = new Runnable() {
        @Override
        public void run() {
            if ("browser".equals(current)) showHome();
            handler.postDelayed(this, TrialManager.nextStatusRefreshDelayMillis(MainActivity.this));
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        // Parental defaults and the legacy PIN migration are applied before any screen reads the
        // parental keys.
        ParentalControlManager.ensureDefaults(prefs);
        ParentalControlManager.migrateLegacyPin(prefs);
        recordingManager = new RecordingManager(this);
        showHome();
        // The server is only contacted when TrialManager reports a verification or premium data is
        // needed; the reply goes through applyLicenceResult on the UI thread.
        if (TrialManager.needsServerVerification(this) || TrialManager.needsPremiumMetadata(this)) {
            background(() -> LicenseServerClient.checkStatus(this), this::applyLicenceResult);
        }
        // Schedules the first refresh; every later one is scheduled by statusRefresh itself.
        handler.postDelayed(statusRefresh, TrialManager.nextStatusRefreshDelayMillis(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Au retour du lecteur : favoris, reprises et état de l'essai à jour.
        if ("browser".equals(current) || TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this)) {
            // && binds tighter than ||, so the home screen is rebuilt either while browsing or
            // whenever the trial has started without premium access, which brings up the licence
            // screen once the trial has ended.
            showHome();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops statusRefresh before the activity goes; worker threads still running check
        // isDestroyed before delivering a result.
        handler.removeCallbacksAndMessages(null);
        recordingManager.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Detail, settings and unlocked licence screens return home; the source form, the browser
        // and the locked licence screen let the system close the activity.
        if (subScreen) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    /** Licence d'abord, puis la source tant qu'aucune playlist n'est chargée, sinon le navigateur. */
    private void showHome() {
        // A started trial without premium access wins over everything, so even a loaded playlist
        // cannot be browsed while locked.
        if (TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this)) {
            showLicenseScreen();
        } else if (channels.isEmpty()) {
            showSourceScreen();
        } else {
            showBrowser();
        }
    }

    /**
     * Each call builds a fresh padded column inside a ScrollView and makes it the entire content
     * view, so the previous screen's views detach; showMovie and showSeries test
     * isAttachedToWindow on that detachment to drop late results.
     */
    private LinearLayout screen(String name, boolean sub) {
        current = name;
        subScreen = sub;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(24), dp(16), dp(24), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.background));
        scroll.addView(column);
        setContentView(scroll);
        return column;
    }

    // ----- Source -----

    private void showSourceScreen() {
        LinearLayout column = screen("source", false);
        column.addView(text(getString(R.string.source_title), 26, true));
        column.addView(secondary(getString(R.string.source_subtitle)));

        column.addView(title(getString(R.string.xtream_title)));
        EditText server = field(getString(R.string.server_hint), false);
        EditText username = field(getString(R.string.username_hint), false);
        EditText password = field(getString(R.string.password_hint), true);
        // Created without a listener so both buttons exist before either handler is set and
        // loadPlaylist can disable them together.
        Button connect = button(getString(R.string.connect), null);
        column.addView(server);
        column.addView(username);
        column.addView(password);
        column.addView(connect);

        column.addView(title(getString(R.string.m3u_title)));
        EditText m3u = field(getString(R.string.m3u_hint), false);
        Button loadM3u = button(getString(R.string.load_m3u), null);
        column.addView(m3u);
        column.addView(loadM3u);

        TextView status = secondary("");
        column.addView(status);
        column.addView(button("Réglages", v -> showSettings()));

        connect.setOnClickListener(v -> {
            String address = server.getText().toString().trim();
            String user = username.getText().toString().trim();
            String pass = password.getText().toString();
            // Server and username are trimmed but the password is taken as typed, so leading or
            // trailing spaces are part of it.
            if (address.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                status.setText("L’adresse du serveur, l’identifiant et le mot de passe sont requis.");
                return;
            }
            loadPlaylist(status, Arrays.asList(connect, loadM3u),
                    () -> PlaylistRepository.loadXtream(address, user, pass));
        });
        loadM3u.setOnClickListener(v -> {
            String address = m3u.getText().toString().trim();
            if (address.isEmpty()) {
                status.setText("Adresse M3U requise");
                return;
            }
            // An address recognised by isXtreamUrl is split into server, username and password and
            // loaded through loadXtream; any other address is read with loadM3u.
            loadPlaylist(status, Arrays.asList(connect, loadM3u), () -> {
                if (!PlaylistRepository.isXtreamUrl(address)) return PlaylistRepository.loadM3u(address);
                PlaylistRepository.XtreamCreds creds = PlaylistRepository.extractXtreamCredentials(address);
                return PlaylistRepository.loadXtream(creds.server, creds.username, creds.password);
            });
        });
    }

    /**
     * Unit of work run off the UI thread; unlike Runnable it returns a value and may throw any
     * Exception.
     */
    private interface Loader<T> {
        T load() throws Exception;
    }

    /**
     * Disables the buttons and loads on a named thread. On success the list replaces channels,
     * section and category are reset and showHome chooses the next screen, which replaces the
     * disabled buttons; on failure the buttons are enabled again and the error text is shown.
     */
    private void loadPlaylist(TextView status, List<Button> buttons, Loader<List<Channel>> loader) {
        status.setText(getString(R.string.loading));
        for (Button button : buttons) button.setEnabled(false);
        new Thread(() -> {
            try {
                List<Channel> loaded = loader.load();
                runOnUiThread(() -> {
                    channels = loaded;
                    section = Channel.Type.LIVE;
                    category = "";
                    // The trial starts only here, after a playlist has loaded without error,
                    // matching the text on the licence screen.
                    TrialManager.startIfNeeded(this);
                    // The guide address comes from the first channel only; an empty playlist or a
                    // blank first address skips preparation.
                    String epgUrl = loaded.isEmpty() ? "" : loaded.get(0).epgUrl;
                    if (!epgUrl.isEmpty()) {
                        // Preparation runs on its own thread and nothing waits for it, so the
                        // browser opens at once.
                        new Thread(() -> XmlTvRepository.prepareSource(epgUrl), "xmltv-prepare").start();
                    }
                    // Goes through showHome rather than showBrowser: an empty result leaves
                    // channels empty and returns to the source form, and a locked trial shows the
                    // licence screen.
                    showHome();
                });
            } catch (Exception error) {
                String message = error.getMessage();
                runOnUiThread(() -> {
                    // A null or blank exception message is replaced by a generic error text.
                    status.setText(message == null || message.trim().isEmpty()
                            ? "Une erreur inconnue est survenue." : message);
                    for (Button button : buttons) button.setEnabled(true);
                });
            }
        }, "playlist-loader").start();
    }

    // ----- Navigateur -----

    private void showBrowser() {
        LinearLayout column = screen("browser", false);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Playlist name and expiry come from PlaylistRepository's record of the last load, not
        // from channels.
        texts.addView(text(PlaylistRepository.getLastPlaylistName(), 22, true));
        texts.addView(secondary(PlaylistRepository.getLastPlaylistExpiry()));
        TextView primary = text(TrialManager.homeStatusPrimary(this), 14, true);
        primary.setTextColor(getColor(R.color.accent));
        texts.addView(primary);
        texts.addView(secondary(TrialManager.homeStatusSecondary(this)));
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("Réglages", v -> showSettings()));
        // Clearing channels keeps showHome on the source form until a new load succeeds;
        // loadPlaylist resets section and category then.
        header.addView(button(getString(R.string.change_source), v -> {
            channels = new ArrayList<>();
            showSourceScreen();
        }));
        column.addView(header);

        LinearLayout sections = new LinearLayout(this);
        sections.addView(sectionButton("LIVE TV", Channel.Type.LIVE));
        sections.addView(sectionButton("FILMS", Channel.Type.MOVIE));
        sections.addView(sectionButton("SÉRIES", Channel.Type.SERIES));
        column.addView(sections);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout categories = new LinearLayout(this);
        categories.setOrientation(LinearLayout.VERTICAL);
        LinearLayout items = new LinearLayout(this);
        items.setOrientation(LinearLayout.VERTICAL);
        body.addView(categories, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(items, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        column.addView(body);

        // The "all" label changes with the section and doubles as the category value that matches
        // every item.
        String all = section == Channel.Type.LIVE ? getString(R.string.all_channels)
                : section == Channel.Type.MOVIE ? "TOUS LES FILMS" : "TOUTES LES SÉRIES";
        // Pseudo-categories come first: "all", then "Favoris" for live only, then "À reprendre" in
        // every section, followed by real groups.
        List<String> names = new ArrayList<>(Arrays.asList(all));
        if (section == Channel.Type.LIVE) names.add("Favoris");
        names.add("À reprendre");
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        // LinkedHashSet keeps groups in first-seen order without repeats: channels grouped News,
        // Sport, News give News, Sport.
        for (Channel channel : channels) if (channel.type == section) groups.add(channel.group);
        names.addAll(groups);
        // Falls back to "all" when no category is chosen or the stored one is not listed in this
        // section, for example a group gone after a reload.
        if (category.isEmpty() || !names.contains(category)) category = all;
        for (String name : names) {
            // The ▸ marker flags the current category; the click goes through openCategory so
            // adult groups can ask for the PIN.
            Button button = button((name.equals(category) ? "▸ " : "") + name, v -> openCategory(name));
            categories.addView(button);
        }

        // The resume list comes from ContinueWatchingStore rather than channels, so it skips the
        // filter and paging below.
        if ("À reprendre".equals(category)) {
            showContinueWatching(items);
            return;
        }
        List<Channel> shown = new ArrayList<>();
        // Favorites are matched on PlayerActivity.favoriteKey of the channel name and stream URL;
        // the set is only read here.
        Set<String> favorites = prefs.getStringSet(KEY_FAVORITES, new LinkedHashSet<>());
        // Evaluated once per redraw rather than per channel.
        boolean adultLocked = adultLocked();
        for (Channel channel : channels) {
            // While locked, adult groups are left out of every listing, including "all" and
            // favorites.
            if (channel.type != section || adultLocked && isAdult(channel.group)) continue;
            if (category.equals(all)
                    || ("Favoris".equals(category) && favorites.contains(PlayerActivity.favoriteKey(channel.name, channel.streamUrl)))
                    || channel.group.equals(category)) {
                shown.add(channel);
            }
        }
        if (shown.isEmpty()) items.addView(secondary("Aucun contenu dans cette section."));
        // Shows the first min(shownItems, size) items. With 120 matches: 50 shown and the button
        // offers 50 more; after one press 100 are shown and it offers 20; after the second press
        // shownItems is 150, all 120 are shown and the button disappears.
        for (int index = 0; index < Math.min(shownItems, shown.size()); index++) {
            Channel channel = shown.get(index);
            // Copied into an effectively final local so the click lambda can capture it.
            int position = index;
            // Live items are numbered from 1 in three digits (index 6 gives "007"); films and
            // series show the rating with one decimal only when it is above 0.
            Button item = button(section == Channel.Type.LIVE
                    ? String.format(Locale.getDefault(), "%03d   %s", index + 1, channel.name)
                    : channel.name + (channel.rating > 0
                    ? String.format(Locale.getDefault(), "   ★ %.1f", channel.rating) : ""), v -> open(shown, position));
            // A long press on a live channel opens its guide instead of playing it.
            if (channel.type == Channel.Type.LIVE) {
                item.setOnLongClickListener(v -> {
                    showGuide(channel);
                    return true;
                });
            }
            items.addView(item);
        }
        if (shown.size() > shownItems) {
            items.addView(button("Afficher les " + Math.min(PAGE_SIZE, shown.size() - shownItems)
                    + " éléments suivants ›", v -> {
                shownItems += PAGE_SIZE;
                showBrowser();
            }));
        }
    }

    private Button sectionButton(String label, Channel.Type type) {
        // Switching section resets category and paging so the new section opens on its "all" list
        // from the top.
        return button((type == section ? "▸ " : "") + label, v -> {
            section = type;
            category = "";
            shownItems = PAGE_SIZE;
            showBrowser();
        });
    }

    /** Catégorie adulte : le code PIN est demandé tant que le verrouillage automatique est actif. */
    private void openCategory(String name) {
        Runnable open = () -> {
            category = name;
            shownItems = PAGE_SIZE;
            showBrowser();
        };
        // The PIN is asked only for an adult category while locked; a correct PIN sets a new
        // deadline from newUnlockDeadline, and a wrong or cancelled one leaves the browser
        // unchanged.
        if (isAdult(name) && adultLocked()) {
            askPin(() -> {
                adultUnlockedUntil = ParentalControlManager.newUnlockDeadline(prefs);
                open.run();
            });
        } else {
            open.run();
        }
    }

    /**
     * Locked only if parental control is on, the auto-adult switch is on (true when never stored)
     * and the unlock deadline has passed; elapsedRealtime is not affected by changes to the wall
     * clock.
     */
    private boolean adultLocked() {
        return ParentalControlManager.isEnabled(prefs)
                && prefs.getBoolean(ParentalControlManager.KEY_AUTO_ADULT, true)
                && SystemClock.elapsedRealtime() >= adultUnlockedUntil;
    }

    /**
     * Case-insensitive substring test, so "Adults Only" and "Cinéma 18+" both match; a null
     * category counts as not adult.
     */
    static boolean isAdult(String category) {
        String lower = category == null ? "" : category.toLowerCase(Locale.ROOT);
        return lower.contains("adult") || lower.contains("xxx") || lower.contains("18+");
    }

    private void open(List<Channel> shown, int index) {
        Channel channel = shown.get(index);
        // Films and series open a detail page first; live channels start playing directly.
        if (channel.type == Channel.Type.MOVIE) {
            showMovie(channel);
        } else if (channel.type == Channel.Type.SERIES) {
            showSeries(channel);
        } else {
            // The whole filtered list, including items beyond the current page, is handed to the
            // player in browser order, and the number passed is index + 1 to match the "001"
            // labels.
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> images = new ArrayList<>();
            for (Channel item : shown) {
                names.add(item.name);
                urls.add(item.streamUrl);
                images.add(item.imageUrl);
            }
            PlayerActivity.setLiveChannels(names, urls, images);
            startActivity(player(channel.name, channel.imageUrl, channel.streamUrl, "LIVE")
                    .putExtra(PlayerActivity.EXTRA_NUMBER, index + 1)
                    .putExtra(PlayerActivity.EXTRA_LIVE_INDEX, index));
        }
    }

    /**
     * Common player extras; contentType is "LIVE", "REPLAY", "MOVIE", "SERIES" or the type stored
     * with a resume entry.
     */
    private Intent player(String name, String image, String url, String contentType) {
        return new Intent(this, PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_NAME, name)
                .putExtra(PlayerActivity.EXTRA_IMAGE, image)
                .putExtra(PlayerActivity.EXTRA_URL, url)
                .putExtra(PlayerActivity.EXTRA_CONTENT_TYPE, contentType);
    }

    // ----- Continuer la lecture -----

    private void showContinueWatching(LinearLayout items) {
        List<ContinueWatchingStore.Entry> entries = ContinueWatchingStore.list(this);
        if (entries.isEmpty()) items.addView(secondary("Aucun contenu dans cette section."));
        for (ContinueWatchingStore.Entry entry : entries) {
            // Integer percentage: position 1800 of duration 3600 gives 50 %; a duration of 0 or
            // less omits it, which also avoids dividing by zero.
            String progress = entry.duration > 0 ? "   " + (entry.position * 100 / entry.duration) + " %" : "";
            // Resume entries reopen with their stored keys and both resume flags set, including
            // the parent series key for episodes.
            items.addView(button(entry.name + "  •  Reprendre à " + PlayerActivity.formatDuration(entry.position) + progress,
                    v -> startActivity(player(entry.name, entry.imageUrl, entry.streamUrl, entry.contentType)
                            .putExtra(PlayerActivity.EXTRA_RESUMABLE, true)
                            .putExtra(PlayerActivity.EXTRA_AUTO_RESUME, true)
                            .putExtra(PlayerActivity.EXTRA_RESUME_KEY, entry.resumeKey)
                            .putExtra(PlayerActivity.EXTRA_PARENT_SERIES_KEY, entry.parentSeriesKey))));
        }
    }

    // ----- Guide et replay -----

    private void showGuide(Channel channel) {
        LinearLayout column = screen("detail", true);
        column.addView(button("Retour", v -> showHome()));
        column.addView(text("GUIDE DES PROGRAMMES", 22, true));
        column.addView(title(channel.name));
        TextView status = secondary("Chargement du programme…");
        column.addView(status);
        // The XMLTV address is read on the UI thread before the worker starts.
        String epgSource = prefs.getString(KEY_EPG_URL, "");
        background(() -> {
            // The playlist's short guide is tried first; the XMLTV source is queried only when
            // that is empty and an address is configured.
            List<PlaylistRepository.EpgProgram> programs = PlaylistRepository.fetchShortEpg(channel);
            if (programs.isEmpty() && !epgSource.isEmpty()) programs = XmlTvRepository.fetch(channel, epgSource);
            return programs;
        }, programs -> {
            if (programs.isEmpty()) {
                status.setText("Programme non disponible pour cette chaîne.");
                return;
            }
            status.setText("");
            SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.getDefault());
            long now = System.currentTimeMillis();
            for (PlaylistRepository.EpgProgram program : programs) {
                // A programme without a start time shows --:-- in place of the time.
                String time = program.start == null ? "--:--" : hours.format(program.start);
                // Past means it ended at or before now; a programme without an end time never
                // counts as past.
                boolean past = program.end != null && program.end.getTime() <= now;
                Button row = button((past && channel.catchupAvailable ? "REPLAY  •  " : "")
                        + time + "   " + program.title, null);
                // A row is clickable only when it is past, the channel supports catch-up and the
                // start is known, since the replay URL needs it.
                if (past && channel.catchupAvailable && program.start != null) {
                    // Length in whole minutes, at least 1: a 90-minute programme gives 90, a
                    // 30-second one gives 1.
                    int minutes = (int) Math.max(1, (program.end.getTime() - program.start.getTime()) / 60_000L);
                    row.setOnClickListener(v -> {
                        String url = PlaylistRepository.buildCatchupUrl(channel, program.start, minutes);
                        // An empty URL means PlaylistRepository could not build a replay stream
                        // for this channel.
                        if (url.isEmpty()) {
                            status.setText("Cette chaîne ne permet pas de construire un flux replay.");
                        } else {
                            startActivity(player(channel.name + "  •  " + program.title, channel.imageUrl, url, "REPLAY"));
                        }
                    });
                }
                column.addView(row);
            }
        });
    }

    // ----- Film -----

    private void showMovie(Channel channel) {
        LinearLayout column = screen("detail", true);
        column.addView(button("Retour", v -> showHome()));
        // Placeholder page shown while details load; its column is checked after the load to see
        // whether the user is still here.
        column.addView(secondary("Chargement des informations du film…"));
        background(() -> PlaylistRepository.loadMovieDetails(channel), details -> {
            if (!column.isAttachedToWindow()) return; // l'utilisateur a quitté la fiche
            // Replaces the placeholder with the full page, so the placeholder column is detached
            // from now on.
            LinearLayout page = screen("detail", true);
            page.addView(button("Retour", v -> showHome()));
            ImageView picture = new ImageView(this);
            picture.setAdjustViewBounds(true);
            page.addView(picture, new LinearLayout.LayoutParams(dp(320), dp(180)));
            // The picture fills in later from the worker thread, from the disk cache or a
            // download.
            loadImage(picture, details.backdropUrl);
            page.addView(text(details.title, 24, true));
            // join drops blank parts; the rating shows with one decimal only when above 0.
            page.addView(secondary(join(details.genre, details.releaseDate, details.duration,
                    details.rating > 0 ? String.format(Locale.getDefault(), "★ %.1f", details.rating)
                            : "Note non renseignée")));
            page.addView(text(details.plot.isEmpty() ? "Synopsis non disponible." : details.plot, 15, false));
            if (!details.cast.isEmpty()) page.addView(secondary("DISTRIBUTION\n" + details.cast));
            if (!details.director.isEmpty()) page.addView(secondary("Réalisation : " + details.director));
            // Films resume under a key made of a MOVIE| prefix and the channel name.
            page.addView(button("VOIR LE FILM", v -> startActivity(
                    player(details.title, channel.imageUrl, channel.streamUrl, "MOVIE")
                            .putExtra(PlayerActivity.EXTRA_RESUMABLE, true)
                            .putExtra(PlayerActivity.EXTRA_RESUME_KEY, "MOVIE|" + channel.name))));
        });
    }

    /**
     * Joins non-blank trimmed values with "  •  ": join("Drama", "", " 120 min ") gives "Drama  •
     * 120 min"; no usable value gives an empty string.
     */
    private static String join(String... values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) continue;
            if (result.length() > 0) result.append("  •  ");
            result.append(value.trim());
        }
        return result.toString();
    }

    /** Image d'une fiche : cache disque, sinon téléchargement puis écriture dans le cache. */
    private void loadImage(ImageView view, String url) {
        // A null or blank URL leaves the picture empty without starting a thread.
        if (url == null || url.trim().isEmpty()) return;
        new Thread(() -> {
            // The cache read also happens off the UI thread; null means not cached.
            byte[] data = ImageDiskCache.read(this, url);
            if (data == null) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // 8 s to connect and 10 s between reads before giving up.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[16 * 1024];
                        int count;
                        while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
                        data = output.toByteArray();
                    }
                    // Written to the cache only after the whole download has succeeded.
                    ImageDiskCache.write(this, url, data);
                } catch (Exception ignored) {
                    // Any network or cache failure ends the thread and leaves the picture empty.
                    return;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
            // decodeByteArray returns null for data that is not an image, in which case the
            // picture stays empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) runOnUiThread(() -> view.setImageBitmap(bitmap));
        }, "poster-image").start();
    }

    // ----- Série -----

    private void showSeries(Channel channel) {
        LinearLayout column = screen("detail", true);
        column.addView(button("Retour", v -> showHome()));
        TextView status = secondary("Chargement des saisons et des épisodes…");
        column.addView(status);
        // A plain thread rather than background() so a failure can be shown in the status text.
        new Thread(() -> {
            try {
                PlaylistRepository.SeriesDetails details = PlaylistRepository.loadSeriesDetails(channel);
                runOnUiThread(() -> {
                    // Seasons are shown only if the loading screen is still attached, so pressing
                    // Back during the load is not undone.
                    if (column.isAttachedToWindow()) showSeasons(channel, details);
                });
            } catch (Exception error) {
                runOnUiThread(() -> status.setText(AppLanguage.text(this, "Impossible de charger cette série.")
                        + "\n" + (error.getMessage() == null ? "" : error.getMessage())));
            }
        }, "series-loader").start();
    }

    private void showSeasons(Channel channel, PlaylistRepository.SeriesDetails details) {
        LinearLayout column = screen("detail", true);
        column.addView(button("Retour", v -> showHome()));
        column.addView(text(details.title, 24, true));
        column.addView(secondary(join(details.genre, details.releaseDate)));
        column.addView(text(details.plot.isEmpty() ? "Synopsis non disponible." : details.plot, 15, false));
        // For each season, parallel lists of titles, URLs and images are built once and shared by
        // that season's episode buttons.
        for (PlaylistRepository.SeriesSeason season : details.seasons) {
            column.addView(title("Saison " + season.number + " • " + season.episodes.size() + " épisodes"));
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> images = new ArrayList<>();
            for (PlaylistRepository.SeriesEpisode episode : season.episodes) {
                names.add(episode.title);
                urls.add(episode.streamUrl);
                images.add(episode.imageUrl);
            }
            for (int index = 0; index < season.episodes.size(); index++) {
                PlaylistRepository.SeriesEpisode episode = season.episodes.get(index);
                int selected = index;
                column.addView(button("Épisode " + episode.number + "   " + episode.title, v -> {
                    // The player receives the whole season and the chosen index, set before
                    // startActivity.
                    PlayerActivity.setEpisodes(names, urls, images, selected);
                    startActivity(player(episode.title, episode.imageUrl, episode.streamUrl, "SERIES")
                            .putExtra(PlayerActivity.EXTRA_RESUMABLE, true)
                            .putExtra(PlayerActivity.EXTRA_PARENT_SERIES_KEY, channel.streamUrl)
                            .putExtra(PlayerActivity.EXTRA_RESUME_KEY, "SERIES_EP|" + episode.streamUrl));
                }));
            }
        }
    }

    // ----- Réglages -----

    private void showSettings() {
        // Every change below ends by calling showSettings again, rebuilding the page from stored
        // values.
        LinearLayout column = screen("detail", true);
        column.addView(button("Retour", v -> showHome()));
        column.addView(text("Réglages", 26, true));

        column.addView(title("Langue de l’application"));
        column.addView(secondary(AppLanguage.displayName(this)));
        LinearLayout languages = new LinearLayout(this);
        languages.addView(button("Français", v -> setLanguage(AppLanguage.FRENCH)));
        languages.addView(button("Anglais", v -> setLanguage(AppLanguage.ENGLISH)));
        column.addView(languages);

        column.addView(title("Source XMLTV"));
        EditText epgUrl = field("Lien XMLTV (.xml ou .xml.gz)", false);
        epgUrl.setText(prefs.getString(KEY_EPG_URL, ""));
        TextView epgStatus = secondary("");
        column.addView(epgUrl);
        column.addView(button("Tester la connexion XMLTV", v -> {
            String address = epgUrl.getText().toString().trim();
            if (address.isEmpty()) {
                epgStatus.setText("Saisissez l’adresse XMLTV.");
                return;
            }
            // The address is saved before the test, whatever its outcome, and showGuide reads it
            // from then on.
            prefs.edit().putString(KEY_EPG_URL, address).apply();
            epgStatus.setText("Test en cours…");
            // A negative count means the test failed; otherwise it is the number of programmes
            // found.
            background(() -> XmlTvRepository.testSource(address), count -> epgStatus.setText(count < 0
                    ? "Échec de la connexion" : "Connecté • " + count + " programmes"));
        }));
        column.addView(epgStatus);

        column.addView(title("Contrôle parental"));
        boolean enabled = ParentalControlManager.isEnabled(prefs);
        column.addView(secondary(enabled ? "Verrouillage activé" : "Aucun code PIN défini."));
        // When a PIN exists, the current one is required before setting a new one; with none,
        // askNewPin opens directly.
        column.addView(button(enabled ? "CHANGER LE CODE PIN" : "DÉFINIR UN CODE PIN",
                v -> withPin(this::askNewPin)));
        if (enabled) {
            // Removing needs the current PIN and then a confirmation; clear removes the PIN and
            // every category lock.
            column.addView(button("SUPPRIMER LE CODE PIN", v -> withPin(() -> new AlertDialog.Builder(this)
                    .setTitle(AppLanguage.text(this, "Désactiver le contrôle parental ?"))
                    .setMessage(AppLanguage.text(this, "Le PIN et tous les verrouillages de catégories seront supprimés."))
                    .setNegativeButton(AppLanguage.text(this, "Annuler"), null)
                    .setPositiveButton(AppLanguage.text(this, "Désactiver"), (dialog, which) -> {
                        ParentalControlManager.clear(prefs);
                        showSettings();
                    })
                    .show())));
        }
        int minutes = ParentalControlManager.unlockMinutes(prefs);
        // The cycle moves to the entry after the current value: 15 becomes 30 and 0 becomes 1; a
        // value not in the table leaves next at 0, which gives 1 minute.
        column.addView(button("REVERROUILLAGE : " + (minutes == 0 ? "∞" : minutes + " min"), v -> withPin(() -> {
            int next = 0;
            for (int i = 0; i < RELOCK_MINUTES.length; i++) {
                if (RELOCK_MINUTES[i] == minutes) next = (i + 1) % RELOCK_MINUTES.length;
            }
            ParentalControlManager.setUnlockMinutes(prefs, RELOCK_MINUTES[next]);
            showSettings();
        })));
        // Defaults to true, as in adultLocked; turning it either way needs the PIN when one is
        // set.
        boolean autoAdult = prefs.getBoolean(ParentalControlManager.KEY_AUTO_ADULT, true);
        column.addView(button((autoAdult ? "✓  " : "○  ") + "VERROUILLER AUTOMATIQUEMENT LES CATÉGORIES ADULTES",
                v -> withPin(() -> {
                    prefs.edit().putBoolean(ParentalControlManager.KEY_AUTO_ADULT, !autoAdult).apply();
                    showSettings();
                })));

        column.addView(title("Enregistrements"));
        File directory = recordingManager.getRecordingDirectory();
        EditText location = field("Choisir l'emplacement", false);
        location.setText(directory.getAbsolutePath());
        column.addView(secondary("Emplacement :"));
        column.addView(location);
        column.addView(button("ENREGISTRER", v -> {
            // The typed path is created if needed before being saved, then the page is rebuilt
            // from the saved value.
            File chosen = new File(location.getText().toString().trim());
            chosen.mkdirs();
            recordingManager.saveRecordingPath(chosen.getAbsolutePath());
            showSettings();
        }));
        String format = recordingManager.getRecordingFormat();
        column.addView(secondary("Format d’enregistrement :"));
        LinearLayout formats = new LinearLayout(this);
        formats.addView(button(("ts".equals(format) ? "✓  " : "") + "TS (rapide)", v -> setFormat("ts")));
        formats.addView(button(("mp4".equals(format) ? "✓  " : "") + "MP4", v -> setFormat("mp4")));
        column.addView(formats);
        // Case-insensitive match on names ending in .ts or .mp4 with at least one character before
        // the dot; listFiles returns null when the directory cannot be listed.
        File[] files = directory.listFiles(file -> file.getName().matches("(?i).+\\.(ts|mp4)"));
        if (files == null || files.length == 0) column.addView(secondary("Aucun enregistrement pour le moment."));
        if (files != null) {
            // Newest first by last-modified time.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                LinearLayout row = new LinearLayout(this);
                row.addView(text(file.getName(), 14, false),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Recordings play from a file URI with no image, as content type MOVIE.
                row.addView(button("Regarder", v -> startActivity(
                        player(file.getName(), "", Uri.fromFile(file).toString(), "MOVIE"))));
                row.addView(button("Supprimer", v -> new AlertDialog.Builder(this)
                        .setTitle(AppLanguage.text(this, "Supprimer cet enregistrement ?"))
                        .setMessage(AppLanguage.text(this, "Cette action est définitive."))
                        .setNegativeButton(AppLanguage.text(this, "Annuler"), null)
                        .setPositiveButton(AppLanguage.text(this, "Supprimer"), (dialog, which) -> {
                            // The file is deleted after confirmation and the list is rebuilt to
                            // drop it.
                            file.delete();
                            showSettings();
                        })
                        .show()));
                column.addView(row);
            }
        }

        column.addView(title("Licence"));
        column.addView(button("Licence", v -> showLicenseScreen()));
    }

    private void setLanguage(String language) {
        // Redraws settings so labels follow the new language at once.
        AppLanguage.set(this, language);
        showSettings();
    }

    private void setFormat(String format) {
        recordingManager.setRecordingFormat(format);
        showSettings();
    }

    /** Demande le code actuel quand le contrôle parental est actif, puis poursuit. */
    private void withPin(Runnable action) {
        // With no PIN set, the action runs immediately.
        if (ParentalControlManager.isEnabled(prefs)) askPin(action);
        else action.run();
    }

    /**
     * The action runs only on a correct PIN. On failure, a positive secondsUntilRetry shows the
     * lockout with its wait; otherwise a plain wrong-code message. Cancelling does nothing.
     */
    private void askPin(Runnable onSuccess) {
        pinDialog("Code PIN requis", pin -> {
            if (ParentalControlManager.verifyPin(prefs, pin)) {
                onSuccess.run();
                return;
            }
            long wait = ParentalControlManager.secondsUntilRetry(prefs);
            if (wait > 0) {
                info("Accès temporairement bloqué", "Trop de codes incorrects. Réessayez dans " + wait + " secondes.");
            } else {
                info("Code incorrect", "Le code PIN saisi est incorrect.");
            }
        });
    }

    /**
     * Asks twice: the first entry must be exactly 4 digits ("0123" passes, "123" and "12345"
     * fail), the second must equal it, and setPin must succeed before settings are redrawn.
     */
    private void askNewPin() {
        pinDialog("Nouveau code à 4 chiffres", pin -> {
            if (!pin.matches("\\d{4}")) {
                info("Code invalide", "Le code PIN doit comporter exactement 4 chiffres.");
                return;
            }
            pinDialog("Confirmer le code PIN", confirmation -> {
                if (!pin.equals(confirmation)) {
                    info("Confirmation incorrecte", "Les deux codes PIN ne correspondent pas.");
                } else if (!ParentalControlManager.setPin(prefs, pin)) {
                    info("Enregistrement impossible", "Le code PIN n’a pas pu être sécurisé.");
                } else {
                    showSettings();
                }
            });
        });
    }

    /**
     * Numeric masked input, trimmed before onPin; the title goes through AppLanguage.text and
     * Cancel simply closes the dialog.
     */
    private void pinDialog(String title, Consumer<String> onPin) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.text(this, title))
                .setView(input)
                .setNegativeButton(AppLanguage.text(this, "Annuler"), null)
                .setPositiveButton(AppLanguage.text(this, "Valider"),
                        (dialog, which) -> onPin.accept(input.getText().toString().trim()))
                .show();
    }

    private void info(String title, String content) {
        new AlertDialog.Builder(this)
                .setTitle(AppLanguage.text(this, title))
                .setMessage(AppLanguage.text(this, content))
                .setPositiveButton("OK", null)
                .show();
    }

    // ----- Licence -----

    private void showLicenseScreen() {
        // When locked, the screen is not a sub-screen and has no Back button, so Back leaves the
        // app rather than reaching the browser.
        boolean locked = TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this);
        LinearLayout column = screen("licence", !locked);
        if (!locked) column.addView(button("Retour", v -> showHome()));
        column.addView(text("Licence ALCODE Player", 26, true));
        column.addView(title(TrialManager.isPremiumActive(this)
                ? TrialManager.premiumDetails(this) : TrialManager.statusLabel(this)));
        // One of three texts: locked, trial running, or trial not yet started.
        column.addView(secondary(locked
                ? "L'application est verrouillée jusqu'à l'activation Premium. Vos playlists, favoris, historiques et réglages restent conservés."
                : TrialManager.hasStarted(this)
                ? "Toutes les fonctions Premium sont disponibles pendant la durée restante de l'essai."
                : "L'essai gratuit de 7 jours commencera au premier chargement réussi d'une playlist M3U ou Xtream réelle."));
        String error = TrialManager.serverError(this);
        // Extra server detail appears only when TrialManager holds a non-empty error.
        if (!error.isEmpty()) column.addView(secondary(AppLanguage.text(this, "Détail :") + " " + error));
        column.addView(secondary("Saisissez ou collez le code reçu après votre achat."));
        EditText code = field("Format attendu : ALCODE-XXXXX-XXXXX-XXXXX-XXXXX", false);
        column.addView(code);
        TextView status = text(licenceMessage, 15, true);
        status.setTextColor(getColor(R.color.warning));
        Button activate = button("ACTIVER UNE LICENCE", null);
        Button retry = button("RÉESSAYER", null);
        // A blank code is refused locally; otherwise the button stays disabled until
        // applyLicenceResult rebuilds the screen.
        activate.setOnClickListener(v -> {
            String licenseCode = code.getText().toString().trim();
            if (licenseCode.isEmpty()) {
                status.setText("Le code de licence est requis.");
                return;
            }
            status.setText("Connexion au serveur ALCODE en cours…");
            activate.setEnabled(false);
            background(() -> LicenseServerClient.activateLicense(this, licenseCode), this::applyLicenceResult);
        });
        retry.setOnClickListener(v -> {
            status.setText("Connexion au serveur ALCODE en cours…");
            retry.setEnabled(false);
            background(() -> LicenseServerClient.checkStatus(this), this::applyLicenceResult);
        });
        column.addView(activate);
        column.addView(retry);
        column.addView(status);
        // Cleared once shown so a later visit does not repeat an old result.
        licenceMessage = "";
    }

    /** Le résultat du serveur est gardé par TrialManager, puis l'écran suit le nouvel état. */
    private void applyLicenceResult(LicenseServerClient.Result result) {
        TrialManager.applyServerResult(this, result);
        // && binds first: a locked app, or a user already on the licence screen, gets the message
        // on the licence screen; the browser is refreshed for its header; any other screen is left
        // as it is.
        if (TrialManager.hasStarted(this) && !TrialManager.hasPremiumAccess(this) || "licence".equals(current)) {
            licenceMessage = AppLanguage.text(this, licenceMessage(result));
            showLicenseScreen();
        } else if ("browser".equals(current)) {
            showHome();
        }
    }

    /**
     * Success comes first; otherwise the lowercased error is tested by substring in a fixed order
     * and the first match wins: "device_limit_reached" gives the device-limit text. Anything
     * unmatched falls back to a generic text with the raw error.
     */
    static String licenceMessage(LicenseServerClient.Result result) {
        if (result.success) return "Premium activé\nCette licence est maintenant active sur cet appareil.";
        String error = result.error.toLowerCase(Locale.ROOT);
        if (error.contains("expired")) return "Cette licence a expiré.";
        if (error.contains("max_devices") || error.contains("device_limit")) {
            return "Cette licence est déjà utilisée sur le nombre maximal d'appareils autorisés.";
        }
        if (error.contains("certificate") || error.contains("signature") || error.contains("package")) {
            return "Cette version de l'application n'est pas autorisée par le serveur. Installez l'APK officiel signé ALCODE Player.";
        }
        if (error.contains("invalid_license") || error.contains("unknown_license")) {
            return "Ce code de licence est inconnu ou incorrect.";
        }
        if (error.contains("exception")) {
            return "Le serveur de licences est momentanément indisponible. Réessayez plus tard.";
        }
        return "La licence n'a pas pu être activée. Réessayez.\nDétail : " + result.error;
    }

    // ----- Outils -----

    /** Travail hors du fil de l'interface, résultat rendu sur celui-ci. */
    private <T> void background(Loader<T> work, Consumer<T> onResult) {
        // Each call gets its own thread; an exception ends it without calling onResult, and a
        // result is dropped if the activity was destroyed meanwhile.
        new Thread(() -> {
            T result;
            try {
                result = work.load();
            } catch (Exception error) {
                return;
            }
            runOnUiThread(() -> {
                if (!isDestroyed()) onResult.accept(result);
            });
        }, "main-worker").start();
    }

    /**
     * Base text view built on AppLanguage.LocalizedTextView; the size is in sp and the padding in
     * dp.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView view = new AppLanguage.LocalizedTextView(this);
        view.setText(value);
        view.setTextColor(getColor(R.color.text_primary));
        view.setTextSize(size);
        view.setPadding(0, dp(4), 0, dp(4));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView title(String value) {
        // Larger top padding than text() so a title separates sections.
        TextView view = text(value, 17, true);
        view.setPadding(0, dp(14), 0, dp(4));
        return view;
    }

    private TextView secondary(String value) {
        TextView view = text(value, 14, false);
        view.setTextColor(getColor(R.color.text_secondary));
        return view;
    }

    /**
     * The listener may be null when it is attached later; the button is focusable so key
     * navigation can reach it.
     */
    private Button button(String label, View.OnClickListener listener) {
        Button button = new AppLanguage.LocalizedButton(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(getColor(R.color.text_primary));
        button.setBackgroundResource(R.drawable.focusable_card);
        button.setPadding(dp(16), dp(10), dp(16), dp(12));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setFocusable(true);
        if (listener != null) button.setOnClickListener(listener);
        return button;
    }

    /**
     * Hint is passed through AppLanguage.text; for passwords the default typeface is restored
     * because the password input type switches the field to monospace.
     */
    private EditText field(String hint, boolean password) {
        EditText field = new EditText(this);
        field.setHint(AppLanguage.text(this, hint));
        field.setSingleLine(true);
        field.setTextColor(getColor(R.color.text_primary));
        field.setHintTextColor(getColor(R.color.text_tertiary));
        field.setBackgroundResource(R.drawable.input_background);
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (password) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            field.setTypeface(Typeface.DEFAULT);
        }
        return field;
    }

    private int dp(int value) {
        // Converts dp to pixels: at density 2.0, dp(24) is 48; at 1.5, dp(3) is 4.5 and rounds to
        // 5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
