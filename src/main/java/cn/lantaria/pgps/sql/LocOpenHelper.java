/*
 * Keeps a history of location texts per mobile in the locBox table. insert stamps each row with
 * the current local time as text, and delete removes all rows of one mobile. query returns that
 * mobile's rows newest first, as maps keyed by column name. onCreate makes the table the first
 * time getWritableDatabase opens the database.
 */
package cn.lantaria.pgps.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocOpenHelper extends SQLiteOpenHelper{

	private static final String LOC_TABLE_NAME = "locBox";
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE " + LOC_TABLE_NAME + " (" +
		    		  "locTime TEXT, " +
		    		  " locContent TEXT, locMobile TEXT);";
	
	public LocOpenHelper(Context context, String name, int version)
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
	
	public void insert(String locContent,String locMobile){
		// The zero-padded, fixed-width pattern makes text order match time order, which query's
		// "locTime desc" relies on.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date());
		ContentValues values = new ContentValues();
		values.put("locTime",time);
		values.put("locContent", locContent);
		values.put("locMobile", locMobile);
		this.getWritableDatabase().insert("locBox", null, values);
	}
	public void delete(String locMobile){
		this.getWritableDatabase().delete("locBox", "locMobile = ?",
				new String[] { locMobile });
	}
	
	public List<Map<String, Object>> query(String locMobile){

	    // A null projection returns columns in CREATE order, so indexes 0, 1 and 2 below are
	    // locTime, locContent and locMobile.
	    Cursor c = 
	        this.getWritableDatabase().query(LOC_TABLE_NAME, null, "locMobile = ?", new String[]{locMobile}, null, null, "locTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("locTime", c.getString(0));
			map.put("locContent",c.getString(1));
			map.put("locMobile", c.getString(2));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		return list;
	}
}
