/*
 * Manages a four-digit parental PIN kept in SharedPreferences, along with the unlock duration and
 * a lockout after repeated wrong entries. A PIN is stored as a PBKDF2 hash with a random 16-byte
 * salt and the algorithm name. An older plain-text key can be migrated into that form, and
 * first-run setup turns on a built-in default PIN when no other PIN exists. verifyPin checks the
 * lockout, then the default PIN or the stored hash. Each failure goes to recordFailure, which sets
 * a 30-second lock after five misses and removes it on success.
 */
package com.zenriro.tv;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class ParentalControlManager {
    static final String KEY_UNLOCK_MINUTES = "parental_unlock_minutes";
    static final String KEY_AUTO_ADULT = "parental_auto_adult";
    private static final String LEGACY_PIN = "parental_pin";
    private static final String KEY_HASH = "parental_pin_hash_v2";
    private static final String KEY_SALT = "parental_pin_salt_v2";
    private static final String KEY_KDF = "parental_pin_kdf_v2";
    private static final String KEY_DEFAULT_PIN = "parental_default_pin_v1";
    private static final String KEY_FAILED_ATTEMPTS = "parental_failed_attempts";
    private static final String KEY_LOCKED_UNTIL = "parental_locked_until";
    private static final String KEY_INITIALIZED = "parental_initialized_v1";
    private static final int DEFAULT_UNLOCK_MINUTES = 5;
    private static final int MAX_ATTEMPTS = 5;
    private static final int ITERATIONS = 80_000;
    private static final int HASH_BITS = 256;
    private static final long LOCKOUT_MS = 30_000L;

    private ParentalControlManager() {}

    static boolean isEnabled(SharedPreferences prefs) {
        // The PIN counts as enabled if any one of three verifiers is present: a stored hash, a
        // legacy plain PIN, or the default-PIN flag.
        return !prefs.getString(KEY_HASH, "").isEmpty()
                || !prefs.getString(LEGACY_PIN, "").isEmpty()
                || prefs.getBoolean(KEY_DEFAULT_PIN, false);
    }

    static void ensureDefaults(SharedPreferences prefs) {
        // The initialized flag makes this run once; setPin and clear also set it, so clearing the
        // PIN later does not restore the default.
        if (prefs.getBoolean(KEY_INITIALIZED, false)) return;
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_INITIALIZED, true)
                .putBoolean(KEY_AUTO_ADULT, true);
        // Without any PIN configured, start with the default PIN enabled.
        if (!isEnabled(prefs)) editor.putBoolean(KEY_DEFAULT_PIN, true);
        editor.apply();
    }

    static void migrateLegacyPin(SharedPreferences prefs) {
        if (!prefs.getString(KEY_HASH, "").isEmpty()) {
            if (prefs.contains(LEGACY_PIN)) prefs.edit().remove(LEGACY_PIN).apply();
            return;
        }
        String legacy = prefs.getString(LEGACY_PIN, "");
        // The legacy value is removed only after setPin succeeds, so a failed hash keeps the old
        // PIN; an invalid legacy value is left untouched.
        if (isValidPin(legacy) && setPin(prefs, legacy)) prefs.edit().remove(LEGACY_PIN).apply();
    }

    static boolean setPin(SharedPreferences prefs, String pin) {
        if (!isValidPin(pin)) return false;
        try {
            byte[] salt = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            String kdf = "PBKDF2WithHmacSHA256";
            byte[] hash;
            try {
                // If the SHA-256 variant is unavailable, SHA-1 is used, and KEY_KDF records which
                // one so verifyPin derives with the same algorithm.
                hash = derive(pin, salt, kdf);
            } catch (Exception modernKdfFailure) {
                kdf = "PBKDF2WithHmacSHA1";
                hash = derive(pin, salt, kdf);
            }
            // commit() rather than apply(): atomically store the new verifier before legacy cleanup.
            return prefs.edit()
                    .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(KEY_HASH, Base64.encodeToString(hash, Base64.NO_WRAP))
                    .putString(KEY_KDF, kdf)
                    .putBoolean(KEY_INITIALIZED, true)
                    .remove(KEY_DEFAULT_PIN)
                    .remove(LEGACY_PIN)
                    .remove(KEY_FAILED_ATTEMPTS)
                    .remove(KEY_LOCKED_UNTIL)
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean verifyPin(SharedPreferences prefs, String pin) {
        // While locked out, every attempt returns false without counting as another failure.
        if (!isEnabled(prefs) || secondsUntilRetry(prefs) > 0) return false;
        // The default PIN applies only when no hash and no legacy PIN are stored.
        if (prefs.getBoolean(KEY_DEFAULT_PIN, false)
                && prefs.getString(KEY_HASH, "").isEmpty()
                && prefs.getString(LEGACY_PIN, "").isEmpty()) {
            boolean valid = "0000".equals(pin);
            if (valid) {
                prefs.edit().remove(KEY_FAILED_ATTEMPTS).remove(KEY_LOCKED_UNTIL).apply();
            } else {
                recordFailure(prefs);
            }
            return valid;
        }
        try {
            byte[] salt = Base64.decode(prefs.getString(KEY_SALT, ""), Base64.NO_WRAP);
            byte[] expected = Base64.decode(prefs.getString(KEY_HASH, ""), Base64.NO_WRAP);
            // A missing algorithm key defaults to the SHA-256 variant.
            String kdf = prefs.getString(KEY_KDF, "PBKDF2WithHmacSHA256");
            byte[] actual = derive(pin, salt, kdf);
            // isEqual compares every byte, so timing does not reveal how many leading bytes match.
            boolean valid = MessageDigest.isEqual(expected, actual);
            if (valid) prefs.edit().remove(KEY_FAILED_ATTEMPTS).remove(KEY_LOCKED_UNTIL).apply();
            else recordFailure(prefs);
            return valid;
        } catch (Exception ignored) {
            // Decode or derivation errors count as failed attempts too.
            recordFailure(prefs);
            return false;
        }
    }

    static void clear(SharedPreferences prefs) {
        prefs.edit()
                .remove(LEGACY_PIN).remove(KEY_HASH).remove(KEY_SALT).remove(KEY_KDF).remove(KEY_DEFAULT_PIN)
                .putBoolean(KEY_INITIALIZED, true)
                .remove(KEY_FAILED_ATTEMPTS).remove(KEY_LOCKED_UNTIL).apply();
    }

    static long secondsUntilRetry(SharedPreferences prefs) {
        // Uses wall-clock time, matching what recordFailure stores.
        long remaining = prefs.getLong(KEY_LOCKED_UNTIL, 0L) - System.currentTimeMillis();
        if (remaining <= 0L) {
            // An expired lock also resets the failed-attempt counter.
            if (prefs.contains(KEY_LOCKED_UNTIL)) prefs.edit().remove(KEY_LOCKED_UNTIL).remove(KEY_FAILED_ATTEMPTS).apply();
            return 0L;
        }
        // Rounds up, so 1,001 ms remaining reports 2 seconds, and a lock never reports 0.
        return Math.max(1L, (remaining + 999L) / 1000L);
    }

    static int unlockMinutes(SharedPreferences prefs) {
        // Negative stored values read as 0.
        return Math.max(0, prefs.getInt(KEY_UNLOCK_MINUTES, DEFAULT_UNLOCK_MINUTES));
    }

    static void setUnlockMinutes(SharedPreferences prefs, int minutes) {
        prefs.edit().putInt(KEY_UNLOCK_MINUTES, Math.max(0, minutes)).apply();
    }

    static long newUnlockDeadline(SharedPreferences prefs) {
        int minutes = unlockMinutes(prefs);
        // Zero minutes means no expiry; otherwise the deadline is on the elapsedRealtime clock,
        // for example 5 minutes adds 300,000 ms, and wall-clock changes do not move it.
        return minutes == 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + minutes * 60_000L;
    }

    private static boolean isValidPin(String pin) {
        // Exactly four ASCII digits, so "0000" is valid but "123" or "12345" are not.
        return pin != null && pin.matches("\\d{4}");
    }

    private static byte[] derive(String pin, byte[] salt, String algorithm) throws Exception {
        // 80,000 iterations with 256 bits of output gives a 32-byte hash.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } finally {
            // Wipes the spec's copy of the PIN even when derivation throws.
            spec.clearPassword();
        }
    }

    private static void recordFailure(SharedPreferences prefs) {
        int attempts = prefs.getInt(KEY_FAILED_ATTEMPTS, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        // Example: the fifth consecutive failure resets the counter to 0 and locks for 30 seconds,
        // so counting starts again after the lock.
        if (attempts >= MAX_ATTEMPTS) {
            editor.putInt(KEY_FAILED_ATTEMPTS, 0)
                    .putLong(KEY_LOCKED_UNTIL, System.currentTimeMillis() + LOCKOUT_MS);
        } else {
            editor.putInt(KEY_FAILED_ATTEMPTS, attempts);
        }
        editor.apply();
    }
}
