/*
 * Talks to a license server over HTTP. Each public call POSTs the same JSON identity payload to a
 * different path: device id, product package name, signing-certificate SHA-256, app version and,
 * for activation only, a license code. The reply becomes a Result. A 2xx status fills it from
 * named JSON fields, while any other status or any exception gives a failed Result with an error
 * string. The base URL can be overridden through the zenriro.license_url system property. An
 * exception that looks like an interruption is retried once.
 */
package com.zenriro.tv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class LicenseServerClient {
    static final String SERVER_URL = "https://license-api.example";

    /**
     * Immutable reply whose string fields are never null; null inputs become empty strings.
     */
    static final class Result {
        final boolean success;
        final String status;
        final long serverTimeSeconds;
        final long entitlementExpiresAtSeconds;
        final long leaseExpiresAtSeconds;
        final long activatedAtSeconds;
        final int activationCount;
        final int maxDevices;
        final String token;
        final String error;

        Result(boolean success, String status, long serverTimeSeconds, long entitlementExpiresAtSeconds,
               long leaseExpiresAtSeconds, long activatedAtSeconds, int activationCount, int maxDevices,
               String token, String error) {
            this.success = success;
            this.status = status == null ? "" : status;
            this.serverTimeSeconds = serverTimeSeconds;
            this.entitlementExpiresAtSeconds = entitlementExpiresAtSeconds;
            this.leaseExpiresAtSeconds = leaseExpiresAtSeconds;
            this.activatedAtSeconds = activatedAtSeconds;
            this.activationCount = activationCount;
            this.maxDevices = maxDevices;
            this.token = token == null ? "" : token;
            this.error = error == null ? "" : error;
        }

        static Result failure(String error) {
            // A failure has success false, empty status and token, and zero for every number.
            return new Result(false, "", 0, 0, 0, 0, 0, 0, "", error);
        }
    }

    private LicenseServerClient() {}

    static Result checkStatus(Context context) {
        return request(context, "/v1/status", null);
    }

    static Result startTrial(Context context) {
        return request(context, "/v1/trial/start", null);
    }

    static Result expireTrialForQa(Context context) {
        return request(context, "/v1/qa/expire", null);
    }

    static Result activateLicense(Context context, String licenseCode) {
        return request(context, "/v1/license/activate", licenseCode);
    }

    private static Result request(Context context, String path, String licenseCode) {
        return request(context, path, licenseCode, true);
    }

    /**
     * The retry passes allowRetry false, so a request makes at most two attempts.
     */
    private static Result request(Context context, String path, String licenseCode, boolean allowRetry) {
        HttpURLConnection connection = null;
        try {
            // Kalan kesme bayrağını istekten önce temizle.
            Thread.interrupted();

            JSONObject payload = new JSONObject();
            // deviceId and signingCertificateSha256 throw when data is unavailable; the catch
            // turns that into a failure such as "IllegalStateException : android_id_unavailable".
            payload.put("device_id", deviceId(context));
            payload.put("package_name", licensedProductPackage(context));
            payload.put("certificate_sha256", signingCertificateSha256(context));
            payload.put("app_version", appVersion(context));
            // The status, trial and QA calls pass null, so their payload has no license_code key
            // at all.
            if (licenseCode != null) payload.put("license_code", licenseCode);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            // The property is read on every request, and the path is appended as is, with no slash
            // handling.
            connection = (HttpURLConnection) new URL(System.getProperty("zenriro.license_url", SERVER_URL) + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(6_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The length is the UTF-8 byte count, which is what the stream must receive exactly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }

            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null; readFully turns
            // null into "", and that becomes an empty JSON object.
            String response = readFully(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            // A body that is not JSON throws here and is reported through the catch, even with a
            // 2xx status.
            JSONObject json = response.isEmpty() ? new JSONObject() : new JSONObject(response);
            if (status >= 200 && status < 300) {
                // Missing fields come back as 0 or "" through the opt getters.
                return new Result(true, json.optString("status"),
                        json.optLong("server_time"), json.optLong("entitlement_expires_at"),
                        json.optLong("lease_expires_at"), json.optLong("activated_at"),
                        json.optInt("activation_count"), json.optInt("max_devices"),
                        json.optString("entitlement_token"), "");
            }
            // Example: a 403 with body {"error":"expired"} yields "expired"; a 500 with an empty
            // body yields "server_error_500".
            return Result.failure(json.optString("error", "server_error_" + status));
        } catch (Exception error) {
            // Kesilen istek bir kez yeniden denenir.
            if (allowRetry && isInterruptedRequest(error)) {
                // Clears the flag again so the retry's blocking I/O is not aborted at once.
                Thread.interrupted();
                return request(context, path, licenseCode, false);
            }
            String message = error.getMessage();
            String type = error.getClass().getSimpleName();
            // Example: a timeout with message "timeout" becomes "SocketTimeoutException :
            // timeout"; an exception with no message gives just the class name.
            return Result.failure(message == null || message.trim().isEmpty() ? type : type + " : " + message);
        } finally {
            // After a retry, the retry closes its own connection and then this finally closes the
            // first one.
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean isInterruptedRequest(Exception error) {
        String type = error.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(java.util.Locale.ROOT);
        // Matching ignores case and covers both the simple class name, such as
        // InterruptedIOException, and any message containing "interrupted".
        return type.contains("interrupted")
                || message.contains("thread interrupted")
                || message.contains("interrupted");
    }

    private static String deviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.trim().isEmpty()) throw new IllegalStateException("android_id_unavailable");
        // A fixed suffix is appended to the trimmed ANDROID_ID.
        return androidId.trim() + ":sample-beta";
    }

    private static String licensedProductPackage(Context context) {
        String packageName = context.getPackageName();
        // These three package names are reported as com.zenriro.tv; any other package reports its
        // own name.
        if ("com.sampledev.home".equals(packageName)
                || "com.zenriro.tv.qa".equals(packageName)
                || "com.zenriro.tv.beta".equals(packageName)) {
            return "com.zenriro.tv";
        }
        return packageName;
    }

    private static String signingCertificateSha256(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Signature[] signatures;
        // API 28 added signingInfo and GET_SIGNING_CERTIFICATES; older releases only offer the
        // signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) throw new IllegalStateException("signing_certificate_unavailable");
        // Only the first signer is hashed, giving 64 lowercase hex characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder result = new StringBuilder(digest.length * 2);
        // Masking with 0xff formats a negative byte such as -1 as "ff".
        for (byte value : digest) result.append(String.format(java.util.Locale.US, "%02x", value & 0xff));
        return result.toString();
    }

    private static String appVersion(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    private static String readFully(InputStream source) throws Exception {
        if (source == null) return "";
        StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) result.append(line);
        }
        return result.toString();
    }
}
