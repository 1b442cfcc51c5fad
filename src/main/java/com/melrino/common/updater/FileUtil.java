/*
 * Filesystem helpers for the web bundle store, where each bundle lives in a directory named
 * version-language. They pick the newest bundle by its index.html timestamp, parse version and
 * language from directory names, extract a zip into an underscore-prefixed sibling before swapping
 * it into place, prune all but five directories, and inject markup before the closing head tag of
 * an HTML file.
 */
package com.melrino.common.updater;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    // Returns the app directory whose index.html was modified most recently
    public static File getMostRecentAppDirectory(File pathToApps) {
        if (!pathToApps.exists() || !pathToApps.isDirectory())
            return null;

        File[] subdirs = pathToApps.listFiles();
        if (subdirs == null || subdirs.length == 0)
            return null;

        File latestDir = null;
        long latestTime = Long.MIN_VALUE;

        for (File subdir : subdirs) {
            // Unzip's temporary directories start with an underscore, so they are skipped along
            // with plain files.
            if (subdir.isDirectory() && !subdir.getName().startsWith("_")) {
                File indexFile = new File(subdir, "index.html");
                // A missing index.html reports 0, so such a directory wins only if no other
                // candidate has a real timestamp.
                long lastModifiedTime = getLastModifiedTime(indexFile);

                if (lastModifiedTime > latestTime) {
                    latestTime = lastModifiedTime;
                    latestDir = subdir;
                }
            }
        }

        return latestDir;
    }

    private static long getLastModifiedTime(File file) {
        return file.lastModified();
    }

    /**
     * Returns the second hyphen-separated part, e.g. 2.3.1-en gives en; with more hyphens only the
     * second part comes back, and no hyphen gives null.
     */
    public static String getLangFromFileName(File file) {
        if (file == null) {
            return null;
        }
        String fileName = file.getName();
        if (fileName.isEmpty()) {
            return null;
        }
        String[] parts = fileName.split("-");
        if (parts.length < 2) {
            return null;
        }
        return parts[1]; // part after the first hyphen
    }

    /**
     * E.g. directory 2.3.1-en yields 2.3.1; a name with no hyphen yields null rather than the
     * whole name.
     */
    public static String getVersionFromFileName(File file) {
        if (file == null) {
            return null;
        }
        String fileName = file.getName();
        if (fileName.isEmpty()) {
            return null;
        }
        String[] parts = fileName.split("-");
        if (parts.length < 2) {
            return null;
        }
        return parts[0]; // part before the first hyphen
    }


    // Extracts into a temporary sibling directory first, then replaces the target directory with it
    public static void unzip(File zipFilePath, String destDirPath) throws IOException {

        byte[] buffer = new byte[1024];
        // The temp directory sits beside the target, e.g. web/2.3.1-en becomes web/_ plus the
        // current millis, so the final rename stays within one parent.
        String tempDirPath = FileUtil.replaceLastPathSegment(destDirPath, "_" + System.currentTimeMillis());
        File destDir = new File(tempDirPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        try (var zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null){
                // Every entry path is validated before it is written; an entry like ../x aborts
                // with IOException and leaves the temp directory behind.
                File newFile = newFile(destDir, zipEntry);
                if (zipEntry.isDirectory()){
                    newFile.mkdirs();
                } else{
                    File parent = newFile.getParentFile();
                    if (!parent.exists()){
                        parent.mkdirs();
                    }

                    if (newFile.exists()){
                        newFile.delete();
                    }
                    try(var fos = new FileOutputStream(newFile)){
                        int len;
                        while((len = zis.read(buffer)) > 0){
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
        File oldDestDir = new File(destDirPath);

        // The old directory is deleted first since File.renameTo does not overwrite a non-empty
        // directory; a failed rename throws IOException.
        if (oldDestDir.exists()) {
            deleteDirectory(oldDestDir);
        }
        if(!destDir.renameTo(oldDestDir)) {
            throw new IOException("Failed to rename directory to " + destDirPath);
        }
    }

    /**
     * Swaps the text after the last slash, e.g. /data/web/2.3.1-en with _123 gives /data/web/_123;
     * a path without a slash comes back unchanged.
     */
    public static String replaceLastPathSegment(String inputPath, String replacement) {
        int lastSlashIndex = inputPath.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return inputPath; // No slash found, return the original string
        }
        return inputPath.substring(0, lastSlashIndex + 1) + replacement;
    }

    // Guards against zip entries escaping the target directory
    private static File newFile(File destDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destDir, zipEntry.getName());

        String destDirPath = destDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // Appending the separator stops a sibling sharing the prefix, e.g. /a/web_x against
        // /a/web, from passing.
        if (!destFilePath.startsWith(destDirPath + File.separator)){
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    /**
     * A false return from delete is ignored; only thrown exceptions such as SecurityException are
     * reported.
     */
    public static void safeDelete(File file){
        if(file==null) {
            return;
        }
        try {
            file.delete();
        }catch(Exception e){
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error while safe deleting", e));
            e.printStackTrace();
        }
    }

    public static void deleteOldVersions(String pathStorage) {
        File parentDir = new File(pathStorage);

        if (!parentDir.exists() || !parentDir.isDirectory()) {
            return;
        }

        var subdirs = parentDir.listFiles(File::isDirectory);

        if (subdirs == null || subdirs.length <= 5) {
            return;
        }

        // Newest first, keep the five most recent
        Arrays.sort(subdirs, (file1, file2) -> {
            // Ordering uses each directory's own timestamp, not its index.html as
            // getMostRecentAppDirectory does.
            long lastModifiedTime1 = getLastModifiedTime(file1);
            long lastModifiedTime2 = getLastModifiedTime(file2);
            return Long.compare(lastModifiedTime2, lastModifiedTime1);
        });

        // With eight directories, indexes 5 to 7, the three oldest, are deleted.
        for (int i = 5; i < subdirs.length; i++) {
            File dir = subdirs[i];
            deleteDirectory(dir);
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete; requireNonNull throws
     * if a directory cannot be listed.
     */
    private static void deleteDirectory(File file) {
        if (file.isDirectory()) {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * Reads the whole file as UTF-8, inserts the markup, and rewrites the file; a missing file is
     * only logged.
     */
    public static void replaceInFile(String filePath, String htmlToInsert) throws IOException {
        var file = new File(filePath);
        if (!file.exists()) {
            Log.e("FileUtil", "File does not exist: " + filePath);
            return;
        }

        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[(int) file.length()];
        fis.read(data);
        fis.close();

        String content = new String(data, StandardCharsets.UTF_8);

        String headClosingTag = "</head>";
        // String.replace hits every occurrence, so two closing head tags get the markup twice, and
        // none leaves the content unchanged.
        content = content.replace(headClosingTag, htmlToInsert + headClosingTag);

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(content.getBytes(StandardCharsets.UTF_8));
        fos.close();
    }
}
