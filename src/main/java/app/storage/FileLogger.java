/*
 * Appends a timestamped line to a per-day text file, writing the same line into two folders under
 * the storage base path, "log" and "tempLog". Both folders are created on demand, and if either is
 * still absent the message is dropped. Failures are printed and never thrown to the caller.
 */
package app.storage;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 *  Handles writing the log files
 */
public abstract class FileLogger {

    public static void writeLog(String message, Context context) {

        String basePath = StoragePaths.getBasePath(context);

        long now = System.currentTimeMillis();

        // Prepare the record
        String timestamp = DateFormat.format("yyyy-MM-dd kk:mm:ss", now).toString();
        // One file per day, so every call on the same day appends to the same file named by the
        // date pattern plus ".txt".
        String fileName = DateFormat.format("yyyy-MM-dd", now).toString() + ".txt";
        // Each record starts with "@~: ", has two spaces between time and message, and ends with
        // CRLF.
        String line = "@~: " + timestamp + "  " + message + "\r\n";

        File logFile = new File(basePath + "log");
        File uploadLogFile = new File(basePath + "tempLog");
        // mkdir creates only the final folder, so when the base folder is absent both folders stay
        // missing and the early returns below end the call with nothing written.
        if (!logFile.exists()) {
            logFile.mkdir();
        }
        if (!uploadLogFile.exists()) {
            uploadLogFile.mkdir();
        }
        if (!logFile.exists()) return;
        if (!uploadLogFile.exists()) return;

        FileOutputStream fos = null;
        FileChannel wChannel = null;
        FileOutputStream uploadFos = null;
        FileChannel uploadWChannel = null;
        try {
            // The true flag opens in append mode. Both writes share one try, so if the first fails
            // the tempLog copy is skipped too.
            fos = new FileOutputStream(logFile + "/" + fileName, true);
            wChannel = fos.getChannel();
            wChannel.write(java.nio.ByteBuffer.wrap(line.getBytes()));
            uploadFos = new FileOutputStream(uploadLogFile + "/" + fileName, true);
            uploadWChannel = uploadFos.getChannel();
            uploadWChannel.write(java.nio.ByteBuffer.wrap(line.getBytes()));
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (wChannel != null) {
                    wChannel.close();
                }
                if (uploadFos != null) {
                    uploadFos.close();
                }
                if (uploadWChannel != null) {
                    uploadWChannel.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }
}
