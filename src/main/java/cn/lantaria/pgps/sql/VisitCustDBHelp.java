/*
 * Stores customer visit records in a local SQLite table named visit_cust, where every column is
 * TEXT, and reads, adds, changes and removes them. The table is created the first time the
 * database is opened. The three query methods turn each row into a map keyed by column name,
 * newest userTime first. Rows are found by vid for query, update and delete, and by usertmn for
 * queryByuserMobile.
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

/**
 * 类描述：本地数据库操作类（客户拜访记录）
 */
public class VisitCustDBHelp extends SQLiteOpenHelper {
	
	/**
	 * The table has no primary key and no unique constraint, so several rows can share a vid. The
	 * order of the columns here fixes the cursor indexes 0 to 14 that the query methods read.
	 */
	private static final String DICTIONARY_TABLE_CREATE = 
			"CREATE TABLE visit_cust (userTime TEXT,vid TEXT,custId TEXT,userId TEXT,userLat TEXT, userLng TEXT,title TEXT,content TEXT,posinfo TEXT,phone TEXT,path TEXT," +
			"remark TEXT,iscomplete TEXT,custname TEXT,usertmn TEXT);";	
	
	
	public VisitCustDBHelp(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, null, version);
	}
	public VisitCustDBHelp(Context context, String name,  int version) {
		super(context, name, null, version);
	}	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This runs only when the database file does not exist yet. Later openings skip it.
		db.execSQL(DICTIONARY_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * 返回所有记录
	 * @return
	 */
	 public List<Map<String, Object>> queryList(){ 
		  SQLiteDatabase db = getWritableDatabase(); 
		  // Passing null for the columns returns every column in table order. The sort compares
		  // userTime as text, so rows come out in time order only if all userTime strings have the
		  // same fixed-width format.
		  Cursor c = db.query("visit_cust", null, null, null, null, null, "userTime desc");
		  List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		  // On an empty result, isAfterLast is already true after moveToFirst, so the loop is
		  // skipped and an empty list is returned.
		  c.moveToFirst();
		  while(!c.isAfterLast()){
		    Map<String, Object> map = new HashMap<String, Object>();
		    // Each index must match the column's position in the CREATE TABLE statement. If a
		    // column is added or moved there, every mapping block has to be changed to match.
		    map.put("userTime", c.getString(0));
		    map.put("vid", c.getString(1));
		    map.put("custId", c.getString(2));
		    map.put("userId", c.getString(3));
		    map.put("userLat", c.getString(4));
		    map.put("userLng", c.getString(5));
		    map.put("title", c.getString(6));
		    map.put("content", c.getString(7));
		    map.put("posinfo", c.getString(8));
		    map.put("phone", c.getString(9));
		    map.put("path", c.getString(10));
		    map.put("remark", c.getString(11));
		    map.put("iscomplete", c.getString(12));
		    map.put("custname", c.getString(13));
		    map.put("usertmn", c.getString(14));
		    list.add(map);
		    c.moveToNext();
		  }
		  c.close();
		  return list; 
		} 
	 
		public List<Map<String, Object>> query(String vid) {
			SQLiteDatabase db = getWritableDatabase(); 
			 // The vid is bound as a selection argument rather than joined into the SQL. Because
			 // vid is not unique, the list can hold more than one row.
			 Cursor c = db.query("visit_cust", null, "vid = ?", new String[] { vid }, null, null, "userTime desc", null);
			  List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			  c.moveToFirst();
			  while(!c.isAfterLast()){
			    Map<String, Object> map = new HashMap<String, Object>();
			    map.put("userTime", c.getString(0));
			    map.put("vid", c.getString(1));
			    map.put("custId", c.getString(2));
			    map.put("userId", c.getString(3));
			    map.put("userLat", c.getString(4));
			    map.put("userLng", c.getString(5));
			    map.put("title", c.getString(6));
			    map.put("content", c.getString(7));
			    map.put("posinfo", c.getString(8));
			    map.put("phone", c.getString(9));
			    map.put("path", c.getString(10));
			    map.put("remark", c.getString(11));
			    map.put("iscomplete", c.getString(12));
			    map.put("custname", c.getString(13));
			    map.put("usertmn", c.getString(14));
			    list.add(map);
			    c.moveToNext();
			  }
			  c.close();
			  return list; 
		}
	 
	 //根据手机号获取
	 public List<Map<String, Object>> queryByuserMobile(String usertmn){
		 SQLiteDatabase db = getWritableDatabase(); 
		 Cursor c = null;
		 List<Map<String, Object>> list = null;
		 c = db.query("visit_cust", null, "usertmn = ?", new String[] { usertmn }, null, null, "userTime desc", null);
		 // The list stays null only if the cursor is null. A query that matches no rows still
		 // returns an empty list.
		 if(null != c){
		  
			  list = new ArrayList<Map<String, Object>>();
			  c.moveToFirst();
			  while(!c.isAfterLast()){
			    Map<String, Object> map = new HashMap<String, Object>();
			    map.put("userTime", c.getString(0));
			    map.put("vid", c.getString(1));
			    map.put("custId", c.getString(2));
			    map.put("userId", c.getString(3));
			    map.put("userLat", c.getString(4));
			    map.put("userLng", c.getString(5));
			    map.put("title", c.getString(6));
			    map.put("content", c.getString(7));
			    map.put("posinfo", c.getString(8));
			    map.put("phone", c.getString(9));
			    map.put("path", c.getString(10));
			    map.put("remark", c.getString(11));
			    map.put("iscomplete", c.getString(12));
			    map.put("custname", c.getString(13));
			    map.put("usertmn", c.getString(14));
			    list.add(map);
			    c.moveToNext();
			  }
			  c.close();
		 }
			  return list;
	 }
	 
	/**
	 * 插入一条新数据
	 */
	 public void insert(String userTime,String vid,String custId,String userId,
				String userLat,String userLng,String title,String content,
				String posinfo,String phone,String path,String remark,String iscomplete,String custname,String usertmn){
		 
		 	// Each key must match a column name in the table, or the insert fails.
		 	ContentValues values = new ContentValues();  
			values.put("userTime", userTime); 
			values.put("vid", vid);
			values.put("custId", custId);
			values.put("userId", userId);
			values.put("userLat", userLat);
			values.put("userLng", userLng);
			values.put("title", title);
			values.put("content", content);
			values.put("posinfo", posinfo);
			values.put("phone", phone);
			values.put("path", path);
			values.put("remark",  remark);
			values.put("iscomplete", iscomplete);
			values.put("custname", custname);
			values.put("usertmn", usertmn);
			SQLiteDatabase db = getWritableDatabase();  
			// Nothing prevents duplicates, so inserting the same vid twice leaves two rows, and
			// both are later matched by update and delete.
			db.insert("visit_cust", null, values);
			
	 }
	 
	 public void delete(String vid){
		 SQLiteDatabase db = getWritableDatabase();  
		 // This removes every row whose vid matches, and nothing if none match.
		 db.delete("visit_cust", "vid = ?", new String[] { vid });
	 }
	 
	 public void update(String userTime,String vid,String custId,String userId,
				String userLat,String userLng,String title,String content,
				String posinfo,String phone,String path,String remark,String iscomplete,String custname,String usertmn){
		 SQLiteDatabase db = getWritableDatabase();  
		 // The vid is left out of the values, so it serves only as the match key and is never
		 // changed. Every row with that vid is overwritten, and no row is touched if none match.
		 ContentValues values = new ContentValues();  
		 values.put("userTime", userTime);  
		 values.put("custId", custId);
		 values.put("userId", userId);
		 values.put("userLat", userLat);
		 values.put("userLng", userLng);
		 values.put("title", title);
		 values.put("content", content);
		 values.put("posinfo", posinfo);
		 values.put("phone", phone);
		 values.put("path", path);
		 values.put("remark",  remark);
		 values.put("iscomplete", iscomplete);
		 values.put("custname", custname);
		 values.put("usertmn", usertmn);
		 db.update("visit_cust", values,"vid = ?", new String[] { vid });
	 }

	

	
}
