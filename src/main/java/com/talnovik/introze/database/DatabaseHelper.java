/*
 * Manages the local SQLite database, which holds text in a home_data table whose rows pair an
 * autoincrement id with a row_data text column. Callers insert strings, check whether a table has
 * any rows, delete rows and read back stored text. The read path returns the last row the cursor
 * yields, or the NO_DATA_FOUND text when the table is empty. Table names are passed in, so the
 * insert and read methods work on any table that has a row_data column.
 */
package com.talnovik.introze.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    //    Use below query for table creation
    private String createRowDataTable = "create table IF NOT EXISTS "+DataBaseConstant.HOME_DATA_TABLE_NAME+" ("+"home_id"+" INTEGER PRIMARY KEY AUTOINCREMENT,"+ DataBaseConstant.ROW_DATA +" TEXT)";

    public DatabaseHelper(Context context) {
        super(context, DataBaseConstant.DATABASE_NAME, null, DataBaseConstant.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createRowDataTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The create statement uses IF NOT EXISTS, so a version bump only adds a missing table and
        // never drops or changes existing rows.
        if (newVersion > oldVersion) {
            sqLiteDatabase.execSQL(createRowDataTable);
        }
    }

    /**
     * Reads every row only to count them. Any exception, such as a missing table, is printed and
     * the method returns false.
     */
    public boolean ifTableContainsRow(String table_name) {
        boolean isContains = false;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor cursor = db.query(table_name, null, null, null, null,
                    null, null);

            int count = cursor.getCount();

            cursor.close();
            db.close();

            if (count > 0) {
                isContains = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isContains;
    }

    //Insert row data

    public long insertRowDataIntoDataBase(String tableName, String rowData) {
        // Stays 0 if an exception is thrown before the insert. SQLiteDatabase.insert itself
        // returns the new row id, or -1 on failure.
        long rowInserts = 0;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put(DataBaseConstant.ROW_DATA, rowData);

            rowInserts = db.insert(tableName, null, values);

            db.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInserts;
    }

    public boolean deleteTableRowWhere(String table_name,String columnName,String whereClause) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The value is bound as a ? argument, but columnName is pasted into the SQL, so it must be
        // a real column name. Returns true only if at least one row was deleted.
        return db.delete(table_name, columnName+" = ?", new String[]{whereClause}) > 0;
    }

    public int deleteAllRowsOFTable(String table_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row, and the return value is the number of rows
        // removed, 0 for an empty table.
        return db.delete(table_name, null, null);
    }


    /**
     * This method is used to read the last stored row data from database.
     *
     * @param tableName table name whose data needs to be read.
     */

    public String getHomeDataFromTable(String tableName) {
        // The cursor is closed before returning; the readable database stays open.
        SQLiteDatabase db = this.getReadableDatabase();
        String data = null;
        String selectQuery = " SELECT * FROM " + tableName;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Each pass overwrites data, so with rows A, B and C the result is C, whichever row the
        // cursor yields last.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                data = cursor.getString(cursor.getColumnIndex(DataBaseConstant.ROW_DATA));
            }

        } else {
            // Callers must compare the result with this marker text rather than check for null or
            // an empty string.
            data = DataBaseConstant.NO_DATA_FOUND;
        }
        cursor.close();
        return data;
    }



}
