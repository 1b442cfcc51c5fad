/*
 * Read-only holder for a downloaded bundle's name, its version header value and the local zip
 * file, passed from the downloader to the update logic.
 */
package com.melrino.common.updater;

import java.io.File;

public class DownloadedApp {

    private String name;
    private String appVersion;
    private File appFile;

    public DownloadedApp(String name, String appVersion, File appFile) {
        this.name = name;
        this.appVersion = appVersion;
        this.appFile = appFile;
    }

    public String getName() {
        return name;
    }

    public File getAppFile() {
        return appFile;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
