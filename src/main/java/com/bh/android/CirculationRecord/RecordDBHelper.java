/*
 * Wraps one SQLite table of circulation rows with insert, update, delete, existence and lookup
 * calls keyed by the autoincrement _id or the start_date column. onCreate is empty, so the table
 * is made only by createDataBase, which must run before the other calls and checks for the file
 * before opening the helper's database. Each call opens the database through getReadableDatabase
 * and passes back row counts, row ids or cursors from the SQLite API.
 */
package com.bh.android.CirculationRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

public class RecordDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "record.db";
	private static final String TABLE_NAME = "record_table";
	private static final int DATABASE_VERSION = 1;
	private final boolean DBG = FeatureList.DBG;
	private final String LOG_TAG = "BH_DataBaseHelper";
	private String mDatbaseFilePath = null;

	private static final String FIELD_id = "_id";
	private static final String FIELD_START_DATE = "start_date";
	private static final String FIELD_ACTION = "action";
	private static final String FIELD_WHOM = "whom";
	private static final String FIELD_WHAT = "what";
	private static final String FIELD_DUE_DATE = "due_date";
	private static final String FIELD_IS_BACK = "is_back";

	private static final String TABLE_CREATE = 
		"CREATE TABLE " + TABLE_NAME + " (" +
		FIELD_id + " INTEGER primary key autoincrement, " +
		FIELD_START_DATE + " TEXT, " +
		FIELD_ACTION + " INTEGER, " +
		FIELD_WHOM + " TEXT, " +
		FIELD_WHAT + " TEXT, " +
		FIELD_DUE_DATE + " TEXT, " +
		FIELD_IS_BACK + " BOOLEAN )";
	
    	public RecordDBHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);// null == use default cursor
		
		if(DBG) Log.v(LOG_TAG, "RecordDBHelper: Contructor");
		// The absolute path is kept so checkDataBase can open the file directly, outside the
		// helper's own open logic.
		mDatbaseFilePath = context.getDatabasePath(DATABASE_NAME).toString();
    	}

    	@Override
    	public void onCreate(SQLiteDatabase db) {

		if(DBG) Log.v(LOG_TAG, "onCreate");
    	}

	private boolean checkDataBase(){

		if(DBG) Log.v(LOG_TAG, "checkDatabase (" + mDatbaseFilePath);
		SQLiteDatabase checkDB = null;
		try{
			// Opening read-only throws SQLiteException when the file is absent or unreadable,
			// leaving checkDB null, which becomes the false result.
			checkDB = SQLiteDatabase.openDatabase(mDatbaseFilePath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			Log.w(LOG_TAG, "database does't exist yet. (" + e.toString());
		}

		if(checkDB != null){
			checkDB.close();
		}

		return (checkDB == null) ? false : true;
	}

	public void createDataBase() throws IOException{
		boolean dbExist = checkDataBase();
		// This open creates an empty database file when none exists, so the existence check has to
		// come first; in the other order dbExist would always be true and the table would never be
		// created.
		SQLiteDatabase db = getReadableDatabase();
        
        
        	if(dbExist){
        		if(DBG) Log.v(LOG_TAG,"Database is exist");
        	}else{
        		if(DBG) Log.v(LOG_TAG,"Database is not exist");
			db.execSQL(TABLE_CREATE);
        	}

		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if(DBG) Log.v(LOG_TAG, "onUpgrade");
	    
	    // Runs only when DATABASE_VERSION rises above the version stored in the file, which cannot
	    // happen while it stays 1.
	    String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
	    db.execSQL(sql);
	}

	public Cursor select(){
		if(DBG) Log.v(LOG_TAG, "select");
		Cursor cursor ;
		SQLiteDatabase db = getReadableDatabase();
        
		cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

       
		return cursor;
	}

	public boolean isExist(String index)
	{
		if(DBG) Log.v(LOG_TAG, "isExist(" + index);
		SQLiteDatabase db = getReadableDatabase();

		// Selects distinct rows whose start_date text equals the argument; the TEXT column holds
		// the long passed to insert as its decimal string, so index must be written the same way.
		Cursor cursor = db.query(true, TABLE_NAME, null, 
				FIELD_START_DATE +  "=?" , 
				new String[] { String.valueOf(index) }, null, null, null, null);

		int totalCount = cursor.getCount();
		// Debug
		if(DBG) Log.v(LOG_TAG, "total result (" + totalCount);
		cursor.close();

		return (totalCount > 0) ? true : false;
	}

	public long delete(long start_date, int action, String whom,
            String what, long due_date, boolean is_back){
		if(DBG) Log.v(LOG_TAG, "update(" + start_date + "," +
				action + "," +
				whom + "," +
				what + "," +
				due_date + "," + 
				is_back);

	    SQLiteDatabase db = getReadableDatabase();
	    
	    // The count of removed rows is returned, zero when none match, and several rows sharing
	    // one start date are all removed together.
	    long row = db.delete(TABLE_NAME, FIELD_START_DATE + '=' + start_date, null);
        
	    return row;
	}

	public long update(int _id, long start_date, int action, String whom,
            String what, long due_date, boolean is_back){
		if(DBG) Log.v(LOG_TAG, "update(" + _id + "," +
				start_date + "," +
				action + "," +
				whom + "," +
				what + "," +
				due_date + "," + 
				is_back);

		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv  = new ContentValues();

		cv.put(FIELD_START_DATE, start_date);
		cv.put(FIELD_ACTION, action);
		cv.put(FIELD_WHOM,   whom);
		cv.put(FIELD_WHAT,   what);
		cv.put(FIELD_DUE_DATE, due_date);
		cv.put(FIELD_IS_BACK,  is_back);

		// Rows are matched by _id and every column is overwritten; the result is the number of
		// rows changed, 0 when the id is absent.
		long row = db.update(TABLE_NAME, cv, FIELD_id + "=" + _id, null);
  
		if(DBG) Log.d( LOG_TAG, "update row (" + (row > 0));

		db.close();
        
		return row;
	}

	public long insert(long start_date, int action, String whom,
            String what, long due_date, boolean is_back){
		if(DBG) Log.v(LOG_TAG, "insert(" + start_date + "," +
				action + "," +
				whom + "," +
				what + "," +
				due_date + "," + 
				is_back);


		SQLiteDatabase db = getReadableDatabase();
		
		ContentValues cv  = new ContentValues();
		cv.put(FIELD_START_DATE, start_date);
		cv.put(FIELD_ACTION, action);
		cv.put(FIELD_WHOM,   whom);
		cv.put(FIELD_WHAT,   what);
		cv.put(FIELD_DUE_DATE, due_date);
		cv.put(FIELD_IS_BACK,  is_back);
	    
		// Returns the new row's _id, or -1 if SQLite rejects the insert.
		long row = db.insert(TABLE_NAME, null, cv);
        
        	return row;
	}

	public Cursor getRecords(){

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(true, TABLE_NAME, null, null, null, 
				null, null, null, null);

		if ( cursor != null ) {
			cursor.moveToFirst();
		}

		db.close();
        
		return cursor;
	}

	public Cursor getHistory(String starDate) {

		SQLiteDatabase db = getReadableDatabase();

		// Substring match: the argument is wrapped in % wildcards, so passing 12 matches stored
		// values such as 1200 and 3125.
		Cursor cursor = db.query(true, TABLE_NAME, null, 
				FIELD_START_DATE +  " like ?", 
				new String[] { "%" + starDate + "%" }, null, null, null, null);

		// The cursor is left on its first row, so a caller must read before calling moveToNext or
		// it skips that row.
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

}
