package com.zenriro.tv;

import static com.zenriro.tv.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Écran de source et lecture d'une chaîne, contre le fournisseur stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SourceTest {

    @Test
    public void m3uAddressListsItsChannels() throws Exception {
        MainActivity activity = start();
        assertTrue(shows(activity, activity.getString(R.string.source_title)));
        loadM3u(activity, provider().baseUrl() + "/playlist.m3u");
        assertTrue(shows(activity, "001   Info 24"));
        assertTrue(shows(activity, "003   Club Musique"));
    }

    @Test
    public void xtreamLoginListsItsChannels() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        assertTrue(shows(activity, "002   Sport Direct"));
        assertTrue(TrialManager.hasStarted(activity));
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        MainActivity activity = start();
        int before = provider().requests();
        type(activity, activity.getString(R.string.server_hint), provider().baseUrl());
        click(activity, activity.getString(R.string.connect));
        assertTrue(shows(activity, "L’adresse du serveur, l’identifiant et le mot de passe sont requis."));
        click(activity, activity.getString(R.string.load_m3u));
        assertTrue(shows(activity, "Adresse M3U requise"));
        assertEquals(before, provider().requests());
        assertFalse(TrialManager.hasStarted(activity));
    }

    @Test
    public void wrongPasswordShowsTheRefusal() throws Exception {
        MainActivity activity = start();
        type(activity, activity.getString(R.string.server_hint), provider().baseUrl());
        type(activity, activity.getString(R.string.username_hint), USER);
        type(activity, activity.getString(R.string.password_hint), "faux");
        click(activity, activity.getString(R.string.connect));
        waitShows(activity, "Ce compte Xtream n’est pas actif ou les identifiants sont incorrects.");
        assertFalse(TrialManager.hasStarted(activity));
    }

    @Test
    public void getPhpAddressIsLoadedAsXtream() throws Exception {
        MainActivity activity = start();
        loadM3u(activity, provider().baseUrl() + "/get.php?username=" + USER + "&password=" + PASSWORD + "&type=m3u_plus");
        click(activity, "SÉRIES");
        // Xtream : une entrée par série, pas une par épisode comme dans le M3U.
        assertTrue(shows(activity, "Les Voisins"));
        assertFalse(shows(activity, "S01E01"));
    }

    @Test
    public void clickedLiveChannelPlays() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "002   Sport Direct");
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertEquals("LIVE", intent.getStringExtra(PlayerActivity.EXTRA_CONTENT_TYPE));
        assertEquals(1, intent.getIntExtra(PlayerActivity.EXTRA_LIVE_INDEX, -1));
        assertEquals(provider().baseUrl() + "/live/demo/zenriro/2.ts", intent.getStringExtra(PlayerActivity.EXTRA_URL));
        ActivityController<PlayerActivity> controller = play(activity);
        ExoPlayer player = player(controller.get());
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
    }

    @Test
    public void m3uParsingKeepsGroupsGuideAndKinds() throws Exception {
        List<Channel> channels = PlaylistRepository.loadM3u(provider().baseUrl() + "/playlist.m3u");
        Channel info = channels.get(0);
        assertEquals("Actualités", info.group);
        assertEquals("info24.fr", info.epgId);
        assertEquals(provider().baseUrl() + "/xmltv.php", info.epgUrl);
        assertEquals(Channel.Type.LIVE, info.type);
        assertEquals("", channels.get(2).epgId);
        assertEquals(Channel.Type.MOVIE, channels.get(4).type);
        assertEquals(Channel.Type.SERIES, channels.get(6).type);
        assertEquals(9, channels.size());
    }

    @Test
    public void xtreamSectionsAndCatchup() throws Exception {
        List<Channel> channels = PlaylistRepository.loadXtream(provider().baseUrl(), USER, PASSWORD);
        long live = channels.stream().filter(c -> c.type == Channel.Type.LIVE).count();
        long movies = channels.stream().filter(c -> c.type == Channel.Type.MOVIE).count();
        long series = channels.stream().filter(c -> c.type == Channel.Type.SERIES).count();
        assertEquals(4, live);
        assertEquals(2, movies);
        assertEquals(2, series);
        assertTrue(channels.get(0).catchupAvailable);
        assertFalse(channels.get(1).catchupAvailable);
        assertEquals("Films Aventure", channels.get(4).group);
        assertTrue(PlaylistRepository.getLastPlaylistExpiry().startsWith("Expire le "));
    }
}
