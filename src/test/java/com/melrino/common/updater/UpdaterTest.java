package com.melrino.common.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melrino.common.MelrinoProps;
import com.melrino.parent.AppHost;
import com.melrino.parent.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Rule
    public AppHost host = new AppHost();
    private final String lang = Locale.getDefault().getLanguage();
    private final File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web");

    @Test
    public void firstDownloadAddsMetaTagsDeletesZipAndKeepsFiveNewestVersions() throws Exception {
        // Five folders with language xx and rising modification times, 0.0-xx the oldest. Since
        // their language is not the current one, the launch still downloads 1.0.0.
        for (int i = 0; i < 5; i++) {  // apps for another language do not count as on disk
            File old = new File(web, "0." + i + "-xx");
            old.mkdirs();
            File index = new File(old, "index.html");
            Files.writeString(index.toPath(), "old");
            index.setLastModified(1_000_000_000_000L + i * 1000);
            old.setLastModified(1_000_000_000_000L + i * 1000);
        }
        MainActivity activity = host.launchDownloaded("1.0.0").get();
        File tmp = new File(activity.getFilesDir(), "tmp");
        // Waits until the tmp folder is empty and five versions remain: 1.0.0 plus the four newest
        // old ones, so 0.0-xx, the oldest, must have been deleted.
        AppHost.await(() -> tmp.list().length == 0 && web.list().length == 5);

        // The served start page must have the three meta tags inserted right before </head>, with
        // apiAddress taken from MelrinoProps.mainHost.
        assertTrue(AppHost.served(activity.getBridge()).contains("<title>1.0.0</title><meta name=\"apiAddress\" content=\""
                + MelrinoProps.mainHost + "\">\n<meta name=\"wsApiAddress\" content=\"wss://app.example\">\n"
                + "<meta name=\"startAppFromSplash\" content=\"true\">\n</head>"));
        String[] kept = web.list();
        Arrays.sort(kept);
        assertArrayEquals(new String[]{"0.1-xx", "0.2-xx", "0.3-xx", "0.4-xx", "1.0.0-" + lang}, kept);
    }

    @Test
    public void updateCheckKeepsSameMajorForNextResumeAndSwitchesNewMajorAtOnce() throws Exception {
        // Puts 1.0.0 on disk first, so the launch finds it and its check is answered 204, since
        // the server already has 1.0.0 as its newest.
        AppHost.addVersion(web, "1.0.0-" + lang);
        ActivityController<MainActivity> app = host.launchDownloaded("1.0.0");  // on disk already: asks, gets 204
        Thread.sleep(6000);  // the start's check answered 204, and the next may ask
        // No download happened, so only the pre-placed folder exists.
        assertArrayEquals(new String[]{"1.0.0-" + lang}, web.list());

        AppHost.addVersion(host.getRoot(), "1.1.0");
        // This resume downloads 1.1.0, yet the bridge must still serve 1.0.0: a same-major update
        // is only switched to on the following resume.
        app.pause().resume();
        File minor = new File(web, "1.1.0-" + lang), tmp = new File(app.get().getFilesDir(), "tmp");
        AppHost.await(() -> minor.exists() && tmp.list().length == 0);  // the zip goes once the meta tags are in
        AppHost.awaitServed(app.get(), "1.0.0");

        // Each six-second sleep lets enough time pass that the next resume runs a new check.
        Thread.sleep(6000);
        app.pause().resume();
        AppHost.awaitServed(app.get(), "1.1.0");

        Thread.sleep(6000);
        AppHost.addVersion(host.getRoot(), "2.0.0");
        // A new major version must be served on the same resume that finds it.
        app.pause().resume();
        AppHost.awaitServed(app.get(), "2.0.0");
    }

    @Test
    public void lastFailedChanceLeavesTheShownVersionOpen() throws Exception {
        MainActivity activity = host.launchDownloaded("1.0.0").get();
        host.stop();  // offline from here on
        // The method is not public, so it is reached by reflection. With the server stopped the
        // call cannot download, and the expected "Exhausted app download chances" report shows
        // these arguments make it the last attempt.
        Method check = UpdateManager.class.getDeclaredMethod("checkAndGetNewestVersionIfExist",
                String.class, String.class, Boolean.class, Boolean.class, Integer.class);
        check.setAccessible(true);
        check.invoke(new UpdateManager(activity), "1.0.0", lang, false, true, 0);

        assertFalse(activity.isFinishing());
        assertEquals(List.of("Exhausted app download chances"), AppHost.reported());
    }

    @Test
    public void versionNameOrZipEntryOutsideTheAppFoldersIsRefused() throws Exception {
        // A one-off server on a free port that answers every request with an appversion header of
        // ../x, a version name that climbs out of the storage folder.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("appversion", "../x");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        File storage = host.newFolder("files");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app-zip-snapshots/latest";
        assertThrows(java.io.IOException.class, () -> FileDownloader.downloadZipFile(url, lang, storage.getPath()));
        server.stop(0);
        // No file named x-<lang>.zip may be left in storage after the refused download.
        assertFalse(new File(storage, "x-" + lang + ".zip").exists());

        File zip = host.newFile("evil.zip");
        try (var out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs one folder up, so unpacking into web/1.0.0-<lang> would write
            // web/evil.html.
            out.putNextEntry(new ZipEntry("../evil.html"));
            out.write("evil".getBytes());
        }
        assertThrows(java.io.IOException.class, () -> FileUtil.unzip(zip, storage + "/web/1.0.0-" + lang));
        assertFalse(new File(storage, "web/evil.html").exists());
    }
}
