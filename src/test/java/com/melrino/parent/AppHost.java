package com.melrino.parent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import updateserver.UpdateServer;

// The Android host's part, as Robolectric plays it: the update server stand-in on this machine, serving the
// versions of this folder, an installed WebView, and the app started as Android starts it.
public class AppHost extends TemporaryFolder {

    private static final String CURRENT_WEBVIEW = "120.0.0";
    private HttpServer server;

    public void serve() throws IOException {
        server = serve(getRoot());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    protected void after() {
        stop();
        super.after();
    }

    // Serves the given version and starts the app, which serves it once downloaded (or found on disk)
    public ActivityController<MainActivity> launchDownloaded(String version) throws Exception {
        return launchDownloaded(version, CURRENT_WEBVIEW);
    }

    public ActivityController<MainActivity> launchDownloaded(String version, String webViewVersion) throws Exception {
        addVersion(getRoot(), version);
        serve();
        ActivityController<MainActivity> app = launch(webViewVersion);
        awaitServed(app.get(), version);
        return app;
    }

    public static HttpServer serve(File versions) throws IOException {
        return UpdateServer.start(versions, URI.create(System.getProperty("melrino.mainHost")).getPort());
    }

    public static void addVersion(File versions, String version) throws IOException {
        File dir = new File(versions, version);
        dir.mkdirs();
        Files.writeString(new File(dir, "index.html").toPath(), "<html><head><title>" + version + "</title></head></html>");
    }

    public static ActivityController<MainActivity> launch() {
        return launch(CURRENT_WEBVIEW);
    }

    public static ActivityController<MainActivity> launch(String webViewVersion) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Waits until the bridge serves the downloaded version's folder
    public static void awaitServed(MainActivity activity, String version) throws InterruptedException {
        String path = activity.getFilesDir() + "/web/" + version + "-" + Locale.getDefault().getLanguage();
        await(() -> path.equals(activity.getBridge().getServerBasePath()));
    }

    // Runs the main looper until done holds, for at most 20 s
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // The page the bridge's local server answers for the app's start URL
    public static String served(Bridge bridge) throws IOException {
        var page = bridge.getLocalServer().shouldInterceptRequest(request(bridge.getLocalUrl() + "/", true));
        return new String(page.getData().readAllBytes(), UTF_8);
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Messages of the exceptions that the Crashlytics stand-in was given
    public static List<String> reported() {
        return ShadowLog.getLogsForTag("Crashlytics").stream().map(log -> log.throwable.getMessage()).collect(Collectors.toList());
    }
}
