/*
 * Holds one system log in the sysLog table, with no key and no mobile. insert appends a time and
 * content pair, query returns all rows as maps sorted by logTime text descending, and delete
 * clears the whole table.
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

public class SysLogOpenHelper extends SQLiteOpenHelper{

	private static final String TABLE_NAME = "sysLog";
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE " + TABLE_NAME + " (" +
		    		  "logTime TEXT," +
		    		  " logContent TEXT" +
					  ");";
	
	public SysLogOpenHelper(Context context, String name, int version)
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
	
	public void insert(String logTime,String logContent){
		ContentValues values = new ContentValues();
		values.put("logTime",logTime);
		values.put("logContent",logContent);
		this.getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	
	public void delete(){
		// A null where clause deletes every row; the table itself stays for later inserts.
		this.getWritableDatabase().delete(TABLE_NAME, null,null);
	}
	
	public List<Map<String, Object>> query(){

	    Cursor c = 
	        this.getWritableDatabase().query(TABLE_NAME, null,null,null, null, null, "logTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("logTime", c.getString(0));
			map.put("logContent", c.getString(1));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		return list;
	}
}
