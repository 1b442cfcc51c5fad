/*
 * Extends the Capacitor bridge's web view client so that failures loading the top-level page are
 * reported to Crashlytics as non-fatal exceptions. The bridge's own handling always runs first,
 * and subresource failures and most HTTP statuses go unreported.
 */
package com.melrino.common;

import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;

public class MelrinoWebViewClient extends BridgeWebViewClient {

    public MelrinoWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors from images, scripts or other subrequests return here after the default handling.
        if (!request.isForMainFrame()) {
            return;
        }
        // WebResourceError.getDescription needs API 23, so older devices report only the URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("[MAIN] onReceivedError " + request.getUrl() + " " + error.getDescription()));
        } else {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("[MAIN] onReceivedError " + request.getUrl()));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        super.onReceivedHttpError(view, request, response);
        // Only HTTP 500 on the main frame is recorded; 4xx and other 5xx codes pass silently.
        if (response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR && request.isForMainFrame()) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("[MAIN] onReceivedHttpError " + response.getStatusCode() + " " + response.getReasonPhrase()));
        }
    }

}
