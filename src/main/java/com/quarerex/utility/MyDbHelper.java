/*
 * Stores bookid/bookname pairs in an SQLite table, created or rebuilt by the nested
 * SQLiteOpenHelper. open() must run before any query method because it sets mDb; close() releases
 * the helper. Rows are looked up, updated and deleted by bookid, and nothing enforces one row per
 * bookid.
 */
package com.quarerex.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDbHelper {
	
    public static final String KEY_BOOKID = "bookid";
    public static final String KEY_BOOKNAME = "bookname";
    
    public static final String KEY_ROWID = "_id";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
	private static final String DATABASE_CREATE =
		"create table wdsjs (_id integer primary key autoincrement, "
                 + "bookid text not null, "
                 + "bookname text not null);";
 
	private static final String DATABASE_NAME = "sndawdsc.db";
	private static final String DATABASE_TABLE = "wdsjs";
	private static final int DATABASE_VERSION = 1;
    private final Context mCtx;
    /**
     * Creates the wdsjs table on first use.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
		
    	DatabaseHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
			
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}
		
		/**
		 * Any version change drops the table and recreates it empty, so all stored rows are lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
       		db.execSQL("DROP TABLE IF EXISTS wdsjs");
       		onCreate(db);
		}
    }
    
    public MyDbHelper(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Returns this so construction and opening can be chained; calling other methods first fails
     * because mDb is still null.
     */
    public MyDbHelper open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }
 
    /**
     * Inserts without checking for an existing bookid, so duplicates can accumulate. Returns the
     * new row id, or -1 if SQLite rejects the insert.
     */
    public long createNote(String bookid,String bookname) {
        ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BOOKID, bookid);
		initialValues.put(KEY_BOOKNAME, bookname);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Removes every row with that bookid and reports true if at least one row was deleted.
     */
    public boolean deleteNote( String bookid) {
       return mDb.delete(DATABASE_TABLE, KEY_BOOKID + "=?", new String[] {String.valueOf(bookid)})>0;
    }

    public Cursor fetchAllNotes() {
        // Newest first, ordered by the autoincrement _id.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID,KEY_BOOKID,KEY_BOOKNAME}, null, null, null, null, KEY_ROWID+" desc");
    }

    /**
     * Returns the bookid parsed as an int when any row matches, else 0. A stored bookid of "0"
     * therefore looks the same as a miss, and a non-numeric bookid that matches throws
     * NumberFormatException.
     */
    public int fetchNote(String bookid)  throws SQLException {
        Cursor mCursor =
                mDb.query(DATABASE_TABLE, new String[] {
                		KEY_ROWID,KEY_BOOKID,KEY_BOOKNAME}, KEY_BOOKID + "=?", new String[] {String.valueOf(bookid)},
                        null, null, null);
        int count=0;
        count=mCursor.getCount();
        mCursor.close();
        if(count>0)return Integer.valueOf(bookid).intValue();
        else return 0;
    }

    public long getCount(){
    	// count(*) always yields exactly one row, so moveToFirst needs no check.
    	Cursor cur = mDb.rawQuery("select count(*) from "+DATABASE_TABLE, null);
        cur.moveToFirst();
        long count = cur.getLong(0);
        cur.close();
        return count;
    }
    
    public boolean updateNote(String bookid,String bookname) {
        ContentValues args = new ContentValues();
        args.put(KEY_BOOKID, bookid);
        args.put(KEY_BOOKNAME, bookname);
        // Rewrites bookname on every row with that bookid and returns true if at least one row
        // changed.
        return mDb.update(DATABASE_TABLE, args, KEY_BOOKID + "=?", new String[] {String.valueOf(bookid)}) > 0;
    }
}
