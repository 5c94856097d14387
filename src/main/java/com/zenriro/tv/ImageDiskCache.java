/*
 * Caches downloaded image bytes on disk as files in a poster_images folder under the app cache
 * directory, with one file per URL named by the URL's SHA-256 hex digest. write stages the bytes
 * in a .tmp sibling and renames it into place. Every twentieth successful write runs trim, which
 * deletes the least recently modified files once the folder passes 96 MiB. read refreshes a file's
 * modification time, so recently used images outlast older ones. Both entry points are
 * synchronized on the class, and that lock also guards the shared write counter.
 */
package com.zenriro.tv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

final class ImageDiskCache {
    /**
     * trim starts deleting above 100,663,296 bytes and stops at three quarters of that, 75,497,472
     * bytes.
     */
    private static final long MAX_CACHE_BYTES = 96L * 1024L * 1024L;
    private static final int MAX_IMAGE_BYTES = 6 * 1024 * 1024;
    /**
     * Counts successful writes since the last trim; it only changes inside synchronized write.
     */
    private static int writesSinceTrim;

    private ImageDiskCache() {}

    static synchronized byte[] read(Context context, String url) {
        File file = file(context, url);
        // Empty files and files over 6 MiB count as misses, which also keeps the int cast below in
        // range.
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_IMAGE_BYTES) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                // A stream that ends before the expected length counts as a miss, so partial data
                // is never returned.
                if (read < 0) return null;
                offset += read;
            }
            // The fresh timestamp moves this file to the back of trim's oldest-first deletion
            // order.
            file.setLastModified(System.currentTimeMillis());
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    static synchronized void write(Context context, String url, byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_IMAGE_BYTES) return;
        File target = file(context, url);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return;
        // Staging under a temp name means the target never holds half-written bytes; any failure
        // deletes only the temp.
        File temp = new File(parent, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(data);
            output.flush();
            if (target.exists() && !target.delete()) {
                temp.delete();
                return;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                return;
            }
            target.setLastModified(System.currentTimeMillis());
            writesSinceTrim++;
            // Example: the 20th successful write resets the counter to 0 and trims the folder.
            if (writesSinceTrim >= 20) {
                writesSinceTrim = 0;
                trim(parent);
            }
        } catch (Exception ignored) {
            temp.delete();
        }
    }

    private static void trim(File directory) {
        File[] files = directory == null ? null : directory.listFiles(file -> file.isFile()
                && !file.getName().endsWith(".tmp"));
        if (files == null || files.length == 0) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= MAX_CACHE_BYTES) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long target = MAX_CACHE_BYTES * 3 / 4;
        for (File file : files) {
            if (total <= target) break;
            long size = file.length();
            // The size is read before deleting, and only a successful delete lowers the running
            // total.
            if (file.delete()) total -= size;
        }
    }

    private static File file(Context context, String url) {
        return new File(new File(context.getCacheDir(), "poster_images"), sha256(url));
    }

    private static String sha256(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((input == null ? "" : input).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) hex.append(String.format("%02x", value));
            return hex.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(input == null ? 0 : input.hashCode());
        }
    }
}
