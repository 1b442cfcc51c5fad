/*
 * Exposes a Capacitor plugin method that hands a URL to whichever external app can view it,
 * rejecting the call when the URL is missing or no app resolves it.
 */
package com.melrino.common;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@CapacitorPlugin(name = "OpenUrlPlugin")
public class OpenUrlPlugin extends Plugin {

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String url = call.getString("url");

        if (url == null) {
            call.reject("URL must be provided");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // The handler is checked first because startActivity would otherwise throw
        // ActivityNotFoundException; that case is rejected back to JavaScript and recorded.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
            call.resolve();
        } else {
            call.reject("No application can handle this request.");
            FirebaseCrashlytics.getInstance().recordException(new Exception("[openExternalUrl] No application can handle this request."));
        }
    }
}
