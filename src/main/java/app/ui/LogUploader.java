/*
 * Uploads data files and then log files from app storage to an HTTPS endpoint, built from the
 * system and network settings, in a one-shot background thread. run first needs a connected active
 * network. It then posts each file in the update folder as a multipart "file" part and deletes it
 * only when the server answers 203. In marker mode, a database lookup decides for each file
 * whether it is uploaded or moved to the backup folder. Afterwards, if log upload is enabled, temp
 * logs are moved into the upload folder under the device name and posted the same way. requestStop
 * and setConfig are synchronized for calls from other threads.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.bluetooth.DatabaseHelper;
import app.bluetooth.NetworkConfig;
import app.bluetooth.SystemParams;
import app.storage.FileLogger;
import app.storage.HttpClientFactory;
import app.storage.SpyderLog;
import app.storage.SpyderUtils;
import app.storage.StoragePaths;

import com.valdavio.server.CallListener;

import java.io.File;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class LogUploader extends Thread {
    /**
     * Each folder name below is appended straight to basePath, so basePath must end with a
     * separator for the paths to fall inside it.
     */
    String basePath = null;
    String updateDir = "UpdateDat//";
    String backupDir = "BackDat//";
    String tempLogDir = "tempLog//";
    String uploadLogDir = "UploadLog//";
    SystemParams config;
    /**
     * Checked only at the top of each data-file iteration. A stop request therefore lets the
     * current upload finish and does not skip the log upload that follows.
     */
    volatile boolean running = true;
    CallListener serverInfo;
    /**
     * Holds the client for the file being sent. Each file gets a fresh client that is shut down
     * and cleared afterwards. Keeping it in a field lets the finally blocks release one left open
     * by an exception.
     */
    HttpClient httpClient = null;
    Context context;
    NetworkConfig networkConfig;
    
    public LogUploader(CallListener serverInfo, SystemParams config, NetworkConfig networkConfig, Context context) {
        this.config = config;
        this.networkConfig = networkConfig;
        this.serverInfo = serverInfo;
        this.context = context;
        // The storage root is resolved once here, and every folder used in run is built from it.
        basePath = StoragePaths.getBasePath(context);
    }

    public synchronized void setConfig(SystemParams newConfig) {
        config = newConfig;
    }

    /**
     * Returns true if any network the system reports is in the CONNECTED state, unlike isOnline,
     * which looks only at the active network. A missing service or an empty list gives false.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null)
            return false;
        NetworkInfo[] info = conn.getAllNetworkInfo();
        if (info == null || info.length <= 0)
            return false;

        for (int i = 0; i < info.length; i++) {
            if (info[i].getState() == NetworkInfo.State.CONNECTED)
                return true;
        }
        return false;
    }


    @Override
    public void run() {

        // Nothing runs, not even the log upload, unless isOnline sees a connected active network.
        if (isOnline(context)) {
            // The same URL serves both the data files and the log files.
            String url = SpyderUtils.buildUrl("https", 0, config, networkConfig.getUploadEntry());
            try {
                File updateFolder = new File(basePath + updateDir);
                // The folder is created if absent so that the listing below reads an existing
                // directory. An empty folder makes the loop do nothing.
                if (!updateFolder.exists()) {
                    updateFolder.mkdirs();
                }

                File[] files = updateFolder.listFiles();
                for (File f : files) {
                    if (!running)
                        break;

                    // A client is created per file with arguments 5 and 10. If it cannot be
                    // created, the data loop ends and control passes to the finally block.
                    httpClient = HttpClientFactory.createClient(5, 10);
                    if (httpClient == null)
                        break;
                    HttpPost post = new HttpPost(url);

                    // In marker mode only names containing both '_' and '.' are handled; any other
                    // file is left in place untouched.
                    if (config.getIsMarker() == 1) {
                        String markerId = "";
                        long beginFileTime = 0;
                        int underscoreIndex = -1;
                        int dotIndex = -1;
                        // The marker id is the text before the last '_'. The begin time is parsed
                        // from 7 characters after it up to the last '.'. For "M1_abcdef12345678.dat"
                        // that gives "M1" and 12345678.
                        underscoreIndex = f.getName().lastIndexOf('_');
                        dotIndex = f.getName().lastIndexOf('.');
                        if (underscoreIndex != -1 && dotIndex != -1) {
                            markerId = f.getName().substring(0, underscoreIndex);
                            beginFileTime = Long.parseLong(f.getName().substring(underscoreIndex + 7, dotIndex));
                            // When the database holds an update option for this marker id and
                            // begin time, the file is uploaded. Otherwise it is copied to the
                            // backup folder and removed from the update folder, so it is not
                            // offered again.
                            if (DatabaseHelper.hasUpdateOption(markerId, beginFileTime, context)) {
                                MultipartEntity multipart = new MultipartEntity();
                                multipart.addPart("file", new FileBody(f));
                                post.setEntity(multipart);
                                HttpResponse response = httpClient.execute(post);
                                // Only status 203 counts as delivered and deletes the file. Any
                                // other status writes the same log line but keeps the file for the
                                // next run.
                                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION) {
                                    FileLogger.writeLog("Upload file:" + f.getName() + "(" + f.length() + ")", context);
                                    f.delete();
                                } else {
                                    FileLogger.writeLog("Upload file:" + f.getName() + "(" + f.length() + ")", context);
                                }
                            } else {
                                SpyderUtils.copyFile(f, new File(basePath + backupDir + f.getName()), context);
                                f.delete();
                            }
                        }
                    } else {
                        // Without marker mode every file is uploaded unconditionally, under the
                        // same 203 rule.
                        MultipartEntity multipart = new MultipartEntity();
                        multipart.addPart("file", new FileBody(f));
                        post.setEntity(multipart);
                        HttpResponse response = httpClient.execute(post);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION) {
                            FileLogger.writeLog("Upload file:" + f.getName() + "(" + f.length() + ")", context);
                            f.delete();
                        } else {
                            FileLogger.writeLog("Upload file:" + f.getName() + "(" + f.length() + ")", context);
                        }

                        SpyderLog.debug("To upload file of "
                                + f.getName() + "(" + f.length() + ")");
                    }

                    // Releases this file's client before the next one is created.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                        httpClient = null;
                    }
                }
            } catch (SSLPeerUnverifiedException ex) {
                // the server could not be verified: skip the log upload as well
                return;
            } catch (Exception ex) {
                // Any other failure, including a non-numeric begin time, ends the data loop for
                // this run. The finally block still runs and the log upload below still follows.
                SpyderLog.error("Failed to update of data file");
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                    httpClient = null;
                }
                // The folder is listed again after the uploads. Expired update options are purged
                // only when it is empty, using the current time formatted as ddHHmmss and read as
                // a number, so nothing is purged while any file is still waiting.
                File updateFolder = new File(basePath + updateDir);
                if (!updateFolder.exists()) {
                    updateFolder.mkdirs();
                }
                File[] files = updateFolder.listFiles();
                if (files == null || files.length == 0) {
                    DatabaseHelper.deleteExpiredUpdateOptions(Long
                                    .parseLong(SpyderUtils.formatTimestamp("ddHHmmss")),
                            context);
                }
            }

            //upload logs to http server.
            if (config.getUploadLogStatus() == 1 && isNetworkConnected()) {

                // Log upload needs the log-upload setting equal to 1 and any connected network.
                // Each temp log is moved into the upload folder as deviceName_originalName. If
                // that name already exists, the temp file stays where it is until a later run.
                File srcDir = new File(basePath + tempLogDir);
                File destDir = new File(basePath + uploadLogDir);
                for (File f : srcDir.listFiles()) {
                    File destFile = new File(basePath + uploadLogDir + config.getDeviceName() + "_" + f.getName());
                    if (!destFile.exists()) {
                        SpyderUtils.copyFile(f, destFile, context);
                        f.delete();
                    }
                }

                // Every file in the upload folder is sent, including ones left from earlier failed
                // runs, and each is deleted only on status 203.
                File[] logFiles = destDir.listFiles();

                for (File f : logFiles) {

                    try {
                        httpClient = HttpClientFactory.createClient(5, 10);
                        // A missing client here ends run outright, leaving the remaining log files
                        // for a later run.
                        if (httpClient == null)
                            return;
                        HttpPost post = new HttpPost(url);
                        MultipartEntity multipart = new MultipartEntity();
                        multipart.addPart("file", new FileBody(f));
                        post.setEntity(multipart);
                        HttpResponse response = httpClient.execute(post);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION) {
                            f.delete();
                            SpyderLog.debug("Spyder log uploaded to server successfully");
                        } else {
                            SpyderLog.error("Spyder log failed to upload to server");
                        }
                    } catch (Exception ex) {
                        SpyderLog.error("Spyder log failed to upload to server");
                    } finally {
                        // Failures are logged per file and the loop moves on to the next log.
                        if (httpClient != null) {
                            httpClient.getConnectionManager().shutdown();
                            httpClient = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the data-file loop before its next file; see running.
     */
    public synchronized void requestStop() {
        running = false;
    }

    /**
     * Returns true only when the active network exists, reports itself connected and is in the
     * CONNECTED state. A missing service or any exception gives false.
     */
    public static boolean isOnline(Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
