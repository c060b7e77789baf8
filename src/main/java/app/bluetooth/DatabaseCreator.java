/*
 * Builds the app's SQLite schema and seeds its fixed rows: the network table's controller paths
 * and the single systempara_option row with sid 1 that DatabaseHelper reads and updates. Each
 * statement goes separately through DatabaseHelper.runSqlOrLog, which opens and closes the
 * database per statement and logs instead of throwing.
 */
package app.bluetooth;

import android.content.Context;

import app.storage.FileLogger;

public abstract class DatabaseCreator {

    /**
     * create database tables
     * @param context
     */
    public static void createTables(Context context) {
        try {
            // Tables come before inserts. On a repeat run the creates do nothing, while the
            // fixed-key inserts hit their primary keys, fail, and are logged one by one without
            // stopping the rest.
            String[] statements = new String[] {
                    "create table if not exists network (nid integer primary key,controllername char(100))",
                    "create  table if not exists bluetooth (bid integer primary key,macaddress char(50),devicename char(30))",
                    "create table if not exists update_option(_id integer primary key autoincrement,datname char(20),mindate integer,maxdate integer,stoptime integer)",
                    "create table if not exists systempara_option(sid integer primary key,is_marker integer,update_offset integer, _spyder char(20),devicename char(30),update_status integer,update_datetime char(30),timezone char(30),upload_log_status integer,ipaddress char(30),port integer)",
                    "insert into network values(1,'/EcgRest')",
                    "insert into network values(2,'/index.php/admin/app_admin/receive_app')",
                    "insert into network values(3,'/index.php/androidappautoupdate/getcasslupdate')",
                    "insert into network values(4,'/index.php/androidappautoupdate/getapp')",
                    "insert into systempara_option values(1,0,2,'webbio',null,0,'2015-1-1 01:01:01',null,1,'staging.example',443)" };

            //bulk exec init sql
            for (String sql : statements) {
                //execute init sql
                DatabaseHelper.runSqlOrLog(sql, context);
            }
        } catch (Exception e) {

            FileLogger.writeLog("database build fail!",context);
        }


    }
}
