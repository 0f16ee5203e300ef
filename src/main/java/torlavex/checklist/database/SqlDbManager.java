/*
 * Holds the app's SQLite schema as table and column name constants with matching CREATE
 * statements, and opens the database file through SQLiteOpenHelper. When the file is new, onCreate
 * turns on foreign keys and runs the six CREATE statements. Each statement uses "if not exists",
 * so running it against a table that is already there leaves the table as it is. A checklist may
 * point at a category, and reminder and item rows point at a checklist with cascading update and
 * delete. Each opened connection has write-ahead logging turned off.
 */
package torlavex.checklist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqlDbManager extends SQLiteOpenHelper
{
    /**
     * The single column of App_Info_Table, a varchar(10) that holds a version string such as
     * APP_VERSION.
     */
    public static String COLUMN_APP_VERSION = "App_Version";
    public static String APP_VERSION = "1.5.1";
    public static String DB_NAME = "Checklist_Database.db";
    public static String APP_INFO_TABLE = "App_Info_Table";
    public static String CHECKLIST_TABLE = "Checklist_Table";
    public static String REMINDER_TABLE = "Reminder_Table";
    public static String ITEMS_TABLE = "Items_Table";
    public static String SETTINGS_TABLE = "Settings_Table";
    public static String CATEGORY_TABLE = "Category_Table";

    // Column names for Checklist table
    public static String COLUMN_CLIST_ID = "CLIST_ID";
    public static String COLUMN_CLIST_TITLE = "CLIST_TITLE";
    public static String COLUMN_CLIST_CATEGORY = "CLIST_CATEGORY";
    public static String COLUMN_CLIST_TIME = "CLIST_TIME";
    public static String COLUMN_CLIST_FAVORITE = "CLIST_FAVORITE";
    public static String COLUMN_CLIST_ALARM_TIME = "CLIST_ALARM_TIME";
    public static String COLUMN_CLIST_UPDATE_TIME = "CLIST_UPDATE_TIME";
    public static String COLUMN_CLIST_HAS_ALARM = "CLIST_HAS_ALARM";
    public static String COLUMN_CLIST_HAS_PRICE = "CLIST_HAS_PRICE";
    public static String COLUMN_CLIST_POS = "CLIST_POS";

    // Column names for Items table
    public static String COLUMN_ITEM_ID = "ITEM_ID";
    public static String COLUMN_ITEM_NAME = "ITEM_NAME";
    public static String COLUMN_ITEM_STATUS = "ITEM_STATUS";
    public static String COLUMN_ITEM_QNTY = "ITEM_QNTY";
    public static String COLUMN_ITEM_PRICE = "ITEM_PRICE";
    public static String COLUMN_ITEM_POS = "ITEM_POS";

    // Column names for Settings table
    public static String COLUMN_CHECKLIST_SORT = "COLUMN_CHECKLIST_SORT";
    public static String COLUMN_ITEM_SORT = "COLUMN_ITEM_SORT";

    // Column names for Reminder table
    public static String COLUMN_REMINDER_ID = "COLUMN_RMINDER_ID";
    public static String COLUMN_REMINDER_TIME = "COLUMN_REMINDER_TIME";
    public static String COLUMN_IS_ALARM = "COLUMN_IS_ALARM";
    public static String COLUMN_IS_NOTIFICATION = "COLUMN_IS_NOTIFICATION";
    public static String COLUMN_REMINDER_TONE = "COLUMN_REMINDER_TONE";
    public static String COLUMN_REMINDER_NOTE = "COLUMN_REMINDER_NOTE";
    public static String COLUMN_IS_REPEAT = "COLUMN_IS_REPEAT";
    public static String COLUMN_REPEAT_TYPE = "COLUMN_REPEAT_TYPE";
    public static String COLUMN_DAILY_FREQ = "COLUMN_DAILY_FREQ";
    public static String COLUMN_WEEKDAYS = "COLUMN_WEEKDAYS";
    public static String COLUMN_REMINDER_START_TIME = "COLUMN_REMINDER_START_TIME";
    public static String COLUMN_REMINDER_END_TIME = "COLUMN_REMINDER_END_TIME";

    // Column names for Category table
    public static String COLUMN_CATEGORY_NAME = "COLUMN_CATEGORY_NAME";
    public static String COLUMN_CATEGORY_ID = "COLUMN_CATEGORY_ID";
    public static String COLUMN_CATEGORY_POS = "COLUMN_CATEGORY_POS";

    /**
     * Kept as a String because it is pasted as text into every varchar(...) below; for example,
     * CLIST_TITLE becomes "varchar(60) not null".
     */
    public static String MAX_NAME_LENGTH = "60";

    // Database creation sql statements
    public static String CREATE_APP_INFO_TABLE = "create table if not exists " + APP_INFO_TABLE + " (" +
            COLUMN_APP_VERSION + " varchar(10) not null);";

    /**
     * COLUMN_CHECKLIST_SORT also appears here as a column of its own, beside its use in the
     * settings table. The category reference has no ON DELETE action, so while enforcement is on,
     * deleting a category that a checklist still uses fails.
     */
    public static String CREATE_CHECKLIST_TABLE = "create table if not exists " + CHECKLIST_TABLE + " (" +
            COLUMN_CLIST_ID + " integer primary key not null, " +
            COLUMN_CLIST_TITLE + " varchar(" + MAX_NAME_LENGTH + ") not null, " +
            COLUMN_CLIST_CATEGORY + " varchar(" + MAX_NAME_LENGTH + "), " +
            COLUMN_CLIST_TIME + " integer, " +
            COLUMN_CLIST_FAVORITE + " integer, " +
            COLUMN_CLIST_ALARM_TIME + " integer," +
            COLUMN_CLIST_UPDATE_TIME + " integer," +
            COLUMN_CLIST_HAS_ALARM + " integer, " +
            COLUMN_CLIST_HAS_PRICE + " integer, " +
            COLUMN_CHECKLIST_SORT + " integer, " +
            COLUMN_CLIST_POS + " integer," +
            COLUMN_CATEGORY_ID + " integer, " +
            "FOREIGN KEY(" + COLUMN_CATEGORY_ID + ") REFERENCES " + CATEGORY_TABLE + "(" +COLUMN_CATEGORY_ID + "));";

    /**
     * Rows inserted without the repeat columns take the defaults declared here. While foreign keys
     * are enforced, deleting or renumbering a checklist deletes or renumbers its reminders too.
     */
    public static String CREATE_REMINDER_TABLE = "create table if not exists " + REMINDER_TABLE + " (" +
            COLUMN_REMINDER_ID + " integer primary key not null, " +
            COLUMN_REMINDER_TIME + " integer, " +
            COLUMN_IS_ALARM + " integer, " +
            COLUMN_IS_NOTIFICATION + " integer, " +
            COLUMN_REMINDER_TONE + " integer, " +
            COLUMN_REMINDER_NOTE + " varchar(" + MAX_NAME_LENGTH + "), " +
            COLUMN_CLIST_ID + " integer, " +
            COLUMN_IS_REPEAT + " integer  default 0, " +
            COLUMN_REPEAT_TYPE + " integer  default 1, " +
            COLUMN_WEEKDAYS + " varchar(7)  default '23456', " +
            COLUMN_DAILY_FREQ + " integer  default 1, " +
            COLUMN_REMINDER_START_TIME + " integer, " +
            COLUMN_REMINDER_END_TIME + " integer, " +
            " FOREIGN KEY(" + COLUMN_CLIST_ID + ") REFERENCES " + CHECKLIST_TABLE + "(" +COLUMN_CLIST_ID + ") ON UPDATE CASCADE ON DELETE CASCADE);";

    /**
     * Items belong to a checklist through COLUMN_CLIST_ID and cascade with it in the same way as
     * reminders.
     */
    public static String CREATE_ITEMS_TABLE = "create table if not exists " + ITEMS_TABLE + " (" +
            COLUMN_ITEM_ID + " integer primary key not null, " +
            COLUMN_ITEM_NAME + " varchar(" + MAX_NAME_LENGTH + ") not null, " +
            COLUMN_ITEM_QNTY + " integer, " +
            COLUMN_ITEM_PRICE + " integer, " +
            COLUMN_ITEM_STATUS + " integer, " +
            COLUMN_CLIST_ID + " integer, " +
            COLUMN_ITEM_POS + " integer, " +
            " FOREIGN KEY(" + COLUMN_CLIST_ID + ") REFERENCES " + CHECKLIST_TABLE + "(" +COLUMN_CLIST_ID + ") ON UPDATE CASCADE ON DELETE CASCADE);";

    /**
     * Has no key column, only the two sort fields for checklists and items.
     */
    public static String CREATE_SETTINGS_TABLE = "create table if not exists " + SETTINGS_TABLE + " ("
            + COLUMN_CHECKLIST_SORT + " integer, "
            + COLUMN_ITEM_SORT + " integer );";

    /**
     * COLUMN_CATEGORY_ID is the key that checklist rows point at.
     */
    public static String CREATE_CATEGORY_TABLE = "create table if not exists " + CATEGORY_TABLE + " ("
            + COLUMN_CATEGORY_ID + " integer primary key not null, "
            + COLUMN_CATEGORY_NAME + " varchar(" + MAX_NAME_LENGTH + "), "
            + COLUMN_CATEGORY_POS + " integer );";

    /**
     * This creates/opens the database.
     */
    public SqlDbManager(Context context)
    {
        // SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file: a new
        // file runs onCreate, and a lower stored version runs onUpgrade.
        super(context, DB_NAME, null, DATABASE_VERSION);
    }

    private static final int DATABASE_VERSION = 1;

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // Runs first so that SQLite enforces the foreign key clauses on this connection while the
        // tables that declare them are created.
        database.execSQL("PRAGMA foreign_keys = ON;");
        database.execSQL(CREATE_APP_INFO_TABLE);
        // Each statement is run on its own, because execSQL runs one statement per call.
        database.execSQL(CREATE_CHECKLIST_TABLE);
        database.execSQL(CREATE_REMINDER_TABLE);
        database.execSQL(CREATE_ITEMS_TABLE);
        database.execSQL(CREATE_SETTINGS_TABLE);
        database.execSQL(CREATE_CATEGORY_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase database)
    {
        super.onOpen(database);
        // Runs after the base class's onOpen on each opened connection and switches it off
        // write-ahead logging.
        database.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Logs the old and new version numbers at warning level; this body runs no SQL statements.
        Log.w(SqlDbManager.class.getName(),"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
    }
}
