/*
 * Static helpers for the storage layer: a clock string shifted to UTC, request URLs built from a
 * device's address and a network entry, a SystemParams read from a JSON device record, and a
 * channel-based file copy. The JSON reader and the copy report failures through FileLogger instead
 * of throwing.
 */
package app.storage;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.bluetooth.NetworkConfig;
import app.bluetooth.SystemParams;

/** Utility tools: UTC date format, URL building, reading a device from JSON, file copy. */
public abstract class SpyderUtils {
    public static String formatTimestamp(String aFormat) {
        Calendar now = Calendar.getInstance(Locale.getDefault());
        // Zone plus DST offset in milliseconds. Subtracting it moves local clock time to UTC, so
        // at UTC+9 a local 18:00 formats as 09:00.
        int offsetInMillis = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);
        Calendar utcCalendar = now;
        utcCalendar.add(Calendar.MILLISECOND, -offsetInMillis);
        return DateFormat.format(aFormat, utcCalendar).toString();
    }

    /**
     * Builds the URL of a request to the device.
     *
     * @param protocol          protocol placed at the start of the URL
     * @param connectSpyderMode if 1, the device's port is added after the IP address
     * @param systemParams      the device's parameters (IP address, port)
     * @param network           network entry giving the controller name added at the end of the URL
     * @return the built URL
     */
    public static String buildUrl(String protocol, int connectSpyderMode, SystemParams systemParams, NetworkConfig.NetworkEntry network) {
        String url = protocol + "://";
        String addressIP = systemParams.getIpAddress();
        if (connectSpyderMode == 1) {
            url += addressIP + ":" + systemParams.getPort();
        } else {
            url += addressIP;
        }
        // The controller name is appended with no separator, so any slash must come from the name
        // itself.
        url += network.getControllerName();
        return url;

    }

    /**
     * getString throws JSONException when a key is missing, so the null checks never skip a field.
     * Any absent key, or an int field whose value is neither a number nor a numeric string, makes
     * the method log the error and return null. A record is accepted only when all ten keys are
     * present.
     */
    public static SystemParams parseDevice(JSONObject jsonObject, Context context) {
        try {
            SystemParams params = null;
            if (jsonObject.getString("devicename") != null) {
                params = new SystemParams();
                params.setDeviceName(jsonObject.getString("devicename"));
            }
            if (jsonObject.getString("_spyder") != null) {
                params.setSpyder(jsonObject.getString("_spyder"));
            }
            if (jsonObject.getString("is_marker") != null) {
                params.setIsMarker(jsonObject.getInt("is_marker"));
            }
            if (jsonObject.getString("timezone") != null) {
                params.setTimezone(jsonObject.getString("timezone"));
            }
            if (jsonObject.getString("update_datetime") != null) {
                params.setUpdateDatetime(jsonObject.getString("update_datetime"));
            }
            if (jsonObject.getString("update_offset") != null) {
                params.setUpdateOffset(jsonObject.getInt("update_offset"));
            }
            if (jsonObject.getString("update_status") != null) {
                params.setUpdateStatus(jsonObject.getInt("update_status"));
            }
            if (jsonObject.getString("upload_log_status") != null) {
                params.setUploadLogStatus(jsonObject.getInt("upload_log_status"));
            }
            if (jsonObject.getString("ipaddress") != null) {
                params.setIpAddress(jsonObject.getString("ipaddress"));
            }
            if (jsonObject.getString("port") != null) {
                params.setPort(jsonObject.getInt("port"));
            }
            return params;
        } catch (JSONException ex) {
            // The error goes to the day's log files, and the caller gets null.
            FileLogger.writeLog("JSONException:" + ex, context);
            return null;
        }
    }

    /**
     * Overwrites targetLocation, creating it if absent. An empty source skips the loop and leaves
     * an empty target. I/O errors are logged with the source name and not rethrown, so a failed
     * copy can leave a partial target behind.
     */
    public static void copyFile(File sourceLocation, File targetLocation, Context context) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel sourceChannel = null;
        FileChannel targetChannel = null;
        try {
            inputStream = new FileInputStream(sourceLocation);
            outputStream = new FileOutputStream(targetLocation);
            sourceChannel = inputStream.getChannel();
            targetChannel = outputStream.getChannel();
            // transferTo may move fewer bytes than asked, so it runs until all is copied
            for (long position = 0; position < sourceChannel.size(); ) {
                position += sourceChannel.transferTo(position, sourceChannel.size() - position, targetChannel);
            }
        } catch (IOException e) {
            FileLogger.writeLog("RenameTo " + sourceLocation.getName() + ":" + e, context);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (sourceChannel != null) {
                    sourceChannel.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (targetChannel != null) {
                    targetChannel.close();
                }
            } catch (IOException ignore) {
            }
        }
    }
}
