/*
 * Wraps one SQLite database for a checklist app: checklists, their items, reminders, categories
 * and a one-row app-version table, each read or written through Android's query, insert, update
 * and delete calls. Every instance shares one static SqlDbManager helper and, from open(), holds
 * its own database handle that all other methods use, so open() must succeed before any of them
 * run. Rows are turned into ClistFields, ReminderFields, ChecklistItem and CategoryFields objects
 * by private cursor mappers that read columns by position. insertOrUpdateAppInfoTable compares the
 * stored version with the current one and adds or rebuilds columns for older schemas.
 */
package torlavex.checklist.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import torlavex.checklist.recordfields.CategoryFields;
import torlavex.checklist.recordfields.ChecklistItem;
import torlavex.checklist.recordfields.ClistFields;
import torlavex.checklist.recordfields.ReminderFields;
import torlavex.checklist.utility.TorlavexConstants;

/**
 * Reads and writes rows by building ContentValues and selection strings from SqlDbManager column
 * constants; most lookups by checklist, reminder or category id put the id straight into the
 * selection, while titles and names go in as bound arguments.
 */
public class DBLogger {

    /**
     * Created by the first constructor call and then reused by every later instance, so all
     * DBLogger objects talk to the same helper.
     */
    private static SqlDbManager dbManager = null;
    private SQLiteDatabase database = null;
    /**
     * The order here sets the column indexes that cursorToClistsRecord reads (0 is the id, 11 the
     * category id), so any reordering must be matched there.
     */
    private String[] allChecklistTableColumns = { SqlDbManager.COLUMN_CLIST_ID, SqlDbManager.COLUMN_CLIST_TITLE, SqlDbManager.COLUMN_CLIST_CATEGORY,
                                                  SqlDbManager.COLUMN_CLIST_TIME, SqlDbManager.COLUMN_CLIST_FAVORITE, SqlDbManager.COLUMN_CLIST_ALARM_TIME,
                                                  SqlDbManager.COLUMN_CLIST_UPDATE_TIME, SqlDbManager.COLUMN_CLIST_HAS_ALARM,
                                                  SqlDbManager.COLUMN_CLIST_HAS_PRICE, SqlDbManager.COLUMN_CHECKLIST_SORT,
                                                  SqlDbManager.COLUMN_CLIST_POS, SqlDbManager.COLUMN_CATEGORY_ID};

    /**
     * Index order is what cursorToItemRecord relies on; the checklist id sits at 5, between status
     * and position.
     */
    private String[] allItemsTableColumns = { SqlDbManager.COLUMN_ITEM_ID, SqlDbManager.COLUMN_ITEM_NAME, SqlDbManager.COLUMN_ITEM_QNTY,
                                              SqlDbManager.COLUMN_ITEM_PRICE, SqlDbManager.COLUMN_ITEM_STATUS, SqlDbManager.COLUMN_CLIST_ID,
                                              SqlDbManager.COLUMN_ITEM_POS };

    /**
     * Index order is what cursorToReminderRecord relies on; the checklist id sits at 6, between
     * the note and the repeat flag.
     */
    private String[] allReminderTableColumns = { SqlDbManager.COLUMN_REMINDER_ID, SqlDbManager.COLUMN_REMINDER_TIME, SqlDbManager.COLUMN_IS_ALARM,
                                                 SqlDbManager.COLUMN_IS_NOTIFICATION, SqlDbManager.COLUMN_REMINDER_TONE, SqlDbManager.COLUMN_REMINDER_NOTE,
                                                 SqlDbManager.COLUMN_CLIST_ID, SqlDbManager.COLUMN_IS_REPEAT, SqlDbManager.COLUMN_REPEAT_TYPE,
                                                 SqlDbManager.COLUMN_WEEKDAYS, SqlDbManager.COLUMN_DAILY_FREQ,
                                                 SqlDbManager.COLUMN_REMINDER_START_TIME, SqlDbManager.COLUMN_REMINDER_END_TIME };

    /**
     * Read in this order (id, name, pos) by fetchCategories.
     */
    private String[] allCategoryTableColumns = { SqlDbManager.COLUMN_CATEGORY_ID, SqlDbManager.COLUMN_CATEGORY_NAME, SqlDbManager.COLUMN_CATEGORY_POS };

    private String[] allSettingsTableColumns = { SqlDbManager.COLUMN_CHECKLIST_SORT, SqlDbManager.COLUMN_ITEM_SORT };

    Context mContext;

    /**
     * Opens the database right away, so a new instance can be used without a separate open() call.
     */
    public DBLogger(Context context) {
        mContext = context;
        // Only the first instance builds the helper; later calls ignore their context for this and
        // keep the first one's helper.
        if (dbManager == null) {
            dbManager = new SqlDbManager(context);
        }

        open();
    }

