/*
 * Keeps the web app served by the Capacitor bridge in step with bundles fetched from the server
 * and stored under files/web as version-language directories. getAppLocation picks the newest
 * local bundle at startup, and checkForUpdates switches to a newer one already on disk; both queue
 * a download on one background thread. That step downloads a zip, extracts it, injects server
 * address meta tags, and reloads the web view when the bundle must be used at once. The volatile
 * fields are shared by the UI and scheduler threads.
 */
package com.melrino.common.updater;

import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrino.common.MelrinoProps;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class UpdateManager {

    private static final long MIN_UPDATE_INTERVAL = 5000; //get updates not faster than 5 seconds
    private final String appPathStorage;
    private final BridgeActivity context;
    private final String mainStoragePath;
    private final ScheduledExecutorService scheduler;
    private final String currentLang = Locale.getDefault().getLanguage();
    private volatile String loadedVersion = null;
    private volatile long lastCheckUpdateMillis = 0;

    public UpdateManager(BridgeActivity context) {

        this.mainStoragePath = context.getFilesDir().getPath();
        this.appPathStorage = mainStoragePath + "/web";
        this.context = context;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }


    public void checkForUpdates() {
        try {
            // Null means no local bundle has been adopted yet, so nothing is compared or
            // downloaded.
            if (loadedVersion == null) {
                return;
            }
            File mostRecentAppDirectory = FileUtil.getMostRecentAppDirectory(getAppStoragePath());
            String versionFromFile = FileUtil.getVersionFromFileName(mostRecentAppDirectory);
            // A newer directory on disk, such as one an earlier background download extracted
            // without switching, is adopted before the next check.
            if (mostRecentAppDirectory != null && !loadedVersion.equals(versionFromFile)) {
                forceChangeVersion(versionFromFile, mostRecentAppDirectory.getPath());
            }
            // This download runs once with no retry, and switches immediately only when the major
            // version differs.
            scheduler.execute(() -> checkAndGetNewestVersionIfExist(versionFromFile, currentLang, false, false, 0));
        } catch (Exception e){
            Log.e("UpdateManager", "Error checking for updates: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error checkForUpdates", e));
        }
    }

    public String getAppLocation() {
        File mostRecentAppDirectory = FileUtil.getMostRecentAppDirectory(getAppStoragePath());
        String versionFromFile = FileUtil.getVersionFromFileName(mostRecentAppDirectory);
        String langFromFile = FileUtil.getLangFromFileName(mostRecentAppDirectory);


        // With nothing on disk or a language mismatch, the download requests latest and forces a
        // switch, with up to 100 retries five seconds apart.
        scheduler.execute(() -> checkAndGetNewestVersionIfExist(versionFromFile, currentLang, mostRecentAppDirectory == null || !currentLang.equals(langFromFile), true, 100));
        if (mostRecentAppDirectory != null && currentLang.equals(langFromFile)) {
            loadedVersion = versionFromFile;
            return mostRecentAppDirectory.getPath();
        } else {
            return null;

        }
    }

    private File getAppStoragePath() {
        var storage = new File(appPathStorage);
        storage.mkdirs();
        return storage;
    }

    private void checkAndGetNewestVersionIfExist(String currentLoadedVersion, String lang, Boolean isRecentLoadedVersionIncorrect, Boolean retryOnFail, Integer currentChance) {

        try {
            if (isTooSoonToCheckNextUpdate()) {
                return;
            }
            // Requests latest when the local bundle is unusable, otherwise the snapshot path of
            // the current version; a 204 reply returns null.
            DownloadedApp downloadedApp = FileDownloader.downloadZipFile(calcPath(currentLoadedVersion, isRecentLoadedVersionIncorrect), lang, mainStoragePath);
            if (downloadedApp == null) {
                return;
            }
            String newVersionAppLocation = appPathStorage + "/" + downloadedApp.getName();
            // A second containment check on the version header, this time against the web store
            // rather than tmp.
            if (!isInsideDirectory(new File(newVersionAppLocation), new File(appPathStorage))) {
                FileUtil.safeDelete(downloadedApp.getAppFile());
                throw new IOException("Invalid app version: " + downloadedApp.getAppVersion());
            }
            FileUtil.unzip(downloadedApp.getAppFile(), newVersionAppLocation);
            // The meta tags pass the server and websocket addresses and the splash flag to the
            // page.
            String head = String.format("<meta name=\"apiAddress\" content=\"%s\">\n<meta name=\"wsApiAddress\" content=\"%s\">\n<meta name=\"startAppFromSplash\" content=\"%b\">\n", MelrinoProps.mainHost, MelrinoProps.wsAddress, MelrinoProps.startAppFromSplash);
            FileUtil.replaceInFile(newVersionAppLocation + "/index.html", head);
            // Otherwise the new bundle waits on disk until checkForUpdates adopts it.
            if (isRecentLoadedVersionIncorrect || isNewVersionNotCompatible(currentLoadedVersion, downloadedApp.getAppVersion())) {
                forceChangeVersion(downloadedApp.getAppVersion(), newVersionAppLocation);
            }
            FileUtil.safeDelete(downloadedApp.getAppFile());
            FileUtil.deleteOldVersions(appPathStorage);
        } catch (IOException e) {
            if (!retryOnFail) {
                return;
            }
            if (currentChance > 0) {
                waitAWhile();
                Log.e("UpdateManager", "Error fetch app: " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error fetch app", e));
                // Retries recursively on the scheduler thread after the sleep, counting the chance
                // down to zero.
                checkAndGetNewestVersionIfExist(currentLoadedVersion, lang, isRecentLoadedVersionIncorrect, true, currentChance - 1);
                return;
            }
            Log.e("UpdateManager", "Exhausted app download chances, " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Exhausted app download chances", e));
            if (!isRecentLoadedVersionIncorrect) {
                return; // the version on disk stays shown
            }
            // With no usable bundle and no download, every activity is closed and the process
            // exits.
            context.runOnUiThread(() -> {
                context.finishAffinity();
                System.exit(0);
            });
        }
    }

    /**
     * The timestamp updates even when too soon, so repeated calls within five seconds keep pushing
     * the window forward.
     */
    public boolean isTooSoonToCheckNextUpdate() {
        var current = System.currentTimeMillis();
        var diff = current - lastCheckUpdateMillis;
        boolean tooSoon = diff < MIN_UPDATE_INTERVAL;
        lastCheckUpdateMillis = current;
        return tooSoon;
    }

    // A different major version is treated as incompatible
    public boolean isNewVersionNotCompatible(String currentVersion, String newVersion) {
        if (currentVersion == null) {
            return false;
        }

        String[] currentParts = currentVersion.split("\\.");
        if (currentParts.length < 1) {
            return false;
        }

        // E.g. current 2.3.1 with new 2.9.0 is compatible, while 3.0.0 is not.
        return !newVersion.startsWith(currentParts[0] + ".");
    }

    /**
     * loadedVersion is set at once on the calling thread, while the base path change and reload
     * are posted to the UI thread, where WebView calls must run.
     */
    private void forceChangeVersion(String version, String path) {
        this.loadedVersion = version;
        context.runOnUiThread(() -> {
            context.getBridge().setServerBasePath(path);
            context.getBridge().getWebView().reload();
        });
    }

    private String calcPath(String currentSelectedVersion, Boolean isRecent) {
        var versionPath = MelrinoProps.mainHost + "/app-zip-snapshots/" + currentSelectedVersion;
        if (isRecent) {
            return MelrinoProps.mainHost + "/app-zip-snapshots/" + "latest";
        }

        return versionPath;
    }

    private static boolean isInsideDirectory(File file, File baseDir) throws IOException {
        return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator);
    }

    /**
     * Interruption is rethrown unchecked, which escapes the IOException handler and ends the
     * scheduled task.
     */
    private static void waitAWhile() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException(e));
            throw new RuntimeException(e);
        }
    }
}
