/*
 * Unpacks zip archives, read from a file or a stream, into a destination directory. Both entry
 * points feed one extraction loop that reports any IOException and returns false instead of
 * throwing. The file variant nests every entry under a folder named after the archive, while the
 * stream variant keeps entry names as they are.
 */
package com.ironsource.mobilcore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts downloaded and bundled zip archives.
 */
final class ZipUtils {

    // Extracts foo.zip into destDir/foo/, adding the foo/ folder when the entries lack it.
    static boolean zipFileToInternalMemory(String destDir, File zip) {
        if (null == zip) {
            return false;
        }

        // Only a trailing .zip is stripped: ads.zip gives ads/, while ads.zip.bak gives
        // ads.zip.bak/.
        String folder = zip.getName().replaceAll("\\.zip$", "") + "/";
        try {
            // Opening the file can throw FileNotFoundException, which is an IOException and is
            // reported by the catch below.
            return unzip(new FileInputStream(zip), destDir, folder);
        } catch (IOException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "ZipUtils | " + zip).send();
            return false;
        }
    }

    static boolean zipFileToInternalMemory(InputStream zip, String destDir) {
        if (null == zip) {
            return false;
        }

        // An empty folder prefix matches every name, so entries land at their own paths under
        // destDir.
        return unzip(zip, destDir, "");
    }

    private static boolean unzip(InputStream in, String destDir, String folder) {
        ZipInputStream zipStream = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                String name = entry.getName();
                // Any name containing .. aborts the whole archive, and files already written stay
                // on disk.
                if (name.contains("..")) {
                    throw new IOException("bad zip entry " + name);
                }
                // With folder ads/, img.png becomes ads/img.png, while ads/img.png is left as it
                // is.
                if (!name.startsWith(folder)) {
                    name = folder + name;
                }

                File file = new File(destDir, name);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made even when the archive has no directory entry for them.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = zipStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
            Logger.log("ZipUtils | extracted into " + destDir + "/" + folder, 55);
            return true;
        } catch (IOException e) {
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e, "ZipUtils | " + destDir).send();
            return false;
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps, including a caller's
            // stream in the stream variant.
            try {
                zipStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
