package com.zenriro.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gestionnaire des enregistrements, de préférence sur clé USB
 */
public final class RecordingManager {
    private static final String PREF_RECORDING_PATH = "recording_directory_path";
    private static final String PREF_RECORDING_FORMAT = "recording_format";
    private static final String DIR_NAME = "Enregistrements";
    
    private final Context context;
    // Exécuter les conversions en arrière-plan pour ne pas bloquer l'UI
    private final ExecutorService conversionQueue = 
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "recording-converter");
            t.setPriority(Thread.MIN_PRIORITY); // Priorité la plus basse
            return t;
        });
    private final SharedPreferences prefs;

    public RecordingManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Obtient le dossier d'enregistrements
     */
    public File getRecordingDirectory() {
        // 1. Chercher une clé USB
        File usbDir = detectUsbStorage();
        // A found USB folder is saved so step 2 reuses it while it stays writable, even if later
        // detection misses it.
        if (usbDir != null && usbDir.canWrite()) {
            saveRecordingPath(usbDir.getAbsolutePath());
            return usbDir;
        }

        // 2. Chemin sauvegardé
        String savedPath = prefs.getString(PREF_RECORDING_PATH, "");
        // An empty or unwritable saved path falls through to the app folder, which is returned
        // without being created.
        if (!savedPath.isEmpty()) {
            File savedDir = new File(savedPath);
            if (savedDir.canWrite()) {
                return savedDir;
            }
        }

        // 3. Dossier de l'application par défaut
        return new File(context.getExternalFilesDir(null), DIR_NAME);
    }

    /**
     * Détection d'un stockage USB inscriptible
     */
    private File detectUsbStorage() {
        // Chemins USB standards
        String[] usbPaths = {
            "/storage/usb0",
            "/storage/usb1",
            "/storage/extSdCard",
            "/mnt/usb_storage",
            "/mnt/sdcard/external_sd",
            Environment.getExternalStorageDirectory() + "/usb_storage"
        };

        for (String path : usbPaths) {
            File usbDir = new File(path);
            if (usbDir.exists() && usbDir.isDirectory() && usbDir.canWrite()) {
                File recordingDir = new File(usbDir, DIR_NAME);
                // The mkdirs result is not checked; the canWrite test below catches a failed
                // creation.
                if (!recordingDir.exists()) {
                    recordingDir.mkdirs();
                }
                if (recordingDir.canWrite()) {
                    return recordingDir;
                }
            }
        }

        // Sinon, chercher les volumes nommés XXXX-XXXX sous /storage
        try {
            File storageRoot = new File("/storage");
            if (!storageRoot.exists()) return null;

            File[] storageDirs = storageRoot.listFiles();
            // listFiles returns null when /storage cannot be read.
            if (storageDirs == null) return null;

            // Only names of two groups of four uppercase hex digits, such as 1A2B-3C4D, are taken;
            // the first writable one in listing order wins.
            for (File storage : storageDirs) {
                if (storage.isDirectory() && 
                    storage.getName().matches("[A-F0-9]{4}-[A-F0-9]{4}") && 
                    storage.canWrite()) {
                    
                    File recordingDir = new File(storage, DIR_NAME);
                    if (!recordingDir.exists()) {
                        recordingDir.mkdirs();
                    }
                    if (recordingDir.canWrite()) {
                        return recordingDir;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore l'erreur, continuer
        }

        return null;
    }

    /**
     * Sauvegarde le chemin d'enregistrement
     */
    public void saveRecordingPath(String path) {
        prefs.edit().putString(PREF_RECORDING_PATH, path).apply();
    }

    /**
     * Définit le format d'enregistrement
     */
    public void setRecordingFormat(String format) {
        prefs.edit().putString(PREF_RECORDING_FORMAT, format).apply();
    }

    /**
     * Obtient le format d'enregistrement actuel
     */
    public String getRecordingFormat() {
        return prefs.getString(PREF_RECORDING_FORMAT, "ts");
    }

    /**
     * Convertit un fichier TS en MP4 en arrière-plan (non-bloquant)
     */
    public void convertToMp4Async(File tsFile, Runnable onComplete) {
        // A single low-priority thread runs conversions one at a time, in submission order.
        conversionQueue.execute(() -> convertToMp4Sync(tsFile, onComplete));
    }

    /**
     * Convertit un fichier TS en MP4 de manière synchrone
     */
    private void convertToMp4Sync(File tsFile, Runnable onComplete) {
        // onComplete runs on the converter thread, not the UI thread, in every case, including a
        // missing file and a failed conversion.
        if (tsFile == null || !tsFile.exists()) {
            if (onComplete != null) onComplete.run();
            return;
        }

        // Example: /x/a.ts becomes /x/a.mp4.
        String mp4Path = tsFile.getAbsolutePath().replaceAll("\\.ts$", ".mp4");
        File mp4File = new File(mp4Path);

        try {
            // FFmpeg sans réencodage
            ProcessBuilder pb = new ProcessBuilder(
                "ffmpeg",
                "-i", tsFile.getAbsolutePath(),
                "-c:v", "copy",  // Copie vidéo directe
                "-c:a", "copy",  // Copie audio directe
                "-y",             // Écraser sans demander
                mp4File.getAbsolutePath()
            );
            
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File("/dev/null")); // Sortie non lue : elle ne doit pas remplir le tube
            Process process = pb.start();
            // waitFor blocks the worker until ffmpeg exits, so a long conversion delays every
            // later one.
            int exitCode = process.waitFor();
            
            // The .ts is removed only after a zero exit and an existing .mp4; otherwise the .ts is
            // kept.
            if (exitCode == 0 && mp4File.exists()) {
                // Conversion réussie, supprimer le .ts
                tsFile.delete();
            }
        } catch (Exception e) {
            // En cas d'erreur, garder le .ts
        } finally {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Nettoie les ressources
     */
    public void shutdown() {
        // Queued conversions still finish; later calls to convertToMp4Async are rejected.
        conversionQueue.shutdown();
    }
}
