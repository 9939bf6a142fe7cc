/*
 * Stores log entries per mobile in the logBox table, each with a title, content and a time
 * supplied by the caller. insert adds rows, delete removes rows matching both mobile and time, and
 * query reads them newest first. query hands back maps keyed time, title and content; the mobile
 * column is not copied into them.
 */
package cn.lantaria.pgps.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogOpenHelper extends SQLiteOpenHelper{

	private static final String LOG_TABLE_NAME = "logBox";
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE " + LOG_TABLE_NAME + " (" +
		    		  "logTime TEXT,"+
		    		  " logTitle TEXT," +
		    		  " logContent TEXT," +
		    		  "logMobile TEXT"+
		    				  ");";
	
	public LogOpenHelper(Context context, String name, int version)
	{
		super(context, name, null,version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建集中表格
	   	db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
	
	/**
	 * logTime is stored as given, so query's descending text sort is newest first only if callers
	 * use one sortable format.
	 */
	public void insert(String logTime,String title,String content,String logMobile){
		ContentValues values = new ContentValues();
		values.put("logTime", logTime);
		values.put("logTitle",title);
		values.put("logContent",content);
		values.put("logMobile",logMobile);
		this.getWritableDatabase().insert(LOG_TABLE_NAME, null, values);
	}
	
	public void delete(String time,String mobile){
		// Every row with this mobile and exactly this time string is deleted, so duplicate entries
		// of the same time go together.
		this.getWritableDatabase().delete(LOG_TABLE_NAME, "logMobile = ? and logTime=?",
				new String[] { mobile,time });
	}
	
	public List<Map<String, Object>> query(String mobile){

	    Cursor c = 
	        this.getWritableDatabase().query(LOG_TABLE_NAME, null, "logMobile = ?", new String[]{mobile}, null, null, "logTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("time", c.getString(0));
			map.put("title",c.getString(1));
			map.put("content", c.getString(2));

			list.add(map);
			
			c.moveToNext();

		}
		c.close();
		return list;
	}
}
