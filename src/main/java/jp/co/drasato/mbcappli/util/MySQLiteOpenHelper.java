/*
 * Creates and upgrades the SQLite file system.db, which holds step logs and a key/value table. One
 * process-wide instance is shared through getInstance. SQLiteOpenHelper calls onCreate when the
 * file is new and onUpgrade when the stored version is below DB_VERSION.
 */
package jp.co.drasato.mbcappli.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBヘルパークラス
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    static final String DB = "system.db";

    /**
     * Raising this number makes the next open run onUpgrade, which discards all stored data.
     */
    static final int DB_VERSION = 3;


    static final String DROP_TABLE_RAW_STEP_LOG = "drop table if exists raw_step_log;";
    static final String DROP_TABLE_SMART_STEP_LOG = "drop table if exists smart_step_log;";
    static final String DROP_TABLE_MINUTE_STEP_LOG = "drop table if exists minute_step_log;";
    static final String DROP_TABLE_DAILY_STEP_LOG = "drop table if exists daily_step_log;";
    static final String DROP_TABLE_UTILITY = "drop table if exists utility_table;";

    static final String CREATE_TABLE_RAW_STEP_LOG = "create table raw_step_log ( "
            + "_id integer primary key autoincrement, "
            + "timestamp  integer , "
            + "stepcount  integer  "
            + ");";
    static final String CREATE_TABLE_MINUTE_STEP = "create table minute_step_log ( "
            + "_id integer primary key autoincrement, "
            + "timestamp  integer , "
            + "stepcount  integer  "
            + ");";
    static final String CREATE_TABLE_DAILY_STEP_LOG = "create table daily_step_log ( "
            + "_id integer primary key autoincrement, "
            + "ymd  text           , "
            + "total integer       , "
            + "latestValue integer  "
            + ");";
    static final String CREATE_TABLE_SMART_STEP_LOG = "create table smart_step_log ( "
            + "_id integer primary key autoincrement, "
            + "timestamp  integer , "
            + "stepcount  integer  "
            + ");";

    static final String CREATE_TABLE_UTILITY = "create table utility_table ( "
            + "_id integer primary key autoincrement, "
            + "key    text , "
            + "value  integer  "
            + ");";


    /**
     * Created lazily under the class lock in getInstance, so later calls get the same helper
     * whatever Context they pass.
     */
    private static MySQLiteOpenHelper sSingleton = null;

    public synchronized static MySQLiteOpenHelper getInstance(
            Context context) {
        if (sSingleton == null) {
            sSingleton = new MySQLiteOpenHelper(context);
        }
        return sSingleton;
    }

    private MySQLiteOpenHelper(Context context) {
        super(context, DB, null, DB_VERSION);
    }

    /**
     * 初回のみ実行
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_RAW_STEP_LOG);
        db.execSQL(CREATE_TABLE_DAILY_STEP_LOG);
        db.execSQL(CREATE_TABLE_SMART_STEP_LOG);
        db.execSQL(CREATE_TABLE_MINUTE_STEP);

        db.execSQL(CREATE_TABLE_UTILITY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        // Whatever oldVersion is, all five tables are dropped and then rebuilt empty by onCreate,
        // so logged steps are not carried over. The "if exists" form keeps this working when an
        // older schema lacked one of the tables.
        db.execSQL(DROP_TABLE_RAW_STEP_LOG);
        db.execSQL(DROP_TABLE_DAILY_STEP_LOG);
        db.execSQL(DROP_TABLE_SMART_STEP_LOG);
        db.execSQL(DROP_TABLE_MINUTE_STEP_LOG);
        db.execSQL(DROP_TABLE_UTILITY);

        onCreate(db);
    }
}