    /**
     * Gets the writable handle, runs the helper's onCreate on it every time, then makes sure both
     * reserved categories exist. Any exception is printed and swallowed, so a failure leaves
     * database as it was before the call.
     */
    public void open() {
        try {
            database = dbManager.getWritableDatabase();
            // Runs on each open, not only on first creation, before the category checks below
            // query the category table.
            dbManager.onCreate(database);

            // fetchCategoryById returns null when no row has that id, so the reserved row is
            // inserted only if it is missing; repeated opens leave existing rows alone.
            if (fetchCategoryById(TorlavexConstants.CATEGORY_ALL_ID) == null) {
                CategoryFields categoryFields = new CategoryFields();
                categoryFields.setName(TorlavexConstants.CATEGORY_ALL);
                // Passing the name set from the CATEGORY_ALL constant makes insertCategoryRecord
                // take its reserved branch and write the fixed id and position.
                insertCategoryRecord(categoryFields);
            }

            if (fetchCategoryById(TorlavexConstants.CATEGORY_DEFAULT_ID) == null) {
                CategoryFields categoryFields = new CategoryFields();
                categoryFields.setName(TorlavexConstants.CATEGORY_DEFAULT);
                // Same check-then-insert step for the default category, which insertCategoryRecord
                // writes with its fixed id.
                insertCategoryRecord(categoryFields);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the helper that every DBLogger instance shares, not only this instance's handle.
     */
    public void close() {
        dbManager.close();
    }

    // App info table
    public void insertOrUpdateAppInfoTable() {
        // Reads the single stored version row. If none exists, it inserts the current version. If
        // one exists and differs, it stores the new version and then runs every schema step whose
        // threshold is above the old version.
        try {
            ContentValues values = new ContentValues();

            values.put(SqlDbManager.COLUMN_APP_VERSION, SqlDbManager.APP_VERSION);

            // Column 0 of this table is read as the stored version string below.
            Cursor cursor = database.rawQuery("SELECT * FROM " + SqlDbManager.APP_INFO_TABLE, null);

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                String oldAppVersion = cursor.getString(0);
                String newAppVersion = SqlDbManager.APP_VERSION;

                Log.d("Old version: ", oldAppVersion + "New Version " + newAppVersion);

                // A matching version, compared without regard to case, skips all schema steps; a
                // null stored value skips them too.
                if (oldAppVersion != null && !oldAppVersion.equalsIgnoreCase(newAppVersion)) {
                    database.update(SqlDbManager.APP_INFO_TABLE, values, null, null);

                    // Dots are stripped and the rest parsed as an integer, e.g. a stored "1.3.0"
                    // becomes 130 and "1.4.2" becomes 142. A value that is not numeric after
                    // stripping throws NumberFormatException, which the catch below logs.
                    int oldAppVersionInt = Integer.parseInt(oldAppVersion.replace(".", ""));

                    // The steps are separate ifs, not else-ifs, so they add up: an old version of
                    // 130 skips the first two and runs the 140, 142, 146 and 148 steps in that
                    // order.
                    if (oldAppVersionInt < 11) {
                        Log.d("DEBUG", "Previous app version " + oldAppVersionInt);

                        // Adds the alarm and price flags to checklists, with 0 as the default for
                        // existing rows.
                        String alterString = "ALTER TABLE " + SqlDbManager.CHECKLIST_TABLE + " ADD COLUMN ";
                        database.execSQL(alterString + SqlDbManager.COLUMN_CLIST_HAS_ALARM + " integer default 0");
                        database.execSQL(alterString + SqlDbManager.COLUMN_CLIST_HAS_PRICE + " integer default 0");
                    }

                    if (oldAppVersionInt < 130) {
                        Log.d("DEBUG", "Previous app version " + oldAppVersionInt);

                        String alterString = "ALTER TABLE " + SqlDbManager.CHECKLIST_TABLE + " ADD COLUMN ";
                        // Existing checklists get the DEFAULT_TO_SETTINGS sort value as their
                        // default.
                        database.execSQL(alterString + SqlDbManager.COLUMN_CHECKLIST_SORT + " integer default " + TorlavexConstants.SortItemsBy.DEFAULT_TO_SETTINGS);
                    }

                    if (oldAppVersionInt < 140) {
                        Log.d("DEBUG", "Previous app version " + oldAppVersionInt);

                        String alterString = "ALTER TABLE " + SqlDbManager.CHECKLIST_TABLE + " ADD COLUMN ";
                        // Both checklists and items gain a position column whose default for
                        // existing rows is 9999.
                        database.execSQL(alterString + SqlDbManager.COLUMN_CLIST_POS + " integer default 9999");
                        alterString = "ALTER TABLE " + SqlDbManager.ITEMS_TABLE + " ADD COLUMN ";
                        database.execSQL(alterString + SqlDbManager.COLUMN_ITEM_POS + " integer default 9999");
                    }

                    // Adding an id column alone leaves it empty, so the items table is rebuilt:
                    // rename it aside, create it again from CREATE_ITEMS_TABLE, copy the listed
                    // columns back and drop the copy. The item id is not in the copied list, so
                    // its values come from the new table's own definition.
                    if (oldAppVersionInt < 142) {
                        String columnsToBeCopied = SqlDbManager.COLUMN_ITEM_NAME + ", " + SqlDbManager.COLUMN_ITEM_QNTY + ", " +
                                                   SqlDbManager.COLUMN_ITEM_PRICE + ", " + SqlDbManager.COLUMN_ITEM_STATUS + ", " +
                                                   SqlDbManager.COLUMN_CLIST_ID + ", " + SqlDbManager.COLUMN_ITEM_POS;

                        // Adds the column first so the old table has it before the rename.
                        String alterString = "ALTER TABLE " + SqlDbManager.ITEMS_TABLE + " ADD COLUMN " + SqlDbManager.COLUMN_ITEM_ID + " integer";

                        database.execSQL(alterString);

                        alterString = "ALTER TABLE " + SqlDbManager.ITEMS_TABLE + " RENAME TO table_temp";

                        database.execSQL(alterString);

                        database.execSQL(SqlDbManager.CREATE_ITEMS_TABLE);

                        // The same column list is used on both sides, so values land in matching
                        // columns whatever order the new table declares them in.
                        database.execSQL("INSERT INTO " + SqlDbManager.ITEMS_TABLE + "(" + columnsToBeCopied + ") "
                                + "SELECT " + columnsToBeCopied + " FROM table_temp");

                        database.execSQL("DROP TABLE table_temp");
                    }

                    if (oldAppVersionInt < 146) {
                        Log.d("DEBUG", "Previous app version " + oldAppVersionInt);

                        // Adds repeat settings to reminders: repeat off, repeat type 1, the given
                        // weekday string, a daily frequency of 1, and start and end times with no
                        // default.
                        String alterString = "ALTER TABLE " + SqlDbManager.REMINDER_TABLE + " ADD COLUMN ";

                        database.execSQL(alterString + SqlDbManager.COLUMN_IS_REPEAT + " integer default 0");
                        database.execSQL(alterString + SqlDbManager.COLUMN_REPEAT_TYPE + " integer default 1");
                        database.execSQL(alterString + SqlDbManager.COLUMN_WEEKDAYS + " varchar(7) default '23456'");
                        database.execSQL(alterString + SqlDbManager.COLUMN_DAILY_FREQ + " integer default 1");
                        database.execSQL(alterString + SqlDbManager.COLUMN_REMINDER_START_TIME + " integer");
                        database.execSQL(alterString + SqlDbManager.COLUMN_REMINDER_END_TIME + " integer");
                    }

                    if (oldAppVersionInt < 148) {
                        Log.d("DEBUG", "Previous app version " + oldAppVersionInt);

                        String alterString = "ALTER TABLE " + SqlDbManager.CHECKLIST_TABLE + " ADD COLUMN ";

                        // Adds a category reference to checklists and then moves every existing
                        // checklist into the default category, so none is left with a null
                        // category id.
                        database.execSQL(alterString + SqlDbManager.COLUMN_CATEGORY_ID + " integer " + " references " + SqlDbManager.CATEGORY_TABLE + "(" + SqlDbManager.COLUMN_CATEGORY_ID + ")");
                        database.execSQL("UPDATE " + SqlDbManager.CHECKLIST_TABLE + " SET " + SqlDbManager.COLUMN_CATEGORY_ID + "=" + TorlavexConstants.CATEGORY_DEFAULT_ID);
                    }
                }

                // Logged whenever a stored row was found, whether or not any schema step ran.
                Log.d("DEBUG", "Updated to app version " + newAppVersion);
            }
            else {
                // Insert the first entry
                database.insert(SqlDbManager.APP_INFO_TABLE, null, values);
            }

            cursor.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            Log.d("DEBUG", "Exception raised in insertOrUpdateAppInfoTable " + e.getMessage());
        }
    }

    /*******************************************************************************
     *                      Checklists table operations                            *
     *******************************************************************************/
    // Create a ChecklistRecord
    public void insertChecklistRecord(ClistFields clistFields) {
        // Writes one checklist row from the given fields; the id is not set here, so the database
        // assigns it. Failures are printed and logged, not thrown.
        try {
            ContentValues values = new ContentValues();

            values.put(SqlDbManager.COLUMN_CLIST_TITLE, clistFields.getcListTitle());
            values.put(SqlDbManager.COLUMN_CLIST_CATEGORY, clistFields.getCategory());
            values.put(SqlDbManager.COLUMN_CLIST_FAVORITE, clistFields.isFavorite());
            values.put(SqlDbManager.COLUMN_CLIST_TIME, clistFields.getDate());
            values.put(SqlDbManager.COLUMN_CLIST_ALARM_TIME, clistFields.getAlarmTime());
            // Initially the update time of a checklist is the same as its creation time
            values.put(SqlDbManager.COLUMN_CLIST_UPDATE_TIME, clistFields.getDate());
            // The flags, sort value, category id and position are copied as they are.
            values.put(SqlDbManager.COLUMN_CLIST_HAS_ALARM, clistFields.getHasAlarm());
            values.put(SqlDbManager.COLUMN_CLIST_HAS_PRICE, clistFields.getHasPrice());
            values.put(SqlDbManager.COLUMN_CHECKLIST_SORT, clistFields.getSortBy());
            values.put(SqlDbManager.COLUMN_CATEGORY_ID, clistFields.getCategoryId());
            values.put(SqlDbManager.COLUMN_CLIST_POS, clistFields.getPos());

            database.insert(SqlDbManager.CHECKLIST_TABLE, null, values);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            Log.d("DBLoggger exception:", ex.getMessage());
        }
    }

    // Update a ChecklistRecord
    public int updateChecklistRecord(ClistFields clist) {
        // Overwrites every non-id column of the row whose id matches clist.getId() and returns the
        // number of rows changed (0 if no row has that id). Unlike insert, the update time comes
        // from the record itself.
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_CLIST_TITLE, clist.getcListTitle());
        values.put(SqlDbManager.COLUMN_CLIST_CATEGORY, clist.getCategory());
        values.put(SqlDbManager.COLUMN_CLIST_FAVORITE, clist.isFavorite());
        values.put(SqlDbManager.COLUMN_CLIST_TIME, clist.getDate());
        values.put(SqlDbManager.COLUMN_CLIST_ALARM_TIME, clist.getAlarmTime());
        values.put(SqlDbManager.COLUMN_CLIST_UPDATE_TIME, clist.getUpdateTime());
        values.put(SqlDbManager.COLUMN_CLIST_HAS_ALARM, clist.getHasAlarm());
        values.put(SqlDbManager.COLUMN_CLIST_HAS_PRICE, clist.getHasPrice());
        values.put(SqlDbManager.COLUMN_CHECKLIST_SORT, clist.getSortBy());
        values.put(SqlDbManager.COLUMN_CATEGORY_ID, clist.getCategoryId());
        values.put(SqlDbManager.COLUMN_CLIST_POS, clist.getPos());

        return database.update(SqlDbManager.CHECKLIST_TABLE, values,
                SqlDbManager.COLUMN_CLIST_ID + " = " + clist.getId(), null);
    }


    /**
     * Moves one checklist, found by title, to another category. If no checklist has that title,
     * fetchClistIdFromTitle gives -1 and the update targets id -1.
     */
    public int updateChecklistCategory(String title, int newCategoryId) {
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_CATEGORY_ID, newCategoryId);

        return database.update(SqlDbManager.CHECKLIST_TABLE, values,
                               SqlDbManager.COLUMN_CLIST_ID + " = " + fetchClistIdFromTitle(title), null);
    }

