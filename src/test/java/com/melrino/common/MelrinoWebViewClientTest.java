/*
 * Checks which web view failures the app's client reports. Only a network error on the main frame
 * is expected to be reported, and an HTTP error only when the main frame gets status 500. The app
 * is launched with version 1.0.0 downloaded, and the client is taken from the Robolectric shadow
 * of the bridge's web view. Its callbacks are then called directly with hand-made requests, and
 * AppHost.reported() gives the messages recorded under the Crashlytics log tag.
 */
package com.melrino.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.melrino.parent.AppHost;
import com.melrino.parent.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MelrinoWebViewClientTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void reportsMainFrameErrorsAndHttp500Only() throws Exception {
        MainActivity activity = host.launchDownloaded("1.0.0").get();
        WebView webView = activity.getBridge().getWebView();
        var client = (MelrinoWebViewClient) shadowOf(webView).getWebViewClient();
        // A hand-made error that carries only a code and a description; the description is what
        // the expected report line shows.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };

        client.onReceivedError(webView, AppHost.request("https://localhost/", true), error);
        // The same error for a sub-resource (isForMainFrame false) is expected to produce no
        // report.
        client.onReceivedError(webView, AppHost.request("https://localhost/a.png", false), error);
        client.onReceivedHttpError(webView, AppHost.request("https://localhost/", true), response(500, "Internal Server Error"));
        // A 404 on the main frame and, next, a 500 on a sub-resource are both expected to go
        // unreported, so only two lines are asserted.
        client.onReceivedHttpError(webView, AppHost.request("https://localhost/", true), response(404, "Not Found"));
        client.onReceivedHttpError(webView, AppHost.request("https://localhost/a.js", false), response(500, "Internal Server Error"));

        assertEquals(List.of("[MAIN] onReceivedError https://localhost/ net::ERR_NAME_NOT_RESOLVED",
                "[MAIN] onReceivedHttpError 500 Internal Server Error"), AppHost.reported());
    }

    private static WebResourceResponse response(int status, String reason) {
        return new WebResourceResponse("text/html", "utf-8", status, reason, Map.of(), null);
    }
}
