/*
 * Each test runs MainActivity under Robolectric and drives it the way a user would: it loads a
 * source through the Xtream or M3U form, clicks views found by their visible text, and checks
 * which texts appear. When a click starts PlayerActivity, the test takes the intent MainActivity
 * sent and builds the player from it. It then inspects private player fields such as player,
 * episodeUrls and savedPosition. Two tests skip the UI and call PlaylistRepository.buildCatchupUrl
 * and ContinueWatchingStore directly.
 */
package com.zenriro.tv;

import static com.zenriro.tv.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.test.platform.app.InstrumentationRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Navigateur, direct et favoris, guide et replay, film, série, reprise. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Test
    public void browserShowsHeaderSectionsAndCategories() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        assertTrue(shows(activity, "127.0.0.1"));
        assertTrue(shows(activity, "Expire le "));
        assertTrue(shows(activity, "Essai Premium - 7 j restants"));
        List<String> labels = new ArrayList<>();
        // With an empty string, find matches every visible TextView, because contains("") is
        // always true. Keeping only the Buttons gives the labels in depth-first view order, so the
        // indexOf comparisons check the order in which the sections are laid out.
        for (TextView view : find(activity, "")) if (view instanceof Button) labels.add(view.getText().toString());
        assertTrue(labels.indexOf("▸ Toutes les chaînes") < labels.indexOf("Favoris"));
        assertTrue(labels.indexOf("Favoris") < labels.indexOf("À reprendre"));
        assertTrue(labels.indexOf("À reprendre") < labels.indexOf("Actualités"));
        assertTrue(labels.indexOf("Actualités") < labels.indexOf("Sport"));
        click(activity, "Sport");
        // Picking the Sport category filters the list, so Info 24 must disappear while Sport
        // Direct is numbered 001 within that category.
        assertTrue(shows(activity, "001   Sport Direct"));
        assertFalse(shows(activity, "Info 24"));
        click(activity, "FILMS");
        assertTrue(shows(activity, "Le Voyage"));
        // The FILMS section has no favourites, so the Favoris button must no longer be shown.
        assertFalse(shows(activity, "Favoris"));
        click(activity, activity.getString(R.string.change_source));
        assertTrue(shows(activity, activity.getString(R.string.source_title)));
    }

    @Test
    public void favouriteMarkedInThePlayerIsListed() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        // Sport Direct is numbered 002 in the full list, but the Favoris list later shows it as
        // 001, so the prefix is its position in whichever list is displayed.
        click(activity, "002   Sport Direct");
        ActivityController<PlayerActivity> player = play(activity);
        ExoPlayer exoPlayer = player(player.get());
        waitFor(exoPlayer::isPlaying);
        // Lecture/pause de la télécommande, le focus sur Retour : la lecture est mise en pause.
        Button back = (Button) field(player.get(), "backButton");
        // A Button cannot take focus in touch mode, so touch mode is switched off before
        // requestFocus. setCurrentFocus makes the shadow activity report the Back button as
        // focused when the key event is dispatched.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        assertTrue(back.requestFocus());
        shadowOf(player.get()).setCurrentFocus(back);
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // The play/pause key must not act as a press on the focused Back button; if it did, the
        // activity would be finishing.
        assertFalse(player.get().isFinishing());
        assertFalse(exoPlayer.getPlayWhenReady());
        ((Button) field(player.get(), "favoriteButton")).performClick();
        // The player is torn down before going back, so the favourite must already be saved when
        // the Favoris list is read.
        player.pause().stop().destroy();
        click(activity, "Favoris");
        assertTrue(shows(activity, "001   Sport Direct"));
        assertFalse(shows(activity, "Info 24"));
    }

    @Test
    public void xtreamGuideAndCatchup() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        // A long click on a channel opens its guide, which is filled in the background, hence
        // waitShows instead of shows.
        find(activity, "001   Info 24").get(0).performLongClick();
        waitShows(activity, "Le Grand Débat");
        assertTrue(shows(activity, "Info en continu"));
        click(activity, "Le Grand Débat");
        Intent intent = nextStarted(activity);
        String url = intent.getStringExtra(PlayerActivity.EXTRA_URL);
        // The expected URL is the timeshift path built from Harness.USER and PASSWORD, a duration
        // of 60, the start stamp yyyy-MM-dd:HH-mm and stream id 1. The HTTP 200 that follows
        // proves the provider really serves that address.
        assertTrue(url, url.matches(".*/timeshift/demo/zenriro/60/\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}/1\\.ts"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        // Sans replay (Sport Direct), un programme passé n'ouvre rien.
        assertEquals("", PlaylistRepository.buildCatchupUrl(
                new Channel("M3U", "", "http://x/stream.ts", Channel.Type.LIVE, ""), new Date(), 30));
    }

    @Test
    public void m3uGuideFromXmltvByTvgIdAndByName() throws Exception {
        MainActivity activity = start();
        loadM3u(activity, provider().baseUrl() + "/playlist.m3u");
        find(activity, "001   Info 24").get(0).performLongClick();
        waitShows(activity, "Info en continu");
        // A guide loaded from an M3U source offers no REPLAY entry.
        assertFalse(shows(activity, "REPLAY"));
        click(activity, "Retour");
        find(activity, "003   Club Musique").get(0).performLongClick();
        waitShows(activity, "Hits du moment");
        click(activity, "Retour");
        // The adult category asks for a code in a dialog before listing its channels; answerDialog
        // fills it in and confirms.
        click(activity, "Adultes 18+");
        answerDialog("0000");
        find(activity, "001   Nuit Privée").get(0).performLongClick();
        // A channel with no guide data shows the fallback message instead of programmes.
        waitShows(activity, "Programme non disponible pour cette chaîne.");
    }

    @Test
    public void catchupAddress() {
        Date start = new Date(1_700_000_000_000L);
        String stamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(start);
        Channel channel = new Channel("Info", "", "http://h:8080/live/u/p/7.ts", Channel.Type.LIVE, "", 0, 0, true, 3);
        assertEquals("http://h:8080/timeshift/u/p/45/" + stamp + "/7.ts",
                PlaylistRepository.buildCatchupUrl(channel, start, 45));
    }

    @Test
    public void movieDetailsThenResumablePlayback() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "FILMS");
        click(activity, "Le Voyage");
        waitShows(activity, "Deux amis traversent les Alpes.");
        // The details line joins genre, year and duration with "  •  ", and the duration is
        // written as hh:mm:ss.
        assertTrue(shows(activity, "Aventure  •  2021  •  00:00:40"));
        assertTrue(shows(activity, "Ana Lune, Paul Roc"));
        assertTrue(shows(activity, "Réalisation : Mia Sol"));
        String poster = provider().baseUrl() + "/images/poster.png";
        // The test waits until the poster is in the disk cache, so no image download is still
        // running when the test moves on.
        waitFor(() -> ImageDiskCache.read(activity, poster) != null);
        click(activity, "VOIR LE FILM");
        Intent intent = nextStarted(activity);
        assertEquals("MOVIE", intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_RESUMABLE, false));
        // For a movie, the resume key is "MOVIE|" followed by its title.
        assertEquals("MOVIE|Le Voyage", intent.getStringExtra(PlayerActivity.EXTRA_RESUME_KEY));
        click(activity, "Retour");
        click(activity, "La Nuit Blanche");
        // A movie with no synopsis shows the fallback text instead of an empty area.
        waitShows(activity, "Synopsis non disponible.");
    }

    @Test
    public void seriesEpisodesPlayWithTheirSeason() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "SÉRIES");
        click(activity, "Les Voisins");
        waitShows(activity, "Saison 1 • 2 épisodes");
        assertTrue(shows(activity, "Saison 2 • 1 épisodes"));
        click(activity, "Épisode 2   La fête");
        // peekNextStartedActivity leaves the intent in the queue, so play() can still take it with
        // getNextStartedActivity below.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals("SERIES", intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE));
        // For an episode, the resume key is built from its stream URL rather than its title, since
        // episode titles can repeat.
        assertEquals("SERIES_EP|" + intent.getStringExtra(PlayerActivity.EXTRA_URL),
                intent.getStringExtra(PlayerActivity.EXTRA_RESUME_KEY));
        assertTrue(intent.getStringExtra(PlayerActivity.EXTRA_PARENT_SERIES_KEY).startsWith("xtream-series://"));
        ActivityController<PlayerActivity> player = play(activity);
        // The player receives the two episode URLs of the clicked episode's season. Its zero-based
        // index 1 is the second episode, the one that was clicked.
        assertEquals(2, ((List<?>) field(player.get(), "episodeUrls")).size());
        assertEquals(1, field(player.get(), "currentEpisodeIndex"));
        player.pause().stop().destroy();
        click(activity, "Retour");
        click(activity, "Le Projet");
        // A series with no episodes shows a message instead of season headers.
        waitShows(activity, "Aucun épisode n’est disponible pour cette série.");
    }

    @Test
    public void continueWatchingKeepsOneEntryPerKeyNewestFirst() {
        MainActivity activity = start();
        // Trace: A is saved at 20 s, then B at 30 s, then A again at 40 s. The list keeps one
        // entry per key and puts the newest first, so the result is A at 40000, then B.
        ContinueWatchingStore.record(activity, "position_a", "A", "", "http://x/a.ts", "MOVIE|A", "MOVIE", "", 20_000, 60_000);
        ContinueWatchingStore.record(activity, "position_b", "B", "", "http://x/b.ts", "MOVIE|B", "MOVIE", "", 30_000, 60_000);
        ContinueWatchingStore.record(activity, "position_a", "A", "", "http://x/a.ts", "MOVIE|A", "MOVIE", "", 40_000, 60_000);
        List<ContinueWatchingStore.Entry> entries = ContinueWatchingStore.list(activity);
        assertEquals(2, entries.size());
        assertEquals("A", entries.get(0).name);
        assertEquals(40_000, entries.get(0).position);
        assertEquals("B", entries.get(1).name);
    }

    @Test
    public void continueWatchingResumesThenForgetsAFinishedMovie() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "FILMS");
        click(activity, "Le Voyage");
        waitShows(activity, "VOIR LE FILM");
        click(activity, "VOIR LE FILM");
        // EXTRA_FORCE_RESTART is added to the intent MainActivity sent, so playback starts from
        // zero rather than from a saved position.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                nextStarted(activity).putExtra(PlayerActivity.EXTRA_FORCE_RESTART, true)).setup();
        ExoPlayer player = player(controller.get());
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        player.seekTo(20_000);
        // After seekTo, the player is briefly not ready, so the wait needs both the READY state
        // and a position at or past the seek point.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= 20_000);
        // Retour dans l'application : le « recommencer » du lancement n'efface plus la position.
        controller.pause().stop().restart();
        // One second of slack below the 20 s seek is allowed for the position saved when the
        // activity stopped.
        assertTrue((long) field(controller.get(), "savedPosition") >= 19_000);
        controller.pause().stop().destroy();

        click(activity, "Retour");
        click(activity, "À reprendre");
        // The label is built from the saved position, 20000 ms, written as mm:ss, giving 00:20.
        assertTrue(shows(activity, "Le Voyage  •  Reprendre à 00:20"));
        click(activity, "Le Voyage  •  Reprendre à 00:20");
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_AUTO_RESUME, false));
        controller = play(activity);
        ExoPlayer resumed = player(controller.get());
        waitFor(() -> resumed.getPlaybackState() == Player.STATE_READY && resumed.getCurrentPosition() >= 19_000);

        // The test seeks 200 ms before the end. Each poll then advances the paused main looper
        // clock by 500 ms, so playback can reach STATE_ENDED.
        resumed.seekTo(resumed.getDuration() - 200);
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return resumed.getPlaybackState() == Player.STATE_ENDED;
        });
        controller.pause().stop().destroy();
        // A movie played to the end is removed from the resume list once the player is destroyed.
        assertTrue(ContinueWatchingStore.list(activity).isEmpty());
    }
}
