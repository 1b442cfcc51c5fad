/*
 * Downloads a web app bundle zip over HTTP into a tmp folder under the given storage path, naming
 * it from the server's appversion header and the requested language. A 204 reply means nothing
 * newer exists and yields null; otherwise the body is streamed to disk and described by a
 * DownloadedApp.
 */
package com.melrino.common.updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public static DownloadedApp downloadZipFile(String url, String language, String mainStoragePath) throws IOException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Language", language);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");
        // Only the connect phase is bounded here; no read timeout is set.
        connection.setConnectTimeout(2000); // 2 seconds
        connection.connect();

        // No content means there is no newer version to download
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            connection.disconnect();
            return null;
        }

        // Name is version-language, e.g. header 2.3.1 with language en gives 2.3.1-en.zip; a
        // missing header gives null-en.
        String appVersion = connection.getHeaderField("appversion");
        String appName = appVersion + "-" + language;
        File tmpDir = new File(mainStoragePath + "/tmp");
        File zipFile = new File(tmpDir, appName + ".zip");
        // The canonical-path check rejects a version header with parts like ../ that would place
        // the file outside tmp.
        if (!zipFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
            connection.disconnect();
            throw new IOException("Invalid app version: " + appVersion);
        }
        zipFile.getParentFile().mkdirs();

        try (var in = new BufferedInputStream(connection.getInputStream());
             var out = new FileOutputStream(zipFile.getPath())) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }

        return new DownloadedApp(appName, appVersion, zipFile);
    }

}
