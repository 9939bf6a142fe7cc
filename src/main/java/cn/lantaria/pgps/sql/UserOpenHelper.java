/*
 * Keeps user settings and the last reported position per mobile in the pgps_users table. The row
 * holds the server address, credentials, report interval, a boot upload flag, GPS fix details, an
 * id, positioning times and the provider. insert writes a full row. Each update overload rewrites
 * a different subset of columns on the rows matching userMobile. Nothing in the schema makes the
 * mobile unique, so inserting an existing mobile adds a second row, and every later update changes
 * both rows. Both queries read all sixteen columns by index into maps keyed by column name.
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

public class UserOpenHelper extends SQLiteOpenHelper{

	/**
	 * The column order here fixes the cursor indexes 0 to 15 used by both queries; a new column
	 * must go at the end, or every index after it shifts.
	 */
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE pgps_users (" +
		    		  "userTime TEXT,"+
		    		  "userIP TEXT," +
		    		  " userPort TEXT," +
		    		  " userMobile TEXT, userPwd TEXT," +
		    		  " userLat TEXT, userLng TEXT, reIntval INTEGER,isBootUpLoadData REAL,gpsTime TEXT,posinfo TEXT,sateCount TEXT,userId TEXT,PositInTime TEXT,PositOutTime TEXT,provider TEXT);";
	
	public UserOpenHelper(Context context, String name, int version)
	{
		super(context, name, null,version);
	}
	public UserOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version){
		super( context,  name,  factory,  version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建集中表格
	   	db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

	}
	
	public List<Map<String, Object>> query(){

	    Cursor c = 
	        this.getWritableDatabase().query("pgps_users", null, null, null, null, null, "userTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("userTime", c.getString(0));
			map.put("userIP",c.getString(1));
			map.put("userPort",c.getString(2));
			map.put("userMobile",c.getString(3));
			map.put("userPwd",c.getString(4));
			map.put("userLat",c.getString(5));
			map.put("userLng",c.getString(6));
			// reIntval is read as an int. isBootUpLoadData sits in a REAL column, where true is kept
			// as 1.0, so it is read as an int and handed on as the text "1" or "0".
			map.put("reIntval",c.getInt(7));
			map.put("isBootUpLoadData",String.valueOf(c.getInt(8)));
			map.put("gpsTime", c.getString(9));
			map.put("posinfo", c.getString(10));
			map.put("sateCount", c.getString(11));
			map.put("userId", c.getString(12));
			map.put("PositInTime", c.getString(13));
			map.put("PositOutTime", c.getString(14));
			map.put("provider", c.getString(15));
			list.add(map);
			c.moveToNext();

		}
		c.close();
		return list;
	}
	public List<Map<String, Object>> query(String mobile){

	    Cursor c = 
	        this.getWritableDatabase().query("pgps_users", null, "userMobile = ?", new String[]{mobile}, null, null, null);
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("userTime", c.getString(0));
			map.put("userIP",c.getString(1));
			map.put("userPort",c.getString(2));
			map.put("userMobile",c.getString(3));
			map.put("userPwd",c.getString(4));
			map.put("userLat",c.getString(5));
			map.put("userLng",c.getString(6));
			// A NULL reIntval or isBootUpLoadData reads back as 0 through getInt, so a null
			// Boolean ends up as "0", the same as false.
			map.put("reIntval",c.getInt(7));
			map.put("isBootUpLoadData",String.valueOf(c.getInt(8)));
			map.put("gpsTime", c.getString(9));
			map.put("posinfo", c.getString(10));
			map.put("sateCount", c.getString(11));
			map.put("userId", c.getString(12));
			map.put("PositInTime", c.getString(13));
			map.put("PositOutTime", c.getString(14));
			map.put("provider", c.getString(15));
			list.add(map);
			c.moveToNext();

		}
		c.close();
		return list;
	}
	
	public void insert(String userTime,String userIP,String userPort,String userMobile,String userPwd,String userLat,String userLng,
				Integer reIntval,Boolean isBootUpLoadData,String gpsTime,String posinfo,String sateCount,String userId,String PositInTime,String PositOutTime,String provider){
		ContentValues values = new ContentValues();
		values.put("userTime", userTime);
		values.put("userIP",userIP);
		values.put("userPort",userPort);
		values.put("userMobile", userMobile);
		values.put("userPwd",userPwd);
		values.put("userLat",userLat);
		values.put("userLng",userLng);
		values.put("reIntval",reIntval);
		// ContentValues keeps the Boolean, and SQLite stores it as the number 1 or 0; a null
		// Boolean or Integer stores NULL.
		values.put("isBootUpLoadData",isBootUpLoadData);
		values.put("gpsTime", gpsTime);
		values.put("posinfo", posinfo);
		values.put("sateCount", sateCount);
		// Values are put by column name, so their order here need not match the table order.
		values.put("PositInTime", PositInTime);
		values.put("PositOutTime", PositOutTime);
		values.put("userId", userId);
		values.put("provider", provider);
		this.getWritableDatabase().insert("pgps_users", null, values);
	}
	/**
	 * Rewrites every column except userLat, userLng, gpsTime, posinfo and sateCount, which keep
	 * their values. userMobile is both set and used as the match key, so this method cannot change
	 * it.
	 */
	public void update(String userTime,String userIP,String userPort,String userMobile,String userPwd,
			Integer reIntval,Boolean isBootUpLoadData,String userId,String PositInTime,String PositOutTime,String provider){
		ContentValues values = new ContentValues();
		values.put("userTime", userTime);
		values.put("userIP",userIP);
		values.put("userPort",userPort);
		values.put("userMobile", userMobile);
		values.put("userPwd",userPwd);
		values.put("reIntval",reIntval);
		values.put("isBootUpLoadData",isBootUpLoadData);
		values.put("PositInTime", PositInTime);
		values.put("PositOutTime", PositOutTime);
		values.put("userId", userId);
		values.put("provider", provider);
		this.getWritableDatabase().update("pgps_users", values, "userMobile = ?", new String[]{userMobile});
	}
	
	/**
	 * Deletes all rows of this mobile.
	 */
	public void delete(String userMobile){
		this.getWritableDatabase().delete("pgps_users", "userMobile = ?",
				new String[] { userMobile });
	}
	
	/**
	 * Changes only the boot upload flag on that mobile's rows.
	 */
	public void update(String userMobile,Boolean isBootUpLoadData){
		ContentValues values = new ContentValues();
		values.put("isBootUpLoadData",isBootUpLoadData);
		this.getWritableDatabase().update("pgps_users", values, "userMobile = ?", new String[]{userMobile});
	}
	/**
	 * Writes the coordinates, fix time, posinfo and satellite count, and leaves the settings and
	 * provider alone.
	 */
	public void update(String userMobile,String userLat,String userLng,String gpsTime,String posinfo,String sateCount){
		ContentValues values = new ContentValues();
		values.put("userLat",userLat);
		values.put("userLng",userLng);
		values.put("gpsTime", gpsTime);
		values.put("posinfo", posinfo);
		values.put("sateCount", sateCount);
		this.getWritableDatabase().update("pgps_users", values, "userMobile = ?", new String[]{userMobile});
	}
	/**
	 * Writes only posinfo and provider, and leaves the coordinates and gpsTime as they were.
	 */
	public void update(String userMobile,String posinfo,String provider){
		ContentValues values = new ContentValues();
		values.put("posinfo", posinfo);
		values.put("provider", provider);
		this.getWritableDatabase().update("pgps_users", values, "userMobile = ?", new String[]{userMobile});
	}
}
