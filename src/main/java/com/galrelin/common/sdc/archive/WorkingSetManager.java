/*
 * Keeps a single SQLite table of working-set records and reads and writes them as WorkingSetRecord
 * objects. Callers take the shared instance and call open with a Context first. After that,
 * purgeStale, save and each find method go through checkOpen, which throws IllegalStateException
 * while no database is held. A successful open also purges expired rows. The find methods query
 * newest time first and turn cursor rows into records through readRecord and a CursorReader.
 * Writes go the other way through a ContentValuesWriter, with save choosing update or insert by
 * the record's row id.
 */
package com.galrelin.common.sdc.archive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galrelin.common.serialize.db.ContentValuesWriter;
import com.galrelin.common.serialize.db.CursorReader;
import com.galrelin.common.util.CalendarDate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WorkingSetManager
{

    /**
     * Shared instance, created lazily by getInstance; the private constructor keeps other code
     * from making more.
     */
    private static WorkingSetManager instance;


    /**
     * Returns the same object on every call after the first, so the database opened through it is
     * shared by all callers.
     */
    public static WorkingSetManager getInstance()
    {
        if (instance == null) {
            instance = new WorkingSetManager();
        }
        return instance;
    }


    /**
     * Column names for the sixteen n2 tissue values; %02d pads the index to two digits, so 1 gives
     * n2_tissues_01 and 16 gives n2_tissues_16, the same names WorkingSetRecord builds in its
     * loops.
     */
    protected static final String n2Tissue01 = String.format("n2_tissues_%02d", 1);
    protected static final String n2Tissue02 = String.format("n2_tissues_%02d", 2);
    protected static final String n2Tissue03 = String.format("n2_tissues_%02d", 3);
    protected static final String n2Tissue04 = String.format("n2_tissues_%02d", 4);
    protected static final String n2Tissue05 = String.format("n2_tissues_%02d", 5);
    protected static final String n2Tissue06 = String.format("n2_tissues_%02d", 6);
    protected static final String n2Tissue07 = String.format("n2_tissues_%02d", 7);
    protected static final String n2Tissue08 = String.format("n2_tissues_%02d", 8);
    protected static final String n2Tissue09 = String.format("n2_tissues_%02d", 9);
    protected static final String n2Tissue10 = String.format("n2_tissues_%02d", 10);
    protected static final String n2Tissue11 = String.format("n2_tissues_%02d", 11);
    protected static final String n2Tissue12 = String.format("n2_tissues_%02d", 12);
    protected static final String n2Tissue13 = String.format("n2_tissues_%02d", 13);
    protected static final String n2Tissue14 = String.format("n2_tissues_%02d", 14);
    protected static final String n2Tissue15 = String.format("n2_tissues_%02d", 15);
    protected static final String n2Tissue16 = String.format("n2_tissues_%02d", 16);

    /**
     * Matching sixteen he tissue column names, built the same way.
     */
    protected static final String heTissue01 = String.format("he_tissues_%02d", 1);
    protected static final String heTissue02 = String.format("he_tissues_%02d", 2);
    protected static final String heTissue03 = String.format("he_tissues_%02d", 3);
    protected static final String heTissue04 = String.format("he_tissues_%02d", 4);
    protected static final String heTissue05 = String.format("he_tissues_%02d", 5);
    protected static final String heTissue06 = String.format("he_tissues_%02d", 6);
    protected static final String heTissue07 = String.format("he_tissues_%02d", 7);
    protected static final String heTissue08 = String.format("he_tissues_%02d", 8);
    protected static final String heTissue09 = String.format("he_tissues_%02d", 9);
    protected static final String heTissue10 = String.format("he_tissues_%02d", 10);
    protected static final String heTissue11 = String.format("he_tissues_%02d", 11);
    protected static final String heTissue12 = String.format("he_tissues_%02d", 12);
    protected static final String heTissue13 = String.format("he_tissues_%02d", 13);
    protected static final String heTissue14 = String.format("he_tissues_%02d", 14);
    protected static final String heTissue15 = String.format("he_tissues_%02d", 15);
    protected static final String heTissue16 = String.format("he_tissues_%02d", 16);

    protected static final String[] idProjection = {
            "_id"
    };

    protected static final String[] summaryProjection = {
            "_id",
            "dev_log_id",
            "dev_serial",
            "dev_time"
    };

    protected static final String[] timeProjection = {
            "_id",
            "time",
            "dev_time"
    };

    /**
     * Names all 39 columns that onCreate creates, so every name WorkingSetRecord.readFrom asks for
     * is present in the cursors the find methods read.
     */
    protected static final String[] fullProjection = {
            "_id",
            "time",
            "dev_log_id",
            "dev_serial",
            "dev_time",
            n2Tissue01,
            n2Tissue02,
            n2Tissue03,
            n2Tissue04,
            n2Tissue05,
            n2Tissue06,
            n2Tissue07,
            n2Tissue08,
            n2Tissue09,
            n2Tissue10,
            n2Tissue11,
            n2Tissue12,
            n2Tissue13,
            n2Tissue14,
            n2Tissue15,
            n2Tissue16,
            heTissue01,
            heTissue02,
            heTissue03,
            heTissue04,
            heTissue05,
            heTissue06,
            heTissue07,
            heTissue08,
            heTissue09,
            heTissue10,
            heTissue11,
            heTissue12,
            heTissue13,
            heTissue14,
            heTissue15,
            heTissue16,
            "otu",
            "cns"
    };


    private WorkingSetManager()
    {

    }


    /**
     * Both stay null until open succeeds and are set back to null when getWritableDatabase fails;
     * checkOpen tests database.
     */
    protected DatabaseHelper dbHelper;
    protected SQLiteDatabase database;


    private class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context)
        {
            // Database file WORKING_SET at schema version 1; SQLiteOpenHelper runs onCreate only
            // when the database does not exist yet.
            super(context, "WORKING_SET", null, 1);
        }


        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Times are INTEGER minutes past the epoch, as WorkingSetRecord writes them, and each
            // tissue, otu and cns value is a REAL column; _id as INTEGER PRIMARY KEY is the row id
            // that save updates by.
            String query = "CREATE TABLE WorkingSet(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "time INTEGER, " +
                    "dev_log_id INTEGER, " +
                    "dev_time INTEGER, " +
                    "dev_serial TEXT, " +
                    n2Tissue01 + " REAL, " +
                    n2Tissue02 + " REAL, " +
                    n2Tissue03 + " REAL, " +
                    n2Tissue04 + " REAL, " +
                    n2Tissue05 + " REAL, " +
                    n2Tissue06 + " REAL, " +
                    n2Tissue07 + " REAL, " +
                    n2Tissue08 + " REAL, " +
                    n2Tissue09 + " REAL, " +
                    n2Tissue10 + " REAL, " +
                    n2Tissue11 + " REAL, " +
                    n2Tissue12 + " REAL, " +
                    n2Tissue13 + " REAL, " +
                    n2Tissue14 + " REAL, " +
                    n2Tissue15 + " REAL, " +
                    n2Tissue16 + " REAL, " +
                    heTissue01 + " REAL, " +
                    heTissue02 + " REAL, " +
                    heTissue03 + " REAL, " +
                    heTissue04 + " REAL, " +
                    heTissue05 + " REAL, " +
                    heTissue06 + " REAL, " +
                    heTissue07 + " REAL, " +
                    heTissue08 + " REAL, " +
                    heTissue09 + " REAL, " +
                    heTissue10 + " REAL, " +
                    heTissue11 + " REAL, " +
                    heTissue12 + " REAL, " +
                    heTissue13 + " REAL, " +
                    heTissue14 + " REAL, " +
                    heTissue15 + " REAL, " +
                    heTissue16 + " REAL, " +
                    "otu REAL, " +
                    "cns REAL" +
            ");";
            db.execSQL(query);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

    }


    /**
     * Advances the cursor by one row and reads it into a new record, returning null once no rows
     * are left; callers use this either to read one row or to loop until null.
     */
    protected WorkingSetRecord readRecord(Cursor cursor)
    {
        WorkingSetRecord ret = null;

        if (cursor.moveToNext()) {
            CursorReader r = new CursorReader(cursor);
            ret = new WorkingSetRecord();
            ret.readFrom(r);
        }

        return ret;
    }


    /**
     * Run first by purgeStale, save and each find method, so a call made before a successful open
     * fails here instead of on a null database.
     */
    protected void checkOpen()
    {
        if (database == null) {
            throw new IllegalStateException("Device database has not been loaded");
        }
    }


    /**
     * Closes the helper and database from an earlier open before replacing them, so a second open
     * does not leave the first connection open. Returns false when the database cannot be opened,
     * leaving the manager unopened.
     */
    public boolean open(Context context)
    {
        if (dbHelper != null) {
            database.close();
            dbHelper.close();
        }
        dbHelper = new DatabaseHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteCantOpenDatabaseException e)  {
            database = null;
            dbHelper.close();
            dbHelper = null;
            Log.w("WorkingSetManager", e);
        }

        if (database != null) {
            // Expired rows are dropped on every successful open, before any reads.
            purgeStale();
            return true;
        }
        return false;

    }


    /**
     * Removes working set values which have expired
     */
    public void purgeStale()
    {
        checkOpen();

        // Both cutoffs are divided down to minutes to match the stored time column. Independent
        // rows are compared against hourAgo and device rows against monthAgo.
        CalendarDate hourAgo = new CalendarDate();
        CalendarDate monthAgo = new CalendarDate();
        hourAgo.addToField(Calendar.HOUR, -1);
        monthAgo.addToField(Calendar.MONTH, -1);

        // Remove expired independent records
        database.delete("WorkingSet", "dev_serial = \"null\"" +
                "AND time <= " + hourAgo.getMillis()/60000L, null);

        // Remove expired records harvested from devices
        database.delete("WorkingSet", "dev_serial <> \"null\"" +
                "AND time <= " + monthAgo.getMillis()/60000L, null);
    }


    /* *********************
     *  DATABASE ACCESSORS
     * *********************
     */
    public void save(WorkingSetRecord rec)
    {
        // A record with rowId of zero or more was read from the table or already inserted, so its
        // row is overwritten by _id; a new record still has rowId -1 and is inserted.
        checkOpen();

        long savedID = rec.rowId >= 0 ? rec.rowId : -1;
        ContentValues v = new ContentValues();
        ContentValuesWriter w = new ContentValuesWriter(v);
        try {
            if (savedID >= 0) {
                rec.writeTo(w);
                w.commit();
                database.update("WorkingSet", v, "_id = " + savedID,null);
            } else {
                rec.writeTo(w);
                w.commit();
                // Keeping the id returned by insert makes a later save of the same object update
                // that row instead of adding another; SQLiteDatabase.insert returns -1 on error,
                // which leaves the record on the insert path.
                rec.rowId = database.insert("WorkingSet", null, v);
            }
        } catch (IOException e) {}
    }


    /**
     *
     * @param latestTime latest time to look up
     */
    public WorkingSetRecord findLatestBefore(CalendarDate latestTime)
    {
        checkOpen();

        WorkingSetRecord rec;
        // Stored times are rounded up to the next whole minute while this cutoff is truncated, so
        // one minute is added: for a latestTime of 10:00:30 the truncated minute is 10:00, the
        // cutoff becomes 10:01, and a record saved at 10:00:30, stored as 10:01, is still found.
        // Only device rows qualify, newest first, limited to one.
        Cursor cursor = database.query("WorkingSet", fullProjection,
                "time <= " + (latestTime.getMillis()/60000L+1) + " " +
                "AND dev_serial <> \"null\"", null, null, null, "time DESC",
                "1");
        rec = readRecord(cursor);
        cursor.close();

        return rec;
    }


    public WorkingSetRecord findLatestDevice()
    {
        checkOpen();

        WorkingSetRecord rec;
        // Newest device row regardless of time, or null when there are no device rows.
        Cursor cursor = database.query("WorkingSet", fullProjection,
                "dev_serial <> \"null\"", null, null, null, "time DESC", "1");
        rec = readRecord(cursor);
        cursor.close();

        return rec;
    }


    public WorkingSetRecord findLatest()
    {
        checkOpen();

        WorkingSetRecord rec;
        // No selection, so this is the newest row of either kind, or null on an empty table.
        Cursor cursor = database.query("WorkingSet", fullProjection,
                null, null, null, null, "time DESC", "1");
        rec = readRecord(cursor);
        cursor.close();

        return rec;
    }


    public WorkingSetRecord[] findAllDevices()
    {
        checkOpen();

        // All device rows, newest first; the loop below calls readRecord until it returns null, so
        // no matching rows give a zero-length array rather than null.
        Cursor cursor = database.query("WorkingSet", fullProjection,
                "dev_serial <> \"null\"", null, null, null, "time DESC", null);

        List<WorkingSetRecord> ret = new ArrayList<WorkingSetRecord>();
        WorkingSetRecord rec = readRecord(cursor);
        while (rec != null) {
            ret.add(rec);
            rec = readRecord(cursor);
        }
        cursor.close();

        return ret.toArray(new WorkingSetRecord[ret.size()]);
    }

}
