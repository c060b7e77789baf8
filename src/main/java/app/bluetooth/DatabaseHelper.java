package app.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdavio.SpyderService;

import app.storage.FileLogger;
import app.storage.StoragePaths;

public abstract class DatabaseHelper {

    /**
     * Opens the database, creating it when it does not exist
     *
     * @param context
     * @return the database, or null if it could not be opened
     */
    public static SQLiteDatabase openDatabase(Context context) {
        SQLiteDatabase db = null;
        try{
            // CREATE_IF_NECESSARY makes the file on first use. On any failure this logs and
            // returns null. The caller owns the returned handle and must close it.
            db = SQLiteDatabase.openDatabase( StoragePaths.getBasePath(context) + SpyderService.DATABASE_FILE_PATH, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
        }catch(Exception e){
            FileLogger.writeLog("database file not exist!",context);
        }

        return db;
    }

    /**
     * Doubles single quotes so the value can sit inside a SQL string literal.
     */
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text null, which is then stored as that word. For
        // example, it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The value as a quoted SQL string literal, or SQL NULL for null.
     */
    private static String sqlTextOrNull(String value) {
        return value == null ? "NULL" : "'" + escapeSql(value) + "'";
    }

    /**
     * Executes an SQL statement
     *
     * @param sql
     * @return true if the statement ran
     */
    public static boolean executeRawSql(String sql, Context context) {
        SQLiteDatabase db = openDatabase(context);
        // Any exception returns false, including the NullPointerException raised when openDatabase
        // returned null. executeUpdateSql and executeStatement behave the same way.
        try {
            db.execSQL(sql);
            db.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Executes an SQL statement
     *
     * @param sql
     * @return true if the statement ran
     */
    public static boolean executeUpdateSql(String sql, Context context) {
        SQLiteDatabase db = openDatabase(context);
        try {
            db.execSQL(sql);
            db.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * execute update sql
     *
     * @param sql
     */
    public static boolean executeStatement(String sql, Context context) {
        SQLiteDatabase db = openDatabase(context);
        try {
            db.execSQL(sql);
            db.close();
            return true;
        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * execute SQL, log on failure
     *
     * @param context
     */
    public static void runSqlOrLog(String sql, Context context) {
        SQLiteDatabase db = openDatabase(context);
        // Works like executeRawSql, but a failure is written to the log instead of being returned.
        try {
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            if (db != null)
                db.close();
            FileLogger.writeLog("database create fail!", context);
        }
    }

    /**
     * Updates the system parameters
     *
     * @param params system parameters to save
     */
    public static void saveSystemParams(SystemParams params, Context context) {
        // sid appears in both SET and WHERE, so the row keeps its own key. If no row has that sid,
        // nothing changes, and the result is not checked.
        String sql = "UPDATE systempara_option SET " + "sid=" + params.getSid() +","
                + "devicename=" + sqlTextOrNull(params.getDeviceName()) + ","
                + "_spyder=" + sqlTextOrNull(params.getSpyder()) + ","
                + "is_marker=" + params.getIsMarker() + ","
                + "timezone=" + sqlTextOrNull(params.getTimezone()) + ","
                + "update_datetime=" + sqlTextOrNull(params.getUpdateDatetime()) + ","
                + "update_offset=" + params.getUpdateOffset() + ","
                + "update_status=" + params.getUpdateStatus() + ","
                + "upload_log_status=" + params.getUploadLogStatus() + ","
                + "ipaddress=" + sqlTextOrNull(params.getIpAddress()) + ","
                + "port=" + params.getPort() +
                " WHERE sid=" + params.getSid();
        executeStatement(sql, context);
    }
    /**
     * Saves the bluetooth object: inserts it when absent, updates it when present
     *
     * @param device bluetooth device
     */
    public static void saveBluetoothDevice(BluetoothDevice2 device, Context context) {
        // The lookup is by device.bid, so each bid holds at most one device. When no row exists,
        // the returned object has a null address, which selects the insert.
        BluetoothDevice2 saved = loadBluetoothDevice(device, context);
        if (saved.getMacAddress() == null)
            //insert
            executeUpdateSql("insert into bluetooth "
                    + "('bid','macaddress','devicename') values ("
                    + device.bid + ","
                    + "'" + escapeSql(device.getMacAddress()) + "',"
                    + "'" + escapeSql(device.getDeviceName()) + "');", context);
        else
            //update
            executeStatement("update bluetooth set "
                    + "macaddress=" + "'" + escapeSql(device.getMacAddress()) + "',"
                    + "devicename=" + "'" + escapeSql(device.getDeviceName()) + "'"
                    + " where bid=" + device.bid, context);
    }
    /**
     * Updates the device name
     *
     * @param deviceName
     */
    public static void updateDeviceName(String deviceName, Context context) {
        // Only the sid=1 row, the one createTables seeds, is changed.
        executeStatement("UPDATE systempara_option SET " + "devicename=" + "'" + escapeSql(deviceName) + "'" + " WHERE sid=1", context);
    }
    /**
     * Reads the system parameters
     *
     * @return the parameters, or null if none are stored
     */
    public static SystemParams loadSystemParams(Context context) {
        // Returns null if the database cannot be opened or no sid=1 row exists. Only that row is
        // read.
        SQLiteDatabase db = openDatabase(context);
        if (db == null)
            return null;

        SystemParams entry = null;
        Cursor cursor = db.rawQuery("SELECT * FROM systempara_option "
                + "WHERE sid=1", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            entry = new SystemParams();
            entry.setSid(cursor.getInt(cursor.getColumnIndex("sid")));
            entry.setDeviceName(cursor.getString(cursor
                    .getColumnIndex("devicename")));
            entry.setSpyder(cursor.getString(cursor
                    .getColumnIndex("_spyder")));
            entry.setIsMarker(cursor.getInt(cursor.getColumnIndex("is_marker")));
            entry.setTimezone(cursor.getString(cursor
                    .getColumnIndex("timezone")));
            entry.setUpdateDatetime(cursor.getString(cursor
                    .getColumnIndex("update_datetime")));
            entry.setUpdateOffset(cursor.getInt(cursor.getColumnIndex("update_offset")));
            entry.setUpdateStatus(cursor.getInt(cursor
                    .getColumnIndex("update_status")));
            entry.setUploadLogStatus(cursor.getInt(cursor
                    .getColumnIndex("upload_log_status")));
            entry.setIpAddress(cursor.getString(cursor
                    .getColumnIndex("ipaddress")));
            entry.setPort(cursor.getInt(cursor
                    .getColumnIndex("port")));
        }

        cursor.close();
        db.close();

        return entry;
    }

    /**
     * Reads the bluetooth object
     *
     * @param dev bluetooth device whose bid is looked up
     */
    public static BluetoothDevice2 loadBluetoothDevice(BluetoothDevice2 dev, Context context) {
        // Only the name and address are copied back. The returned object keeps bid 1 whatever
        // dev.bid was.
        BluetoothDevice2 entry = new BluetoothDevice2();
        SQLiteDatabase db = openDatabase(context);
        if (db == null)
            return null;

        String sql="SELECT * FROM bluetooth WHERE  bid=" + dev.bid;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            entry.setDeviceName(cursor.getString(cursor
                    .getColumnIndex("devicename")));
            entry.setMacAddress(cursor.getString(cursor
                    .getColumnIndex("macaddress")));
        }
        cursor.close();
        db.close();

        return entry;
    }

    /**
     * Reads one network record by nid
     *
     * @return the stored entry, or null if none exists
     */
    public static NetworkConfig.NetworkEntry loadNetworkEntry(
            NetworkConfig.NetworkEntry entry, Context context) {
        SQLiteDatabase db = openDatabase(context);
        if (db == null)
            return null;
        NetworkConfig.NetworkEntry newentry = null;
        // Returns null when no row has this nid. createTables seeds nids 1 to 4.
        String sql = "SELECT * FROM network WHERE " + "nid=" + entry.getNid();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            newentry = new NetworkConfig.NetworkEntry();
            newentry.setNid(cursor.getInt(cursor.getColumnIndex("nid")));
            newentry.setControllerName(cursor.getString(cursor
                    .getColumnIndex("controllername")));
        }

        cursor.close();
        db.close();
        return newentry;
    }

    /**
     * Inserts one update option record into the database
     *
     * @param option
     */
    public static void insertUpdateOption(UpdateOption option, Context context) {
        // NULL for _id lets autoincrement assign the key. The other values must follow the table's
        // column order: datname, mindate, maxdate, stoptime.
        String sql = "INSERT INTO update_option VALUES(" + "NULL" + ","
                + "'" + escapeSql(option.getDatName()) + "'" + ","
                + option.getMinDate() + ","
                + option.getMaxDate() + ","
                + option.getStopTime() + ")";
        executeUpdateSql(sql, context);
    }
    /**
     * Checks whether an update option covers processDate
     *
     * @param datname
     * @param processDate
     * @return true: there is an update option, false: there is none
     */
    public static boolean hasUpdateOption(String datname, long processDate, Context context) {
        SQLiteDatabase db = openDatabase(context);
        if (db == null)
            return false;

        int resultCount = 0;
        // Both bounds are inclusive. With mindate 100 and maxdate 200, process dates 100 and 200
        // match, but 201 does not.
        String sql = "SELECT count(1) as DatCount FROM update_option "
                + "WHERE  mindate<=" + processDate
                + " AND maxdate>=" + processDate
                + " AND datname='" + escapeSql(datname) + "'";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            resultCount = cursor.getInt(cursor.getColumnIndex("DatCount"));
        }

        cursor.close();
        db.close();

        if (resultCount > 0)
            return true;

        return false;
    }

    /**
     * Deletes the expired rows of the table
     *
     * @param processDate
     */
    public static void deleteExpiredUpdateOptions(long processDate, Context context) {
        // A row whose stoptime equals processDate counts as expired and is removed.
        String sql = "DELETE FROM update_option WHERE stoptime<=" + processDate;

        DatabaseHelper.executeRawSql(sql, context);
    }

}
