package com.melrino.parent;

import com.getcapacitor.Bridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

// The start (not a test): `mvn -q test -Dtest=StartApp`. Serves the versions of -Dmelrino.versions (default
// stubs/versions) with the update server stand-in, starts the app with Robolectric as its Android host, waits for
// the first download and prints what the app serves.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = AppHost.serve(new File(System.getProperty("melrino.versions", "stubs/versions")));
        try {
            MainActivity activity = AppHost.launch().get();
            Bridge bridge = activity.getBridge();
            AppHost.await(() -> bridge.getServerBasePath().startsWith(activity.getFilesDir().getPath()));
            System.out.println("Server base path: " + bridge.getServerBasePath());
            System.out.println(Files.readString(Path.of(bridge.getServerBasePath(), "index.html")));
        } finally {
            server.stop(0);
        }
    }
}
