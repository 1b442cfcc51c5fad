/*
 * Checks the activity's start. With no server running, the bundled app is served: base path
 * "public", with a page containing "Loading". The plug-in and web view client are installed and
 * the listed permissions are requested. Once a version is served, the app switches to that
 * download. A second test expects a WebView at 59.0.0 to be reported as below the minimum.
 */
package com.melrino.parent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.Bridge;
import com.melrino.common.MelrinoWebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public AppHost host = new AppHost();

    // The server is started only once the bundled app is seen: the first download fails, is reported and
    // retried 5 s later, which also keeps the switch from coming before the bundled app is looked at.
    @Test
    public void launchServesBundledAppThenRetriesAndSwitchesToDownloadedOne() throws Exception {
        // A plain launch rather than launchDownloaded, so the server is off and the first fetch
        // fails, reported as "Error fetch app".
        MainActivity activity = AppHost.launch().get();
        Bridge bridge = activity.getBridge();

        assertEquals("public", bridge.getServerBasePath());
        assertTrue(AppHost.served(bridge).contains("Loading"));
        assertNotNull(bridge.getPlugin("OpenUrlPlugin"));
        assertTrue(shadowOf(bridge.getWebView()).getWebViewClient() instanceof MelrinoWebViewClient);
        // assertArrayEquals compares element by element, so the permissions must be requested in
        // exactly this order.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        AppHost.addVersion(host.getRoot(), "1.0.0");
        host.serve();
        AppHost.awaitServed(activity, "1.0.0");
        assertTrue(AppHost.served(bridge).contains("<title>1.0.0</title>"));
        assertEquals(List.of("Error fetch app"), AppHost.reported());
    }

    @Test
    public void launchReportsWebViewBelowCapacitorsMinimum() throws Exception {
        host.launchDownloaded("1.0.0", "59.0.0");
        // The expected message ends with a space. The launch still reaches the downloaded version,
        // since launchDownloaded waits for it to be served.
        assertEquals(List.of("MINIMUM_ANDROID_WEBVIEW_ERROR "), AppHost.reported());
    }
}
