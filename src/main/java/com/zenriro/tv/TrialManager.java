/*
 * Keeps the trial and license state in one private SharedPreferences file and derives access
 * decisions, status texts and refresh delays from it. A local 7-day trial starts on the first
 * startIfNeeded call and decides access until server verification is switched on, either by
 * requireServerVerification, debugExpire or any applyServerResult call. From then on, access
 * depends on the stored server status, lease and entitlement end times. applyServerResult stores a
 * server time paired with the boot-relative clock, and trustedNowMillis extrapolates from that
 * pair, so changing the device wall clock does not move the server-mode checks. The label and
 * detail methods all re-read the same keys on each call.
 */
package com.zenriro.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class TrialManager {
    private static final String PREFS = "alcode_trial";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String KEY_PREMIUM = "premium_activated";
    private static final String KEY_DEBUG_BYPASS_UNTIL = "debug_bypass_until";
    private static final String KEY_SERVER_REQUIRED = "server_required";
    private static final String KEY_SERVER_STATUS = "server_status";
    private static final String KEY_SERVER_TIME_AT_SYNC = "server_time_at_sync";
    private static final String KEY_ELAPSED_AT_SYNC = "elapsed_at_sync";
    private static final String KEY_SERVER_LEASE_UNTIL = "server_lease_until";
    private static final String KEY_SERVER_ENTITLEMENT_UNTIL = "server_entitlement_until";
    private static final String KEY_SERVER_ERROR = "server_error";
    private static final String KEY_ACTIVATED_AT = "activated_at";
    private static final String KEY_ACTIVATION_COUNT = "activation_count";
    private static final String KEY_MAX_DEVICES = "max_devices";
    private static final String KEY_SERVER_TOKEN = "server_token";
    /**
     * 7 days is 604,800,000 ms. It bounds the local trial, sets the length of the debug bypass and
     * is the fallback expiration in homeStatusSecondary.
     */
    private static final long TRIAL_DURATION_MS = TimeUnit.DAYS.toMillis(7);

    private TrialManager() {}

    /**
     * Writes the start time only once: a premium flag or any existing start time returns early, so
     * calling this on every launch never restarts the trial.
     */
    static void startIfNeeded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_PREMIUM, false) || prefs.getLong(KEY_STARTED_AT, 0L) > 0L) {
            return;
        }
        prefs.edit().putLong(KEY_STARTED_AT, System.currentTimeMillis()).apply();
    }

    /**
     * Checks run in this order: debug bypass, then server mode, then local flags. Once server mode
     * is on, the local premium flag and trial start are never consulted.
     */
    static boolean hasPremiumAccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long trustedNow = trustedNowMillis(prefs);
        long debugBypassUntil = prefs.getLong(KEY_DEBUG_BYPASS_UNTIL, 0L);
        if (debugBypassUntil > trustedNow) return true;
        boolean serverRequired = prefs.getBoolean(KEY_SERVER_REQUIRED, false);
        if (serverRequired) {
            String status = prefs.getString(KEY_SERVER_STATUS, "");
            long leaseUntil = prefs.getLong(KEY_SERVER_LEASE_UNTIL, 0L);
            // A lease of 0, meaning no successful sync yet, denies access in server mode whatever
            // the stored status says.
            if (leaseUntil <= trustedNow) return false;
            if ("premium_active".equals(status)) return true;
            // A trial status needs both the lease and the entitlement end to lie ahead of trusted
            // time.
            return "trial_active".equals(status)
                    && prefs.getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L) > trustedNow;
        }
        if (prefs.getBoolean(KEY_PREMIUM, false)) return true;
        long startedAt = prefs.getLong(KEY_STARTED_AT, 0L);
        // A trial that has not started yet counts as access. Otherwise, with startedAt 1000,
        // access ends exactly at 1000 + 604,800,000 because the comparison is strict.
        if (startedAt <= 0L) return true;
        return trustedNow < startedAt + TRIAL_DURATION_MS;
    }

    static boolean hasStarted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_STARTED_AT, 0L) > 0L;
    }

    static boolean isPermanentPremium(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PREMIUM, false);
    }

    /**
     * In server mode it counts down to the entitlement end on the trusted clock. Otherwise it uses
     * the wall clock from the trial start, and an unstarted trial reports the full 7 days.
     */
    static long remainingMillis(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_SERVER_REQUIRED, false)) {
            long entitlementUntil = prefs.getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L);
            return Math.max(0L, entitlementUntil - trustedNowMillis(prefs));
        }
        long startedAt = prefs.getLong(KEY_STARTED_AT, 0L);
        if (startedAt <= 0L) return TRIAL_DURATION_MS;
        long endsAt = startedAt + TRIAL_DURATION_MS;
        return Math.max(0L, endsAt - System.currentTimeMillis());
    }

    static String statusLabel(Context context) {
        if (isPermanentPremium(context)) return "Premium active";
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getLong(KEY_DEBUG_BYPASS_UNTIL, 0L) > System.currentTimeMillis()) {
            return "Essai QA réinitialisé - 7 jours";
        }
        // If the server status is neither premium nor expired but access is still granted, for
        // example a trial_active status, this falls through to the local trial texts below.
        if (prefs.getBoolean(KEY_SERVER_REQUIRED, false)) {
            String serverStatus = prefs.getString(KEY_SERVER_STATUS, "");
            if ("premium_active".equals(serverStatus)
                    && hasPremiumAccess(context)) {
                return AppLanguage.isEnglish(context) ? "Premium active" : "Premium actif";
            }
            if ("trial_expired".equals(serverStatus)) {
                return "Essai Premium terminé";
            }
            if (!hasPremiumAccess(context)) return "Vérification de licence requise";
        }
        if (!hasStarted(context)) return "Essai disponible - 7 jours";
        long remaining = remainingMillis(context);
        if (remaining <= 0L) return "Essai Premium termine";
        // Hours are rounded up with a floor of 1, so 90 minutes left gives 2 h. Days are then
        // rounded up too, so 25 h gives (25 + 23) / 24 = 2 j.
        long hours = Math.max(1L, (remaining + TimeUnit.HOURS.toMillis(1) - 1L)
                / TimeUnit.HOURS.toMillis(1));
        if (hours < 24L) return "Essai Premium - " + hours + " h restantes";
        long days = (hours + 23L) / 24L;
        return "Essai Premium - " + days + " j restants";
    }

    /**
     * Forces server mode with an expired status. The lease is set three days ahead so
     * needsServerVerification does not immediately ask the server again, and the entitlement ends
     * now. The start time is pushed 1 ms past the trial window so the local path also reads as
     * expired.
     */
    static void debugExpire(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PREMIUM, false)
                .putBoolean(KEY_SERVER_REQUIRED, true)
                .putString(KEY_SERVER_STATUS, "trial_expired")
                .putLong(KEY_SERVER_LEASE_UNTIL, System.currentTimeMillis()
                        + TimeUnit.DAYS.toMillis(3))
                .putLong(KEY_SERVER_ENTITLEMENT_UNTIL, System.currentTimeMillis())
                .remove(KEY_DEBUG_BYPASS_UNTIL)
                .putLong(KEY_STARTED_AT, System.currentTimeMillis()
                        - TRIAL_DURATION_MS - 1L)
                .apply();
    }

    /**
     * Clears every key, including the server state and premium flag, then sets a bypass 7 days
     * ahead. hasPremiumAccess and needsServerVerification honour it until it passes or
     * applyServerResult removes it.
     */
    static void debugReset(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .putLong(KEY_DEBUG_BYPASS_UNTIL, System.currentTimeMillis()
                        + TRIAL_DURATION_MS)
                .apply();
    }

    static void requireServerVerification(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SERVER_REQUIRED, true)
                .apply();
    }

    /**
     * Returns false outside server mode or during an active bypass, which is compared with the
     * wall clock here.
     */
    static boolean needsServerVerification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_SERVER_REQUIRED, false)) return false;
        if (prefs.getLong(KEY_DEBUG_BYPASS_UNTIL, 0L) > System.currentTimeMillis()) return false;
        long elapsedAtSync = prefs.getLong(KEY_ELAPSED_AT_SYNC, 0L);
        long elapsedNow = SystemClock.elapsedRealtime();
        // A stored server time without a usable elapsed reference forces a sync. Since
        // elapsedRealtime restarts at boot, a current value below the stored one indicates a
        // reboot since the last sync.
        if (prefs.getLong(KEY_SERVER_TIME_AT_SYNC, 0L) > 0L
                && (elapsedAtSync <= 0L || elapsedNow < elapsedAtSync)) {
            return true;
        }
        // Otherwise a sync is due when no status has been received yet or the lease has run out on
        // the trusted clock.
        return prefs.getString(KEY_SERVER_STATUS, "").isEmpty()
                || prefs.getLong(KEY_SERVER_LEASE_UNTIL, 0L) <= trustedNowMillis(prefs);
    }

    static String serverError(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_SERVER_ERROR, "");
    }

    /**
     * Every result switches server mode on.
     */
    static void applyServerResult(Context context, LicenseServerClient.Result result) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SERVER_REQUIRED, true);
        // A failure keeps the previous status and lease, records only the error, and writes it
        // synchronously with commit.
        if (!result.success) {
            editor.putString(KEY_SERVER_ERROR, result.error).commit();
            return;
        }
        // The server sends seconds, so 120 becomes 120,000 ms. Storing this next to the current
        // elapsedRealtime is what lets trustedNowMillis extrapolate later. Success also clears the
        // error and any debug bypass.
        long serverNow = TimeUnit.SECONDS.toMillis(result.serverTimeSeconds);
        editor.putString(KEY_SERVER_STATUS, result.status)
                .putLong(KEY_SERVER_TIME_AT_SYNC, serverNow)
                .putLong(KEY_ELAPSED_AT_SYNC, SystemClock.elapsedRealtime())
                .putLong(KEY_SERVER_LEASE_UNTIL, TimeUnit.SECONDS.toMillis(result.leaseExpiresAtSeconds))
                .putLong(KEY_SERVER_ENTITLEMENT_UNTIL, TimeUnit.SECONDS.toMillis(result.entitlementExpiresAtSeconds))
                .putLong(KEY_ACTIVATED_AT, TimeUnit.SECONDS.toMillis(result.activatedAtSeconds))
                .putInt(KEY_ACTIVATION_COUNT, result.activationCount)
                .putInt(KEY_MAX_DEVICES, result.maxDevices)
                .putString(KEY_SERVER_TOKEN, result.token)
                .remove(KEY_SERVER_ERROR)
                .remove(KEY_DEBUG_BYPASS_UNTIL)
                .apply();
    }

    static boolean isPremiumActive(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return "premium_active".equals(
                prefs.getString(KEY_SERVER_STATUS, "")) && hasPremiumAccess(context);
    }

    /**
     * A premium status with entitlement 0 is shown as lifetime.
     */
    static String homeStatusPrimary(Context context) {
        if (!isPremiumActive(context)) return "●  " + statusLabel(context);
        boolean english = AppLanguage.isEnglish(context);
        long expirationMillis = prefs(context).getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L);
        if (expirationMillis <= 0L) {
            return english ? "●  PREMIUM ACTIVE • LIFETIME" : "●  PREMIUM ACTIF • À VIE";
        }
        long remaining = Math.max(0L, expirationMillis - trustedNowMillis(prefs(context)));
        // Days are rounded up, so 36 h left gives 2. Anything up to 24 h, including 0, gives 1 or
        // less and shows the expires-today text.
        long days = (remaining + TimeUnit.DAYS.toMillis(1) - 1L) / TimeUnit.DAYS.toMillis(1);
        if (days <= 1L) {
            return english ? "●  PREMIUM ACTIVE • EXPIRES TODAY" : "●  PREMIUM ACTIF • EXPIRE AUJOURD’HUI";
        }
        return english
                ? "●  PREMIUM ACTIVE • " + days + " DAYS LEFT"
                : "●  PREMIUM ACTIF • " + days + " JOURS RESTANTS";
    }

    /**
     * Returns an empty string unless access is granted and a local trial start exists.
     */
    static String homeStatusSecondary(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (hasPremiumAccess(context) && hasStarted(context)) {
            long expiration = prefs.getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L);
            if (!isPremiumActive(context)) {
                // Without premium, the expiration falls back in turn to the entitlement end, then
                // the bypass end, then trial start plus 7 days.
                if (expiration <= 0L) expiration = prefs.getLong(KEY_DEBUG_BYPASS_UNTIL, 0L);
                if (expiration <= 0L) {
                    long startedAt = prefs.getLong(KEY_STARTED_AT, 0L);
                    if (startedAt > 0L) expiration = startedAt + TRIAL_DURATION_MS;
                }
                if (expiration <= 0L) return "";
                String date = formatDate(context, expiration);
                return AppLanguage.isEnglish(context)
                        ? "Trial: expires on " + date
                        : "Essai : expire le " + date;
            }
            if (expiration <= 0L) {
                return AppLanguage.isEnglish(context) ? "License: lifetime" : "Licence : à vie";
            }
            String date = formatDate(context, expiration);
            return AppLanguage.isEnglish(context)
                    ? "License: expires on " + date
                    : "Licence : expire le " + date;
        }
        return "";
    }

    /**
     * Any missing counter or date shows as unavailable, and an entitlement of 0 shows as lifetime,
     * matching homeStatusPrimary.
     */
    static String premiumDetails(Context context) {
        boolean english = AppLanguage.isEnglish(context);
        SharedPreferences prefs = prefs(context);
        long activatedAt = prefs.getLong(KEY_ACTIVATED_AT, 0L);
        long expiration = prefs.getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L);
        int devices = prefs.getInt(KEY_ACTIVATION_COUNT, 0);
        int maxDevices = prefs.getInt(KEY_MAX_DEVICES, 0);
        String activation = activatedAt > 0L
                ? formatDate(context, activatedAt)
                : (english ? "Unavailable" : "Non disponible");
        String devicesText = devices > 0 && maxDevices > 0
                ? devices + "/" + maxDevices
                : (english ? "Unavailable" : "Non disponible");
        String expirationText = expiration > 0L
                ? formatDate(context, expiration)
                : (english ? "Lifetime" : "À vie");
        if (english) {
            return "Status: Premium active\nActivation date: " + activation
                    + "\nDevices: " + devicesText
                    + "\nExpiration: " + expirationText;
        }
        return "État : Premium actif\nDate d’activation : " + activation
                + "\nNombre d’appareils : " + devicesText
                + "\nExpiration : " + expirationText;
    }

    /**
     * True when premium is active but the activation date, device count or device limit is still
     * 0, which indicates a result that did not carry these values.
     */
    static boolean needsPremiumMetadata(Context context) {
        SharedPreferences prefs = prefs(context);
        return isPremiumActive(context) && (prefs.getLong(KEY_ACTIVATED_AT, 0L) <= 0L
                || prefs.getInt(KEY_ACTIVATION_COUNT, 0) <= 0
                || prefs.getInt(KEY_MAX_DEVICES, 0) <= 0);
    }

    /**
     * Non-premium states refresh hourly, lifetime licenses daily, and the last day hourly.
     * Otherwise the refresh is timed just past the point where the remaining time crosses a whole
     * day.
     */
    static long nextStatusRefreshDelayMillis(Context context) {
        if (!isPremiumActive(context)) return TimeUnit.HOURS.toMillis(1);
        long expiration = prefs(context).getLong(KEY_SERVER_ENTITLEMENT_UNTIL, 0L);
        if (expiration <= 0L) return TimeUnit.DAYS.toMillis(1);
        long remaining = Math.max(0L, expiration - trustedNowMillis(prefs(context)));
        if (remaining <= TimeUnit.DAYS.toMillis(1)) return TimeUnit.HOURS.toMillis(1);
        // Example: with 3 days 5 h left, the refresh runs in 5 h + 1 s. At that point 3 days minus
        // 1 s remain, so the rounded-up count in homeStatusPrimary drops from 4 to 3.
        long untilMidnight = remaining % TimeUnit.DAYS.toMillis(1);
        if (untilMidnight == 0L) untilMidnight = TimeUnit.DAYS.toMillis(1);
        // The extra second lands the refresh after the boundary rather than on it, and the
        // 1-minute floor prevents a near-zero delay.
        return Math.max(TimeUnit.MINUTES.toMillis(1), untilMidnight + 1_000L);
    }

    /**
     * Formats as day, full month name and year in the locale supplied by AppLanguage.
     */
    private static String formatDate(Context context, long millis) {
        Locale locale = AppLanguage.locale(context);
        return new SimpleDateFormat("d MMMM yyyy", locale).format(new Date(millis));
    }

    /**
     * Returns the server time from the last sync plus the boot-relative time elapsed since then,
     * so changing the device wall clock has no effect on this path.
     */
    private static long trustedNowMillis(SharedPreferences prefs) {
        long serverTimeAtSync = prefs.getLong(KEY_SERVER_TIME_AT_SYNC, 0L);
        long elapsedAtSync = prefs.getLong(KEY_ELAPSED_AT_SYNC, 0L);
        long elapsedNow = SystemClock.elapsedRealtime();
        // elapsedNow below elapsedAtSync means the counter restarted, so the pair can no longer be
        // used.
        if (serverTimeAtSync > 0L && elapsedAtSync > 0L && elapsedNow >= elapsedAtSync) {
            return serverTimeAtSync + (elapsedNow - elapsedAtSync);
        }
        // Without a usable monotonic reference, never report a time earlier than the last server time.
        return Math.max(serverTimeAtSync, System.currentTimeMillis());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
