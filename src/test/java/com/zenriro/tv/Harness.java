/*
 * Lazily creates, once per JVM, the IptvProvider built from the catalogue and generated media, and
 * the LicenseServer, then reuses them in every test. UI helpers search the visible view tree of an
 * activity by displayed text or EditText hint, act on the first match, then idle the main looper
 * so posted UI work runs before the next check. waitFor repeats that idling until a condition
 * holds or 20 seconds pass. Intent and field helpers let tests start PlayerActivity with the
 * intent MainActivity sent and read its private state.
 */
package com.zenriro.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.IptvProvider;
import stubs.LicenseServer;

/** Outils des tests : stand-ins démarrés une fois, recherche de vues par texte, attente du fil UI. */
final class Harness {
    static final String USER = "demo";
    static final String PASSWORD = "zenriro";
    private static IptvProvider provider;
    private static LicenseServer licenseServer;

    private Harness() {}

    /**
     * synchronized makes the first caller create the provider, and later callers from any test
     * class get the same instance.
     */
    static synchronized IptvProvider provider() throws Exception {
        if (provider == null) {
            File media = new File("target/media");
            media.mkdirs();
            // The clip lengths matter to the tests: 3 seconds for live and 40 seconds for the
            // movie that BrowserTest seeks near the end of.
            ffmpeg(new File(media, "live.ts"), 3);
            ffmpeg(new File(media, "movie.ts"), 40);
            File poster = new File(media, "poster.png");
            // Like ffmpeg(), the poster is generated only when the file is missing, so later runs
            // reuse what target/media already holds.
            if (!poster.isFile()) {
                new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=64x36",
                        "-frames:v", "1", poster.getPath()).inheritIO().start().waitFor();
            }
            provider = new IptvProvider(new File("stubs/sample/catalogue.json"), media, 0);
        }
        return provider;
    }

    static synchronized LicenseServer licenseServer() throws Exception {
        if (licenseServer == null) licenseServer = new LicenseServer(0);
        // The property is set on every call, not only when the server is created, so each caller
        // sets it to the shared server's base URL.
        System.setProperty("zenriro.license_url", licenseServer.baseUrl());
        return licenseServer;
    }

    /**
     * This needs the ffmpeg command on the PATH. A file already on disk is kept as is, and a
     * non-zero exit status throws, so the provider is never built on a missing clip.
     */
    private static void ffmpeg(File target, int seconds) throws Exception {
        if (target.isFile()) return;
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg2video", "-b:v", "200k",
                "-c:a", "mp2", "-f", "mpegts", target.getPath()).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("ffmpeg");
    }

    /** Identité d'appareil que l'hôte Robolectric ne donne pas : ANDROID_ID et certificat de signature. */
    static void giveDeviceIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both values are fixed, so every test sees the same device identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4a60");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("3082010d")});
        // The reinstalled PackageInfo replaces the package entry so that it now carries the
        // signing certificate.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Charge une source par le formulaire M3U de l'écran de source. */
    static void loadM3u(Activity activity, String url) {
        type(activity, activity.getString(R.string.m3u_hint), url);
        click(activity, activity.getString(R.string.load_m3u));
        // The wait ends once no visible view shows the loading text; if that text never appears,
        // it ends right after the first idle.
        waitFor(() -> find(activity, activity.getString(R.string.loading)).isEmpty());
    }

    static void loadXtream(Activity activity) throws Exception {
        type(activity, activity.getString(R.string.server_hint), provider().baseUrl());
        type(activity, activity.getString(R.string.username_hint), USER);
        type(activity, activity.getString(R.string.password_hint), PASSWORD);
        click(activity, activity.getString(R.string.connect));
        waitFor(() -> find(activity, activity.getString(R.string.loading)).isEmpty());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in wall-clock time, while idle() runs the Robolectric main
        // looper. The 40 ms sleep gives background threads time to finish between checks.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(40);
            } catch (InterruptedException error) {
                throw new RuntimeException(error);
            }
        }
        fail("condition non atteinte");
    }

    static List<TextView> find(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // A hidden or gone view is skipped together with its whole subtree, so children of a
        // hidden container are never matched.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView matches when its text contains the searched string. An EditText also matches
        // when its hint equals the string exactly, which is how type() finds fields by hint.
        if (view instanceof TextView && (((TextView) view).getText().toString().contains(text)
                || (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))))) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    static boolean shows(Activity activity, String text) {
        idle();
        return !find(activity, text).isEmpty();
    }

    static void waitShows(Activity activity, String text) {
        waitFor(() -> !find(activity, text).isEmpty());
    }

    static void click(Activity activity, String text) {
        List<TextView> views = find(activity, text);
        // EditTexts and non-clickable views can match by text, so they are dropped. Among the
        // rest, the first in depth-first order is clicked.
        views.removeIf(view -> !view.isClickable() || view instanceof EditText);
        if (views.isEmpty()) fail("aucune vue « " + text + " »");
        views.get(0).performClick();
        idle();
    }

    static void type(Activity activity, String hint, String value) {
        // The searched hint can also appear as plain label text, so only an EditText among the
        // matches is filled.
        for (TextView view : find(activity, hint)) {
            if (view instanceof EditText) {
                view.setText(value);
                return;
            }
        }
        fail("aucun champ « " + hint + " »");
    }

    /** Saisit un code dans la dernière boîte de dialogue et la valide. */
    static void answerDialog(String value) {
        // getLatestDialog is the most recent dialog shown in this test, so the dialog must already
        // be open when this is called.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText input = findEditText(dialog.getWindow().getDecorView());
        // A dialog with no input field is just confirmed with its positive button.
        if (input != null) input.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no dialog shown, an empty string is returned instead of null.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each intent can be
        // taken only once, unlike peekNextStartedActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("aucune activité lancée", intent);
        return intent;
    }

    /** Lance PlayerActivity avec l'intent que MainActivity a envoyé. */
    static ActivityController<PlayerActivity> play(Activity activity) {
        // setup() takes the player through create, start and resume with the intent exactly as
        // MainActivity sent it.
        return Robolectric.buildActivity(PlayerActivity.class, nextStarted(activity)).setup();
    }

    static ExoPlayer player(PlayerActivity activity) {
        return (ExoPlayer) field(activity, "player");
    }

    static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so fields inherited from a
            // superclass are not found. Any lookup failure becomes an AssertionError, which fails
            // the test.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}
