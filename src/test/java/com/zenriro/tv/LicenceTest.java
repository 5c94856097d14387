/*
 * Before each test, the shared LicenseServer is obtained through Harness and the device identity
 * is set. Because the server is shared, each test records server.requests() first and then
 * compares the count to prove whether the app contacted it. The trial start is moved by writing
 * started_at, in milliseconds, into the alcode_trial preferences. Some tests go through the UI,
 * while others call TrialManager directly with LicenseServerClient.Result values.
 */
package com.zenriro.tv;

import static com.zenriro.tv.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.LicenseServer;

/** Essai et licence, avec le serveur de licences stand-in (qui refuse toujours). */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * The code follows the ALCODE-XXXXX-XXXXX-XXXXX-XXXXX pattern given by the field's hint.
     */
    private static final String CODE = "ALCODE-AB12C-DE34F-GH56I-JK78L";
    private LicenseServer server;

    @Before
    public void licenceServer() throws Exception {
        server = licenseServer();
        giveDeviceIdentity();
    }

    @Test
    public void newInstallBrowsesAndPlaysDuringTheTrial() throws Exception {
        // The request counter keeps growing across tests because the server is shared, so only the
        // difference from this baseline matters.
        int before = server.requests();
        MainActivity activity = start();
        loadXtream(activity);
        assertTrue(shows(activity, "Essai Premium - 7 j restants"));
        click(activity, "001   Info 24");
        ActivityController<PlayerActivity> player = play(activity);
        assertFalse(player.get().isFinishing());
        // An unchanged count proves that browsing and starting playback during the trial made no
        // licence request.
        assertEquals(before, server.requests());
        player.pause().stop().destroy();
    }

    @Test
    public void refusedActivationShowsItsMessageThenTheLicenceScreen() throws Exception {
        MainActivity activity = start();
        loadXtream(activity);
        click(activity, "Réglages");
        click(activity, "Licence");
        type(activity, "Format attendu : ALCODE-XXXXX-XXXXX-XXXXX-XXXXX", CODE);
        click(activity, "ACTIVER UNE LICENCE");
        waitShows(activity, "Ce code de licence est inconnu ou incorrect.");
        // The recorded request starts with the activation path and carries the typed code.
        assertTrue(server.lastRequest().startsWith("/v1/license/activate "));
        assertTrue(server.lastRequest().contains(CODE));
        // Le serveur est désormais requis : sans bail, l'accès est fermé et l'écran de licence reste.
        assertFalse(TrialManager.hasPremiumAccess(activity));
        assertTrue(shows(activity, "L'application est verrouillée jusqu'à l'activation Premium."));
        // No Retour button means the user cannot leave the licence screen.
        assertFalse(shows(activity, "Retour"));

        int before = server.requests();
        MainActivity restarted = start();
        // A fresh MainActivity contacts the server on startup, and the status path is what it asks
        // for.
        waitFor(() -> server.requests() > before);
        assertTrue(server.lastRequest().startsWith("/v1/status "));
        waitShows(restarted, "device_not_activated");
        click(restarted, "RÉESSAYER");
        // Attendre la réponse rendue à l'écran : aucun fil de ce test ne doit survivre au suivant.
        waitFor(() -> server.requests() > before + 1 && find(restarted, "Connexion au serveur ALCODE").isEmpty());
        assertTrue(shows(restarted, "Licence ALCODE Player"));
    }

    @Test
    public void emptyCodeSendsNothing() throws Exception {
        int before = server.requests();
        MainActivity activity = start();
        click(activity, "Réglages");
        click(activity, "Licence");
        assertTrue(shows(activity, "Essai disponible - 7 jours"));
        click(activity, "ACTIVER UNE LICENCE");
        // An empty code is rejected locally, so the request count stays at its baseline.
        assertTrue(shows(activity, "Le code de licence est requis."));
        assertEquals(before, server.requests());
    }

    @Test
    public void expiredTrialShowsTheLicenceScreenAndThePlayerRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Eight days is past the seven days shown at the start of the trial.
        startedDaysAgo(context, 8);
        MainActivity activity = start();
        assertTrue(shows(activity, "Essai Premium termine"));
        assertFalse(shows(activity, activity.getString(R.string.source_title)));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(context, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_URL, "http://127.0.0.1/live/1.ts"))
                .setup().get();
        // Even when started directly, the player closes itself when there is no access and
        // launches MainActivity instead.
        assertTrue(player.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialDaysAndHoursLeft() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Essai disponible - 7 jours", TrialManager.statusLabel(context));
        startedDaysAgo(context, 1);
        // One day after the start, 6 of the 7 days remain.
        assertEquals("Essai Premium - 6 j restants", TrialManager.statusLabel(context));
        context.getSharedPreferences("alcode_trial", Context.MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(7 * 24 - 12)).commit();
        assertEquals("Essai Premium - 12 h restantes", TrialManager.statusLabel(context));
        assertTrue(TrialManager.hasPremiumAccess(context));
    }

    @Test
    public void serverLeaseAndStatusLabels() {
        Context context = RuntimeEnvironment.getApplication();
        // The Result times are in seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        TrialManager.applyServerResult(context, new LicenseServerClient.Result(true, "premium_active", now,
                0, now + 3600, now - 60, 1, 2, "jeton", ""));
        assertTrue(TrialManager.hasPremiumAccess(context));
        assertEquals("Premium actif", TrialManager.statusLabel(context));
        assertFalse(TrialManager.needsServerVerification(context));
        // Compared with the first result, only the fifth value changes, from an hour ahead to one
        // second ago. That alone closes access and calls for server verification again.
        TrialManager.applyServerResult(context, new LicenseServerClient.Result(true, "premium_active", now,
                0, now - 1, now - 60, 1, 2, "jeton", ""));
        assertFalse(TrialManager.hasPremiumAccess(context));
        assertTrue(TrialManager.needsServerVerification(context));
        TrialManager.applyServerResult(context, new LicenseServerClient.Result(true, "trial_expired", now,
                now - 1, now + 3600, 0, 0, 0, "", ""));
        assertEquals("Essai Premium terminé", TrialManager.statusLabel(context));
        assertFalse(TrialManager.hasPremiumAccess(context));
    }

    private static void startedDaysAgo(Context context, int days) {
        // commit() writes synchronously, so TrialManager reads the new start right after this
        // returns.
        context.getSharedPreferences("alcode_trial", Context.MODE_PRIVATE).edit()
                .putLong("started_at", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
    }
}
