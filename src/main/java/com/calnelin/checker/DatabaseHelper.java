package com.calnelin.checker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "checktube_database";
	private static final String DATABASE_TABLE_DOWNLOADS = "downloads";
	private static final int DATABASE_VERSION = 3;
	
	public static final String KEY_ID = "id";
	public static final String KEY_VIDEO_ID = "video_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_PATH = "path";
	public static final String KEY_DATE = "date";
	
	private static DatabaseHelper mInstance = null;
	public static DatabaseHelper getInstance(Context ctx) {
		 
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}
	
	private DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void onCreate(SQLiteDatabase db) {
		String downloads = "create table " + DATABASE_TABLE_DOWNLOADS + " (" + 
							KEY_ID + " integer primary key autoincrement, " + 
				   			KEY_VIDEO_ID + " text not null, " + 
							KEY_TITLE + " text not null, " + 
				   			KEY_CHANNEL + " text not null, " + 
							KEY_PATH + " text not null," +
				   			KEY_DATE + " integer not null);";
		
		db.execSQL(downloads);
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOWNLOADS);
		onCreate(db);
	}
	
	public long addDownload(String video_id, String path, String title, String channel) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_VIDEO_ID, video_id);
		initialValues.put(KEY_PATH, path);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_CHANNEL, channel);
		initialValues.put(KEY_DATE, System.currentTimeMillis());
		
		SQLiteDatabase db = mInstance.getWritableDatabase();
		return db.insert(DATABASE_TABLE_DOWNLOADS, null, initialValues);
	}
	
	public boolean isDownloaded(String video_id) {
		SQLiteDatabase db = mInstance.getReadableDatabase();
		Cursor cursor = db.rawQuery("select " + KEY_ID + " from " + DATABASE_TABLE_DOWNLOADS + " where " + KEY_VIDEO_ID + "=?", new String[]{video_id});
		boolean result = cursor.getCount() > 0;
		
		cursor.close();
		return result;
	}
	
	public String getPath(String video_id) {
		SQLiteDatabase db = mInstance.getReadableDatabase();
		String result = null;
		
		Cursor cr = db.query(DATABASE_TABLE_DOWNLOADS, new String[] {KEY_PATH}, KEY_VIDEO_ID + "=?", new String[] {video_id}, null, null, null);
		try {
		    if(cr != null) {
			    if(cr.moveToFirst()) {
			    	do {
			    		result = cr.getString(0);
			    	} while(cr.moveToNext());
			    }
		    }
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(cr != null)
				cr.close();
		}
		
		return result;
	}
	
	public ArrayList<TrackFile> getDownloadedTracks() {
		SQLiteDatabase db = mInstance.getReadableDatabase();
		ArrayList<TrackFile> tracks = new ArrayList<>();
		
		Cursor cr = db.query(DATABASE_TABLE_DOWNLOADS, new String[]{KEY_TITLE, KEY_PATH, KEY_VIDEO_ID}, null, null, null, null, KEY_TITLE);
		try {
		    if(cr != null) {
			    if(cr.moveToFirst()) {
			    	do {
			    		try {
			    			tracks.add(new TrackFile(cr.getString(0), cr.getString(1), cr.getString(2)));
			    		} catch (Exception ex) {
			    			ex.printStackTrace();
			    		}
			    	} while(cr.moveToNext());
			    }
		    }
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(cr != null && !cr.isClosed())
				cr.close();
		}
		
		return tracks;
	}
	
	public boolean delete(String video_id) {
		boolean ok = false;
		
		try {
			SQLiteDatabase db = mInstance.getWritableDatabase();
			db.delete(DatabaseHelper.DATABASE_TABLE_DOWNLOADS, DatabaseHelper.KEY_VIDEO_ID + "=?", new String[]{video_id});
			ok = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return ok;
		
	}
	
}
