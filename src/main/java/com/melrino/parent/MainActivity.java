/*
 * Hosts the Capacitor web app and serves it from the location UpdateManager reports, falling back
 * to the bundled assets when it reports none. Updates are checked on every resume. On Android 13
 * and later it requests notification, media and camera permissions, and an outdated system WebView
 * is recorded to Crashlytics.
 */
package com.melrino.parent;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;
import com.getcapacitor.ServerPath;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melrino.common.MelrinoWebViewClient;
import com.melrino.common.OpenUrlPlugin;
import com.melrino.common.updater.UpdateManager;

public class MainActivity extends BridgeActivity {

    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created and the plugin registered before super.onCreate, because BridgeActivity's
        // onCreate calls load(), which reads updateManager and initialPlugins.
        updateManager = new UpdateManager(this);
        registerPlugin(OpenUrlPlugin.class);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.CAMERA
            }, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateManager.checkForUpdates();
    }

    @Override
    protected void load() {
        Logger.debug("Starting BridgeActivity");

        // Serve the web app from the updater's downloaded location when one is available
        String appLocation = updateManager.getAppLocation();
        Bridge.Builder builder = this.bridgeBuilder.addPlugins(this.initialPlugins).setConfig(this.config);
        // A null location keeps the default server path.
        if (appLocation != null) {
            builder.setServerPath(new ServerPath(ServerPath.PathType.BASE_PATH, appLocation));
        }
        this.bridge = builder.create();
        // Swaps in the custom client after the bridge is built, replacing the one the bridge
        // installed.
        bridge.getWebView().setWebViewClient(new MelrinoWebViewClient(bridge));

        if (!bridge.isMinimumWebViewInstalled()) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("MINIMUM_ANDROID_WEBVIEW_ERROR "));
        }
        keepRunning = bridge.shouldKeepRunning();

        Intent intent = getIntent();
        // Passes the launch intent through onNewIntent so the bridge handles it like later
        // intents.
        this.onNewIntent(intent);
    }
}
