package com.zenriro.tv;

import static com.zenriro.tv.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Réglages : langue, source EPG, contrôle parental, enregistrement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void languageSwitchTranslatesTheScreens() {
        MainActivity activity = start();
        click(activity, "Réglages");
        assertTrue(shows(activity, "Français"));
        click(activity, "Anglais");
        assertTrue(shows(activity, "English"));
        assertTrue(shows(activity, "Settings"));
        assertFalse(shows(activity, "Réglages"));
        click(activity, "Back");
        assertTrue(shows(activity, "Add a playlist"));
    }

    @Test
    public void epgSourceIsTestedKeptAndUsedByTheGuide() throws Exception {
        MainActivity activity = start();
        click(activity, "Réglages");
        click(activity, "Tester la connexion XMLTV");
        assertTrue(shows(activity, "Saisissez l’adresse XMLTV."));
        type(activity, "Lien XMLTV (.xml ou .xml.gz)", "http://127.0.0.1:9/absent.xml");
        click(activity, "Tester la connexion XMLTV");
        waitShows(activity, "Échec de la connexion");
        type(activity, "Lien XMLTV (.xml ou .xml.gz)", provider().baseUrl() + "/xmltv.php");
        click(activity, "Tester la connexion XMLTV");
        waitShows(activity, "Connecté • 6 programmes");
        click(activity, "Retour");
        // Playlist sans url-tvg : le guide passe par la source gardée.
        loadM3u(activity, provider().baseUrl() + "/playlist.m3u?tvg=0");
        find(activity, "002   Sport Direct").get(0).performLongClick();
        waitShows(activity, "Match du soir");
    }

    @Test
    public void adultCategoryAsksThePin() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        assertFalse(shows(activity, "Nuit Privée")); // pas dans « Toutes les chaînes » tant que verrouillé
        click(activity, "Adultes 18+");
        answerDialog("1111");
        assertEquals("Le code PIN saisi est incorrect.", dialogMessage());
        assertFalse(shows(activity, "001   Nuit Privée"));
        click(activity, "Adultes 18+");
        answerDialog("0000");
        assertTrue(shows(activity, "001   Nuit Privée"));
        // Ouvert jusqu'à l'échéance : pas de nouvelle demande.
        click(activity, "Sport");
        ShadowDialog.reset();
        click(activity, "Adultes 18+");
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(shows(activity, "001   Nuit Privée"));
    }

    @Test
    public void repeatedWrongPinsLockTheCategory() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        for (int attempt = 0; attempt < 5; attempt++) {
            click(activity, "Adultes 18+");
            answerDialog("9999");
        }
        assertEquals("Trop de codes incorrects. Réessayez dans 30 secondes.", dialogMessage());
        click(activity, "Adultes 18+");
        answerDialog("0000");
        assertFalse(shows(activity, "001   Nuit Privée"));
        assertTrue(ParentalControlManager.secondsUntilRetry(prefs(activity)) > 0);
    }

    @Test
    public void pinIsChangedRelockDelayAndAdultLockSetThenRemoved() throws Exception {
        MainActivity activity = start();
        SharedPreferences prefs = prefs(activity);
        click(activity, "Réglages");
        click(activity, "CHANGER LE CODE PIN");
        answerDialog("0000");
        answerDialog("1234");
        answerDialog("4321");
        assertEquals("Les deux codes PIN ne correspondent pas.", dialogMessage());
        click(activity, "CHANGER LE CODE PIN");
        answerDialog("0000");
        answerDialog("1234");
        answerDialog("1234");
        assertTrue(ParentalControlManager.verifyPin(prefs, "1234"));

        click(activity, "REVERROUILLAGE : 5 min");
        answerDialog("1234");
        assertEquals(15, ParentalControlManager.unlockMinutes(prefs));
        assertTrue(shows(activity, "REVERROUILLAGE : 15 min"));

        click(activity, "VERROUILLER AUTOMATIQUEMENT LES CATÉGORIES ADULTES");
        answerDialog("1234");
        assertFalse(prefs.getBoolean(ParentalControlManager.KEY_AUTO_ADULT, true));
        assertTrue(shows(activity, "○  VERROUILLER"));

        click(activity, "SUPPRIMER LE CODE PIN");
        answerDialog("1234");
        answerDialog("");
        assertFalse(ParentalControlManager.isEnabled(prefs));
        assertTrue(shows(activity, "Aucun code PIN défini."));
    }

    @Test
    public void legacyPinIsMigratedAtStart() {
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("stream_salon", MainActivity.MODE_PRIVATE);
        prefs.edit().putString("parental_pin", "2468").commit();
        start();
        assertFalse(prefs.contains("parental_pin"));
        assertFalse(ParentalControlManager.verifyPin(prefs, "0000"));
        assertTrue(ParentalControlManager.verifyPin(prefs, "2468"));
    }

    @Test
    public void adultLockOffOpensWithoutPin() throws Exception {
        MainActivity activity = start();
        prefs(activity).edit().putBoolean(ParentalControlManager.KEY_AUTO_ADULT, false).apply();
        loadXtream(activity);
        click(activity, "Adultes 18+");
        assertTrue(shows(activity, "001   Nuit Privée"));
    }

    @Test
    public void recordingIsKeptAsTsOrConvertedToMp4() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        File directory = new RecordingManager(activity).getRecordingDirectory();
        File ts = record(activity);
        assertTrue(ts.getName().endsWith(".ts"));
        assertTrue(ts.isFile());

        click(activity, "Réglages");
        click(activity, "MP4");
        assertEquals("mp4", new RecordingManager(activity).getRecordingFormat());
        click(activity, "Retour");
        File converted = record(activity);
        File mp4 = new File(converted.getPath().replaceAll("\\.ts$", ".mp4"));
        waitFor(() -> mp4.isFile() && !converted.exists());
        assertEquals(2, directory.listFiles().length);

        click(activity, "Réglages");
        assertTrue(shows(activity, mp4.getName()));
        click(activity, "Regarder");
        assertTrue(nextStarted(activity).getStringExtra(PlayerActivity.EXTRA_URL).startsWith("file:"));
        click(activity, "Supprimer");
        answerDialog("");
        assertEquals(1, directory.listFiles().length);
    }

    @Test
    public void recordingStoppedThenRestartedKeepsTheNewOne() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "001   Info 24");
        ActivityController<PlayerActivity> player = play(activity);
        Button record = (Button) field(player.get(), "recordButton");
        record.performClick();
        Thread first = (Thread) field(player.get(), "recordingThread");
        File file = (File) field(player.get(), "recordingFile");
        waitFor(() -> file.length() > 50_000);
        record.performClick();
        record.performClick();
        first.join(5_000);
        idle();
        assertFalse(first.isAlive());
        assertTrue((Boolean) field(player.get(), "recording"));
        assertFalse(file.equals(field(player.get(), "recordingFile"))); // le premier fichier n'est pas écrasé
        player.pause().stop().destroy();
    }

    /** Enregistre la première chaîne depuis le lecteur, puis arrête ; rend le fichier écrit. */
    private static File record(MainActivity activity) {
        click(activity, "001   Info 24");
        ActivityController<PlayerActivity> player = play(activity);
        Button record = (Button) field(player.get(), "recordButton");
        record.performClick();
        File file = (File) field(player.get(), "recordingFile");
        waitFor(() -> file.length() > 50_000);
        record.performClick();
        player.pause().stop().destroy();
        return file;
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("stream_salon", MainActivity.MODE_PRIVATE);
    }
}
