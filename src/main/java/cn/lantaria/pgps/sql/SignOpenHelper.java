/*
 * Records sign-in and sign-out times per mobile and per staticDate in the signBox table. insert
 * adds a row with both times. update later replaces only signOutTime on every row of that mobile
 * and date. Two queries, one by mobile and date and one by mobile alone, return rows sorted by
 * signInTime text descending. delete removes a mobile's rows for one date.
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

public class SignOpenHelper extends SQLiteOpenHelper{

	private static final String SIGN_TABLE_NAME = "signBox";
	private static final String SIGN_IN_TIME = "signInTime";
	private static final String SIGN_OUT_TIME = "signOutTime";
	private static final String STATIC_DATE = "staticDate";
	private static final String SIGN_MOBILE = "signMobile";
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE " + SIGN_TABLE_NAME + " (" +
		    		  "signInTime TEXT,"+
		    		  " signOutTime TEXT,"+
		    		  "staticDate TEXT," +
		    		  "signMobile TEXT" +
		    				  ");";
	
	public SignOpenHelper(Context context, String name, int version)
	{
		super(context, name, null,version);
	}
	public SignOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version){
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
	
	/**
	 * The parameter order differs from the column order: signMobile comes before staticDate here,
	 * while the table keeps staticDate third.
	 */
	public void insert(String signInTime,String signOutTime,String signMobile,String staticDate){
		ContentValues values = new ContentValues();
		values.put(SIGN_IN_TIME,signInTime);
		values.put(SIGN_OUT_TIME, signOutTime);
		values.put(STATIC_DATE, staticDate);
		values.put(SIGN_MOBILE, signMobile);
		
		this.getWritableDatabase().insert(SIGN_TABLE_NAME, null, values);
	}
	
	public void update(String signOutTime,String signMobile,String staticDate){
		ContentValues values = new ContentValues();
		values.put(SIGN_OUT_TIME, signOutTime);
		// Only signOutTime is touched. If several rows share the mobile and date, all of them get
		// the same out time, and no row is created when nothing matches.
		this.getWritableDatabase().update(SIGN_TABLE_NAME, values,SIGN_MOBILE+" = ? and "+ STATIC_DATE+" = ?", new String[]{signMobile,staticDate});
	}
	
	public List<Map<String, Object>> query(String mobile,String staticDate){

	    Cursor c = 
	        this.getWritableDatabase().query(SIGN_TABLE_NAME, null, "signMobile = ? and staticDate = ?", new String[]{mobile,staticDate}, null, null, "signInTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			// Indexes follow the CREATE order: signInTime 0, signOutTime 1, staticDate 2,
			// signMobile 3. That is why signMobile reads index 3 and staticDate reads index 2.
			map.put("signInTime", c.getString(0));
			map.put("signOutTime",c.getString(1));
			map.put("signMobile",c.getString(3));
			map.put("staticDate",c.getString(2));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		return list;
	}
	/**
	 * Same map shape as the date-filtered query, but across all of this mobile's dates.
	 */
	public List<Map<String, Object>> query(String mobile){

	    Cursor c = 
	        this.getWritableDatabase().query(SIGN_TABLE_NAME, null, "signMobile = ?", new String[]{mobile}, null, null, "signInTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("signInTime", c.getString(0));
			map.put("signOutTime",c.getString(1));
			map.put("signMobile",c.getString(3));
			map.put("staticDate",c.getString(2));
			list.add(map);
			c.moveToNext();
		}
		c.close();
		return list;
	}
	
	/**
	 * staticDate must match exactly as text; this mobile's rows on other dates stay.
	 */
	public void delete(String mobile,String staticDate){
		this.getWritableDatabase().delete(SIGN_TABLE_NAME, "signMobile = ? and staticDate=?",
				new String[] { mobile,staticDate });
	}
}
