/*
 * Drives OpenUrlPlugin's openExternalUrl as the web app does, by posting a message to the
 * JavaScript interface named androidBridge. The answer is read from the JavaScript the bridge last
 * evaluated in the web view. Three calls cover a URL that some activity can open, a missing url
 * option, and a URL no activity resolves. Only the last of these is expected to be reported.
 */
package com.melrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.melrino.parent.AppHost;
import com.melrino.parent.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenUrlPluginTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void webAppOpensLinkOutsideTheApp() throws Exception {
        MainActivity activity = host.launchDownloaded("1.0.0").get();
        WebView webView = activity.getBridge().getWebView();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://handled.example/")), browser);

        String answer = call(webView, "1", "{\"url\":\"https://handled.example/\"}");
        assertTrue(answer, answer.contains("\"success\":true"));
        // The started intent's data must be the requested URL, which shows the plug-in launched a
        // view of it.
        assertEquals(Uri.parse("https://handled.example/"), shadowOf(activity).getNextStartedActivity().getData());

        // Each call uses its own callbackId so call() can tell its answer apart from the previous
        // one still left in the web view.
        answer = call(webView, "2", "{}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("URL must be provided"));

        answer = call(webView, "3", "{\"url\":\"nohandler://x\"}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("No application can handle this request."));
        assertEquals(List.of("[openExternalUrl] No application can handle this request."), AppHost.reported());
    }

    // Calls the plug-in as the web app's JS does, and returns the answer the web view is given
    private static String call(WebView webView, String callbackId, String options) throws InterruptedException {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"OpenUrlPlugin\",\"methodName\":\"openExternalUrl\",\"options\":" + options + ",\"type\":\"message\"}");
        // Idles the main looper until the last evaluated JavaScript mentions this callbackId.
        // AppHost.await fails the test after about 20 seconds, so a call that never answers cannot
        // hang.
        AppHost.await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\""));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
