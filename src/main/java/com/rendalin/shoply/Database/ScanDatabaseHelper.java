/*
 * Stores scan history in a SQLite table with code, date and type text columns under an
 * autoincrement ID. ScansAdapter.getAllScans reads the cursor from getAllData and builds Scan
 * objects from columns 1 to 3.
 */
package com.rendalin.shoply.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendalin.shoply.models.Scan;

public class ScanDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "scan_table";
    private static final String DATABASE_NAME = "Scan.db";
    private static final String COL1 = "ID";
    private static final String COL2 = "code";
    private static final String COL3 = "date";
    private static final String COL4 = "type";

    public ScanDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTable = "CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "code TEXT,date TEXT,type TEXT)";
        sqLiteDatabase.execSQL(createTable);
    }

    /**
     * Drops and recreates the table on any version change, so stored scans are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldversion, int newversion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    public void deleteAllRows() {
        SQLiteDatabase sqlDB = this.getWritableDatabase();

        sqlDB.execSQL("DELETE FROM " + TABLE_NAME);

    }

    /**
     * SQLiteDatabase.insert returns -1 on error, so true means a row was written.
     */
    public boolean insertScan(Scan scan) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL2, scan.getCode());
        contentValues.put(COL3, scan.getDate());
        contentValues.put(COL4, scan.getType());
        long result = db.insert(TABLE_NAME, null, contentValues);
        return result != -1;
    }

    /**
     * The returned cursor stays open until the caller closes it, as getAllScans does.
     */
    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }
}