    /**
     * Moves every checklist in oldCategoryId to newCategoryId in one statement, returning how many
     * moved.
     */
    public int updateChecklistCategory(int oldCategoryId, int newCategoryId) {
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_CATEGORY_ID, newCategoryId);

        return database.update(SqlDbManager.CHECKLIST_TABLE, values,
                               SqlDbManager.COLUMN_CATEGORY_ID + " = " + oldCategoryId, null);
    }

    /**
     * Changes only the position column of the checklist with clist's id; the other fields in clist
     * are ignored.
     */
    public int updateClistPos(ClistFields clist, Integer pos) {
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_CLIST_POS, pos);

        return database.update(SqlDbManager.CHECKLIST_TABLE, values,
                               SqlDbManager.COLUMN_CLIST_ID + "=" + clist.getId(), null);
    }

    // Disable reminders in Checklists table
    public int disableAllChecklistReminders() {
        // Sets the alarm flag to 0 on every checklist, since no where clause is given; returns the
        // number of rows touched.
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_CLIST_HAS_ALARM, Integer.valueOf(0));

        return database.update(SqlDbManager.CHECKLIST_TABLE, values,
                null, null);
    }

    // Delete Checklist Record by title
    public boolean deleteChecklistRecord(String title) {
        // Removes every checklist with this exact title. The result is true whatever the delete
        // removed, including nothing.
        database.delete(SqlDbManager.CHECKLIST_TABLE, SqlDbManager.COLUMN_CLIST_TITLE
                + "=?", new String[] { title });

        return true;
    }

    // Delete Checklist Records by category
    public boolean deleteChecklistRecordByCategory(Integer categoryId) {
        // Removes all checklists in the category and returns true regardless of how many rows
        // went.
        database.delete(SqlDbManager.CHECKLIST_TABLE, SqlDbManager.COLUMN_CATEGORY_ID
                + "=" + categoryId.toString(), null);

        return true;
    }

    // Fetch number of overdue reminders to be notified (Checklist record)
    public long fetchNotifyCount() {
        // Counts checklists whose alarm flag is 1 and whose alarm time is before now, both in
        // epoch milliseconds.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.CHECKLIST_TABLE,
                SqlDbManager.COLUMN_CLIST_HAS_ALARM + "=1 AND " + SqlDbManager.COLUMN_CLIST_ALARM_TIME
                        + "<" + System.currentTimeMillis(), null);
    }

    // Fetch checklist title from clist id
    public String fetchClistTitleFromId(int id) {
        // Stays the empty string when no checklist has the id.
        String title = "";

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                new String[] { SqlDbManager.COLUMN_CLIST_TITLE }, SqlDbManager.COLUMN_CLIST_ID + "=" + id, null,
                null, null, null);

        cursor.moveToFirst();

        // Only the first matching row is read.
        if (!cursor.isAfterLast()) {
            title = cursor.getString(0);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return title;
    }

    // Fetch checklist id from clist title
    public int fetchClistIdFromTitle(String title) {
        // -1 is returned when no checklist has the title; if several share it, the first row the
        // query returns wins.
        int id = -1;

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                new String[]{SqlDbManager.COLUMN_CLIST_ID}, SqlDbManager.COLUMN_CLIST_TITLE + "=?", new String[]{title},
                null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            id = cursor.getInt(0);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return id;
    }

    // Fetch all checklist records of a category from Checklist table
    public void fetchAllClistsRecordsByCategory(List<ClistFields> clists, Integer categoryId) {
        if (clists == null) {
            clists = new ArrayList<ClistFields>();
        }

        // Appends to the caller's list rather than replacing it, so rows already in the list stay
        // ahead of the fetched ones; the id is bound as a string argument.
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                allChecklistTableColumns, SqlDbManager.COLUMN_CATEGORY_ID + "=?", new String[] { categoryId.toString() },
                null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ClistFields clistRecord = cursorToClistsRecord(cursor);
            clists.add(clistRecord);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }

    /**
     * Appends every checklist row, in the order the database returns it, to the caller's list.
     */
    public void fetchAllClistsRecords(List<ClistFields> clists) {
        if (clists == null) {
            clists = new ArrayList<ClistFields>();
        }

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                allChecklistTableColumns, null, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ClistFields clistRecord = cursorToClistsRecord(cursor);
            clists.add(clistRecord);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }

    // Fetch count of total clists from clist table
    public long fetchClistsCount() {
        // Counts every checklist row with no filter.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.CHECKLIST_TABLE, null, null);
    }

    // Fetch count of total clists by category from clist table
    public long fetchClistsCountByCategory(Integer categoryId) {
        // An id with no checklists gives 0.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.CHECKLIST_TABLE,
                                             SqlDbManager.COLUMN_CATEGORY_ID + "=" + categoryId.toString(), null);
    }

    // Fetch all checklist title from Checklist table
    public void fetchAllClistTitles(List<String> clistTitles) {
        if (clistTitles == null) {
            clistTitles = new ArrayList<String>();
        }

        // Titles of all checklists are appended in the database's own order.
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                new String[] { SqlDbManager.COLUMN_CLIST_TITLE }, null, null,
                null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            clistTitles.add(cursor.getString(0));
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }

    // Fetch titles of all checklists outside the given category
    public void fetchAllOtherClistTitles(List<String> clistTitles, Integer categoryId) {
        if (clistTitles == null) {
            clistTitles = new ArrayList<String>();
        }

        // Uses != on the category id; in SQL a row whose category id is null makes that test null,
        // not true, so such rows are left out.
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                new String[]{SqlDbManager.COLUMN_CLIST_TITLE}, SqlDbManager.COLUMN_CATEGORY_ID + "!=" + categoryId, null,
                null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            clistTitles.add(cursor.getString(0));
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }


    // Fetch all clist records sorted by name
    public List<ClistFields> fetchAllClistsRecordsSortedByName() {
        // Builds and returns a new list, ordered by title ascending with SQLite's default text
        // comparison.
        List<ClistFields> clists = new ArrayList<ClistFields>();

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE, allChecklistTableColumns
                , null, null, null, null, SqlDbManager.COLUMN_CLIST_TITLE + " ASC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ClistFields clistRecord = cursorToClistsRecord(cursor);
            clists.add(clistRecord);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return clists;
    }

    // Fetch the checklists from checklist table using their title
    public ClistFields fetchClistRecordByTitle(String title) {
        ClistFields clist = null;

        // The loop reads every match and keeps the last, so with duplicate titles the last row the
        // cursor returns is the result; no match gives null.
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE, allChecklistTableColumns,
                SqlDbManager.COLUMN_CLIST_TITLE + "=?", new String[]{title}, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            clist = cursorToClistsRecord(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return clist;
    }

    // Fetch the checklists sort value from checklist table using their id
    public int fetchClistSortById(int id) {
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                      new String[] { SqlDbManager.COLUMN_CHECKLIST_SORT }, SqlDbManager.COLUMN_CLIST_ID
                + "=" + id, null, null, null, null);

        // -1 means no checklist has the id.
        int sortBy = -1;
        if (cursor.moveToFirst()) {
            sortBy = cursor.getInt(0);
        }

        cursor.close();

        return sortBy;
    }

    // Fetch the checklists from checklist table using their id
    public ClistFields fetchClistRecordById(int id) {
        ClistFields clist = null;
        // Returns null when the id is missing; ids are meant to be unique, so the loop keeps one
        // row.
        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE, allChecklistTableColumns
                , SqlDbManager.COLUMN_CLIST_ID + "=" + id, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            clist = cursorToClistsRecord(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return clist;
    }

    // Fetch the checklists alarm status from checklist table using title
    public boolean fetchClistAlarmStatusByTitle(String title) {
        // Only the first matching row counts; any non-zero flag reads as true, and a missing title
        // gives false.
        boolean hasAlarm = false;

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE,
                new String[] { SqlDbManager.COLUMN_CLIST_HAS_ALARM }, SqlDbManager.COLUMN_CLIST_TITLE
                + "=?", new String[] {title}, null, null, null);

        if (cursor.moveToFirst()) {
            hasAlarm = cursor.getInt(0) != 0;
        }

        cursor.close();

        return hasAlarm;
    }

    /**
     * Reads columns by index in the order of allChecklistTableColumns. The favorite flag is true
     * only when the stored value is exactly 1; other values, including 2, read as false.
     */
    private ClistFields cursorToClistsRecord(Cursor cursor) {
        ClistFields clist = new ClistFields();
        clist.setId(cursor.getInt(0));
        clist.setcListTitle(cursor.getString(1));
        clist.setCategory(cursor.getString(2));
        clist.setDate(cursor.getLong(3));
        clist.setFavorite(cursor.getInt(4) == 1 ? true : false);
        clist.setAlarmTime(cursor.getLong(5));
        clist.setUpdateTime(cursor.getLong(6));
        clist.setHasAlarm(cursor.getInt(7));
        clist.setHasPrice(cursor.getInt(8));
        clist.setSortBy(cursor.getInt(9));
        clist.setPos(cursor.getInt(10));
        clist.setCategoryId(cursor.getInt(11));

        return clist;
    }

    /*******************************************************************************
     *                      Reminders table operations                            *
     *******************************************************************************/
    // Insert a ReminderRecord
    public void insertReminderRecord(ReminderFields reminderFields) {
        // Booleans are stored as 1 or 0; the reminder id is left to the database and the checklist
        // id ties the reminder to its checklist.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_REMINDER_TIME, reminderFields.getDateTime());
        values.put(SqlDbManager.COLUMN_IS_ALARM, reminderFields.isAlarm() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_IS_NOTIFICATION, reminderFields.isNotification() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_REMINDER_TONE, reminderFields.getReminderTone());
        values.put(SqlDbManager.COLUMN_REMINDER_NOTE, reminderFields.getNote());
        values.put(SqlDbManager.COLUMN_IS_REPEAT, reminderFields.isRepeat() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_REPEAT_TYPE, reminderFields.getRepeatType());
        values.put(SqlDbManager.COLUMN_WEEKDAYS, reminderFields.getWeekdays());
        values.put(SqlDbManager.COLUMN_DAILY_FREQ, reminderFields.getDailyFreq());
        values.put(SqlDbManager.COLUMN_REMINDER_START_TIME, reminderFields.getDateTimeStart());
        values.put(SqlDbManager.COLUMN_REMINDER_END_TIME, reminderFields.getDateTimeEnd());
        values.put(SqlDbManager.COLUMN_CLIST_ID, reminderFields.getClistId());

        database.insert(SqlDbManager.REMINDER_TABLE, null, values);
    }

    // Update a ReminderRecord
    public int updateReminderRecord(ReminderFields reminderFields) {
        // Writes the same columns as insert except the checklist id, so an update never moves a
        // reminder to another checklist; the row is chosen by reminder id and the count of changed
        // rows is returned.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_REMINDER_TIME, reminderFields.getDateTime());
        values.put(SqlDbManager.COLUMN_IS_ALARM, reminderFields.isAlarm() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_IS_NOTIFICATION, reminderFields.isNotification() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_REMINDER_TONE, reminderFields.getReminderTone());
        values.put(SqlDbManager.COLUMN_REMINDER_NOTE, reminderFields.getNote());
        values.put(SqlDbManager.COLUMN_IS_REPEAT, reminderFields.isRepeat() ? 1 : 0);
        values.put(SqlDbManager.COLUMN_REPEAT_TYPE, reminderFields.getRepeatType());
        values.put(SqlDbManager.COLUMN_WEEKDAYS, reminderFields.getWeekdays());
        values.put(SqlDbManager.COLUMN_DAILY_FREQ, reminderFields.getDailyFreq());
        values.put(SqlDbManager.COLUMN_REMINDER_START_TIME, reminderFields.getDateTimeStart());
        values.put(SqlDbManager.COLUMN_REMINDER_END_TIME, reminderFields.getDateTimeEnd());

        return database.update(SqlDbManager.REMINDER_TABLE, values,
                 SqlDbManager.COLUMN_REMINDER_ID + "=" + reminderFields.getReminderId(), null);
    }

    // Delete ReminderRecord
    public boolean deleteReminderRecord(long id) {
        // True only when exactly one row was removed, so a missing id gives false.
        int ret = database.delete(SqlDbManager.REMINDER_TABLE, SqlDbManager.COLUMN_REMINDER_ID + "=" + id, null);

        return ret == 1 ? true: false;
    }

    // Delete all ReminderRecord's
    public int deleteAllReminderRecords() {
        // Clears the reminder table and returns how many rows were removed.
        return database.delete(SqlDbManager.REMINDER_TABLE, null, null);
    }

    // Fetch ReminderRecord using checklist id
    public ReminderFields fetchReminderRecord(Integer clistId) {
        // Returns the first reminder for the checklist, or null; any further reminders for the
        // same checklist are ignored here.
        ReminderFields reminderFields = null;

        Cursor cursor = database.query(SqlDbManager.REMINDER_TABLE, allReminderTableColumns,
                SqlDbManager.COLUMN_CLIST_ID + "=" + clistId, null, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            reminderFields = cursorToReminderRecord(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return reminderFields;
    }

    // Fetch ReminderRecord using its reminder id
    public ReminderFields fetchReminderRecordFromId(long reminderId) {
        // Looks up by the reminder's own id and returns null when none matches.
        ReminderFields reminderFields = null;

        Cursor cursor = database.query(SqlDbManager.REMINDER_TABLE, allReminderTableColumns,
                SqlDbManager.COLUMN_REMINDER_ID + "=" + reminderId, null, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            reminderFields = cursorToReminderRecord(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return reminderFields;
    }

    // Fetch all active ReminderRecords
    public List<ReminderFields> fetchActiveReminderRecords() {
        // Works in two steps: first collect the ids of checklists whose alarm flag is 1, then
        // fetch every reminder of each such checklist, so reminders of checklists with the flag
        // off are never returned.
        List<Integer> clistIds = new ArrayList<Integer>();

        Cursor cursor = database.query(SqlDbManager.CHECKLIST_TABLE, new String[] { SqlDbManager.COLUMN_CLIST_ID },
                SqlDbManager.COLUMN_CLIST_HAS_ALARM + "=?",
                new String[] { "1" }, null, null, null);

        // Fetch all clist ids which have active alarms
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            clistIds.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();

        // Results follow the checklist query's order, and within one checklist the reminder
        // query's order; a checklist with no reminders adds nothing.
        List<ReminderFields> reminders = new ArrayList<ReminderFields>();

        for (Integer id : clistIds) {
            // Fetch all ReminderRecords from Checklist
            cursor = database.query(SqlDbManager.REMINDER_TABLE, allReminderTableColumns,
                    SqlDbManager.COLUMN_CLIST_ID + "=?",
                    new String[] { id.toString() }, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                reminders.add(cursorToReminderRecord(cursor));
                cursor.moveToNext();
            }

            // Make sure to close the cursor
            cursor.close();
        }

        return reminders;
    }

    /**
     * Column indexes follow allReminderTableColumns; each flag is true only for a stored 1, and
     * index 6 is the checklist id, not the repeat flag.
     */
    private ReminderFields cursorToReminderRecord(Cursor cursor) {
        ReminderFields reminderFields = new ReminderFields();
        reminderFields.setReminderId(cursor.getLong(0));
        reminderFields.setDateTime(cursor.getLong(1));
        reminderFields.setAlarm(cursor.getInt(2) == 1 ? true : false);
        reminderFields.setNotification(cursor.getInt(3) == 1 ? true : false);
        reminderFields.setReminderTone(cursor.getInt(4));
        reminderFields.setNote(cursor.getString(5));
        reminderFields.setClistId(cursor.getInt(6));
        reminderFields.setRepeat(cursor.getInt(7) == 1 ? true : false);
        reminderFields.setRepeatType(cursor.getInt(8));
        reminderFields.setWeekdays(cursor.getString(9));
        reminderFields.setDailyFreq(cursor.getInt(10));
        reminderFields.setDateTimeStart(cursor.getLong(11));
        reminderFields.setDateTimeEnd(cursor.getLong(12));

        return reminderFields;
    }

    /*******************************************************************************
     *                      Items table operations                                 *
     *******************************************************************************/
    // Insert an ItemRecord
    public void insertItemRecord(ChecklistItem item) {
        // In ChecklistItem, getId() holds the owning checklist's id, which is why it fills the
        // checklist id column; the item's own id is left to the database.
        ContentValues values = new ContentValues();

        values.put(SqlDbManager.COLUMN_ITEM_NAME, item.getItemName());
        values.put(SqlDbManager.COLUMN_CLIST_ID, item.getId());
        values.put(SqlDbManager.COLUMN_ITEM_PRICE, item.getItemPrice());
        values.put(SqlDbManager.COLUMN_ITEM_QNTY, item.getItemQnty());
        values.put(SqlDbManager.COLUMN_ITEM_STATUS, item.getStatus());
        values.put(SqlDbManager.COLUMN_ITEM_POS, item.getPos());

        database.insert(SqlDbManager.ITEMS_TABLE, null, values);
    }

    // Reset prices in the items table of an entire checklist
    public int resetItemsPrice(Integer id) {
        // Sets the price of every item in the checklist to 0 and returns how many rows changed.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_ITEM_PRICE, 0);

        int count = database.update(SqlDbManager.ITEMS_TABLE, values,
                SqlDbManager.COLUMN_CLIST_ID + "=" + id, new String[]{});

        return count;
    }

    // Update an ItemRecord of a specific checklist
    public int updateItemRecord(ChecklistItem item, String itemName) {
        // itemName is the name the row has now, and item carries the new values, so a rename
        // works: passing item named "Oat milk" with itemName "Milk" rewrites the row called "Milk"
        // in checklist item.getId(). Status is stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_ITEM_NAME, item.getItemName());
        values.put(SqlDbManager.COLUMN_ITEM_QNTY, item.getItemQnty());
        values.put(SqlDbManager.COLUMN_ITEM_PRICE, item.getItemPrice());
        values.put(SqlDbManager.COLUMN_ITEM_POS, item.getPos());
        values.put(SqlDbManager.COLUMN_ITEM_STATUS, item.getStatus() ? 1 : 0);

        return database.update(SqlDbManager.ITEMS_TABLE, values, SqlDbManager.COLUMN_ITEM_NAME
                + "=? AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + item.getId(), new String[]{itemName});
    }

    // Update pos of an item record
    public int updateItemPos(ChecklistItem item, Integer pos) {
        // Finds the row by the item's current name and checklist id, so it must run before any
        // rename is saved.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_ITEM_POS, pos);

        return database.update(SqlDbManager.ITEMS_TABLE, values,
                               SqlDbManager.COLUMN_ITEM_NAME + "=? AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + item.getId(),
                               new String[]{item.getItemName()});
    }

    // Fetch total price of a checklist from item table using its checklist id
    public Float fetchItemsTotalPrice(Integer id) {
        // SQLite's TOTAL() returns 0.0 instead of null when no rows match, so an empty checklist
        // sums to 0.0; prices are read back as a float.
        String query = "SELECT TOTAL(" + SqlDbManager.COLUMN_ITEM_PRICE + ")"
                + " FROM " + SqlDbManager.ITEMS_TABLE + " WHERE " + SqlDbManager.COLUMN_CLIST_ID + "=" + id + ";";
        Cursor cur = database.rawQuery(query, null);

        Float sum = 0.0f;
        if (cur.moveToFirst()) {
            sum = cur.getFloat(0);
        }

        cur.close();

        return sum;
    }

    // Fetch count of un-checked items of a checklist from item table using its id
    public long fetchUncheckedItemsCount(Integer clistId) {
        // Unchecked means a stored status of 0 within the given checklist.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.ITEMS_TABLE, SqlDbManager.COLUMN_ITEM_STATUS + "=0 and " + SqlDbManager.COLUMN_CLIST_ID + "=" + clistId, null);
    }

    // Fetch count of items of a checklist from item table using its id
    public long fetchItemsCount(Integer clistId) {
        // Counts every item of the checklist, checked or not.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.ITEMS_TABLE, SqlDbManager.COLUMN_CLIST_ID + "=" + clistId, null);
    }

    // Fetch total price of checked item from items table using clist id
    public Float fetchCheckedItemsTotalPrice(Integer id) {
        // Same sum as fetchItemsTotalPrice but only over items with status 1; with none checked
        // the result is 0.0.
        String query = "SELECT TOTAL(" + SqlDbManager.COLUMN_ITEM_PRICE + ")"
                + " FROM " + SqlDbManager.ITEMS_TABLE + " WHERE " + SqlDbManager.COLUMN_ITEM_STATUS
                + "=1 AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + id + ";";
        Cursor cur = database.rawQuery(query, null);

        Float sum = 0.0f;
        if (cur.moveToFirst()) {
            sum = cur.getFloat(0);
        }

        cur.close();

        return sum;
    }

    // Fetch the checklist item id using item name and checklist id
    public int fetchItemId(ChecklistItem item) {
        // -1 when no item with that name exists in the checklist; with duplicate names the first
        // row wins.
        int itemId = -1;
        Cursor cursor = database.query(SqlDbManager.ITEMS_TABLE,
                new String[] { SqlDbManager.COLUMN_ITEM_ID }, SqlDbManager.COLUMN_ITEM_NAME
                        + "=? AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + item.getId(),
                        new String[]{item.getItemName()}, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            itemId = cursor.getInt(0);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return itemId;
    }

    // Set the status of all items of a checklist
    public int updateSelectStatusForAllItemRecord(Integer id, Boolean status) {
        // Sets every item of the checklist to checked (1) or unchecked (0) in one statement and
        // returns the row count.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_ITEM_STATUS, status ? 1 : 0);

        return database.update(SqlDbManager.ITEMS_TABLE, values, SqlDbManager.COLUMN_CLIST_ID
                        + "=" + id, null);
    }

    // Delete marked items from a checklist
    public boolean deleteAllCheckedItemsRecord(Integer id) {
        // Removes only items with status 1 in the checklist; returns true regardless of how many
        // rows went.
        database.delete(SqlDbManager.ITEMS_TABLE, SqlDbManager.COLUMN_ITEM_STATUS + "=1 AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + id, null);

        return true;
    }

    // Delete an item record using item name and checklist id
    public boolean deleteItemRecord(String name, Integer id) {
        // True only when exactly one row was removed: a missing name gives false, and if two items
        // in the checklist share the name both are deleted and the result is still false.
        int ret = database.delete(SqlDbManager.ITEMS_TABLE, SqlDbManager.COLUMN_ITEM_NAME
                + "=? AND " + SqlDbManager.COLUMN_CLIST_ID + "=" + id, new String[]{name});

        return ret == 1 ? true: false;
    }

    // Fetch a particular item from items table using checklist id and item name
    public ChecklistItem fetchItemRecord(Integer id, String name) {
        // Returns the first item matching both the checklist id and the name, or null.
        ChecklistItem item = null;

        Cursor cursor = database.query(SqlDbManager.ITEMS_TABLE, allItemsTableColumns
                , SqlDbManager.COLUMN_CLIST_ID + "=" + id + " AND "
                + SqlDbManager.COLUMN_ITEM_NAME + "=?", new String[]{name}, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            item = cursorToItemRecord(cursor);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();

        return item;
    }

    // Fetch all ItemRecords of a checklist using its checklist id and store into
    // the given list
    public void fetchAllItemsRecords(Integer id, List<ChecklistItem> items) {
        if (items == null) {
            items = new ArrayList<ChecklistItem>();
        }

        // Appends all items of the checklist in the database's order; no position ordering is
        // applied here.
        Cursor cursor = database.query(SqlDbManager.ITEMS_TABLE, allItemsTableColumns
                , SqlDbManager.COLUMN_CLIST_ID + "=" + id, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ChecklistItem item = cursorToItemRecord(cursor);
            items.add(item);
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }

    // Fetch all items name from an item table using checklist id
    public void fetchAllItemsName(Integer id, List<String> itemsName) {
        if (itemsName == null) {
            itemsName = new ArrayList<String>();
        }

        // Only names are read and appended to the caller's list.
        Cursor cursor = database.query(SqlDbManager.ITEMS_TABLE, new String[] { SqlDbManager.COLUMN_ITEM_NAME },
                SqlDbManager.COLUMN_CLIST_ID + "=" + id, null, null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            itemsName.add(cursor.getString(0));
            cursor.moveToNext();
        }

        // Make sure to close the cursor
        cursor.close();
    }

    /**
     * Indexes follow allItemsTableColumns: index 0 becomes the item id, and index 5, the checklist
     * id, goes into setId. Status is true only for a stored 1.
     */
    private ChecklistItem cursorToItemRecord(Cursor cursor) {
        ChecklistItem item = new ChecklistItem();
        item.setItemId(cursor.getInt(0));
        item.setItemName(cursor.getString(1));
        item.setItemQnty(cursor.getInt(2));
        item.setItemPrice(cursor.getFloat(3));
        item.setStatus(cursor.getInt(4) == 1);
        item.setId(cursor.getInt(5));
        item.setPos(cursor.getInt(6));

        return item;
    }

    /*******************************************************************************
     *                      Category table operations                              *
     *******************************************************************************/
    // Fetch all categories from Category table
    public List<CategoryFields> fetchCategories() {
        // Returns categories with an id above 1, sorted by name, then adds a default-category
        // entry at position 10000 so it comes last.
        List<CategoryFields> record = new ArrayList<CategoryFields>();

        // Skip fetching All category id
        Cursor cursor = database.query(SqlDbManager.CATEGORY_TABLE, allCategoryTableColumns,
                                       SqlDbManager.COLUMN_CATEGORY_ID + ">1",
                                       null, null, null, SqlDbManager.COLUMN_CATEGORY_NAME);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            CategoryFields categoryFields = new CategoryFields();
            categoryFields.setId(cursor.getInt(0));
            categoryFields.setName(cursor.getString(1));
            categoryFields.setPos(cursor.getInt(2));
            record.add(categoryFields);
            cursor.moveToNext();
        }

        // Use the default category as the last entry
        if (record.size() > 0) {
            record.add(new CategoryFields(TorlavexConstants.CATEGORY_DEFAULT_ID, TorlavexConstants.CATEGORY_DEFAULT, 10000));
        }

        // Make sure to close the cursor
        cursor.close();

        return record;
    }

    // Fetch all categories name from Category table
    public List<String> fetchCategoriesName() {
        // Same filter, order and trailing default entry as fetchCategories, but names only.
        List<String> record = new ArrayList<String>();

        // Skip fetching All category id
        Cursor cursor = database.query(SqlDbManager.CATEGORY_TABLE,
                new String[] { SqlDbManager.COLUMN_CATEGORY_NAME },
                SqlDbManager.COLUMN_CATEGORY_ID + ">1", null, null, null,
                SqlDbManager.COLUMN_CATEGORY_NAME);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            record.add(cursor.getString(0));
            cursor.moveToNext();
        }

        // Use the default category as the last entry
        if (record.size() > 0) {
            record.add(TorlavexConstants.CATEGORY_DEFAULT);
        }

        // Make sure to close the cursor
        cursor.close();

        return record;
    }

    // Fetch category from Category_table using id
    public String fetchCategoryById(Integer id) {
        // null means no category has that id; open() relies on this to decide whether to seed a
        // reserved category.
        String record = null;

        Cursor cursor = database.query(SqlDbManager.CATEGORY_TABLE,
                new String[] { SqlDbManager.COLUMN_CATEGORY_NAME },
                SqlDbManager.COLUMN_CATEGORY_ID + "=" + id, null,
                null, null, SqlDbManager.COLUMN_CATEGORY_NAME);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            record = cursor.getString(0);
        }

        // Make sure to close the cursor
        cursor.close();

        return record;
    }

    // Fetch category id from Category_table using name
    public int fetchCategoryId(String category) {
        Cursor cursor = database.query(SqlDbManager.CATEGORY_TABLE,
                new String[] { SqlDbManager.COLUMN_CATEGORY_ID },
                SqlDbManager.COLUMN_CATEGORY_NAME + "=?",
                new String[] { category }, null, null, null);

        // 0 is returned when no category has the name.
        int categoryId = 0;

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            categoryId = cursor.getInt(0);
        }

        // Make sure to close the cursor
        cursor.close();

        return categoryId;
    }

    // Fetch category from Category_table using name
    public String fetchCategoryByName(String name) {
        // Returns the name itself when a category with that exact name exists, otherwise null, so
        // callers can use it as an existence check.
        String record = null;

        Cursor cursor = database.query(SqlDbManager.CATEGORY_TABLE,
                new String[] { SqlDbManager.COLUMN_CATEGORY_NAME },
                SqlDbManager.COLUMN_CATEGORY_NAME + "=?",
                new String[] { name }, null, null,
                SqlDbManager.COLUMN_CATEGORY_NAME);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            record = cursor.getString(0);
        }

        // Make sure to close the cursor
        cursor.close();

        return record;
    }

    // Fetch categorized checklist count from checklist table
    public long fetchCategorizedChecklistCount() {
        // Counts checklists outside the default category; rows with a null category id fail the !=
        // test and are not counted.
        return DatabaseUtils.queryNumEntries(database, SqlDbManager.CHECKLIST_TABLE,
                                             SqlDbManager.COLUMN_CATEGORY_ID + "!=" + TorlavexConstants.CATEGORY_DEFAULT_ID, null);
    }

    // Insert category record
    public void insertCategoryRecord(CategoryFields category) {
        // When open() passes the reserved constants, the row gets a fixed id from
        // TorlavexConstants; the default category's position is DEFAULT_SORT_POS + 1. Any other
        // name is inserted with its own position and a database-assigned id.
        ContentValues values = new ContentValues();

        if (category.getName() == TorlavexConstants.CATEGORY_ALL) {
            values.put(SqlDbManager.COLUMN_CATEGORY_ID, TorlavexConstants.CATEGORY_ALL_ID);
            values.put(SqlDbManager.COLUMN_CATEGORY_NAME, TorlavexConstants.CATEGORY_ALL);
            values.put(SqlDbManager.COLUMN_CATEGORY_POS, TorlavexConstants.CATEGORY_ALL_ID);
        }
        else if (category.getName() == TorlavexConstants.CATEGORY_DEFAULT) {
            values.put(SqlDbManager.COLUMN_CATEGORY_ID, TorlavexConstants.CATEGORY_DEFAULT_ID);
            values.put(SqlDbManager.COLUMN_CATEGORY_NAME, TorlavexConstants.CATEGORY_DEFAULT);
            values.put(SqlDbManager.COLUMN_CATEGORY_POS, TorlavexConstants.DEFAULT_SORT_POS + 1);
        }
        else {
            values.put(SqlDbManager.COLUMN_CATEGORY_NAME, category.getName());
            values.put(SqlDbManager.COLUMN_CATEGORY_POS, category.getPos());
        }

        database.insert(SqlDbManager.CATEGORY_TABLE, null, values);
    }

    // Update category position in the category table
    public int updateCategoryPos(CategoryFields categoryFields, Integer pos) {
        // Changes only the position of the category with the given id and returns the number of
        // rows updated.
        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_CATEGORY_POS, pos);

        return database.update(SqlDbManager.CATEGORY_TABLE, values,
                               SqlDbManager.COLUMN_CATEGORY_ID + "=" + categoryFields.getId(), null);
    }

    // Update category record
    public void updateCategoryRecord(String oldCategory, String newCategory) {
        // Returns without change when handed the reserved constants. Otherwise it renames every
        // category row with the old name; checklists refer to categories by id, so their links are
        // kept.
        if (oldCategory == TorlavexConstants.CATEGORY_ALL || oldCategory == TorlavexConstants.CATEGORY_DEFAULT) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(SqlDbManager.COLUMN_CATEGORY_NAME, newCategory);

        database.update(SqlDbManager.CATEGORY_TABLE, values,
                SqlDbManager.COLUMN_CATEGORY_NAME + "=?", new String[]{oldCategory});
    }

    // Delete category row using name
    public void deleteCategoryRecordByName(String category) {
        // Returns without change when handed the reserved constants. Only the category row is
        // removed; checklists that still hold its id are changed elsewhere, for example by
        // updateChecklistCategory(int, int) or deleteChecklistRecordByCategory.
        if (category == TorlavexConstants.CATEGORY_ALL || category == TorlavexConstants.CATEGORY_DEFAULT) {
            return;
        }

        database.delete(SqlDbManager.CATEGORY_TABLE,
                SqlDbManager.COLUMN_CATEGORY_NAME + "=?", new String[]{category});
    }
}
