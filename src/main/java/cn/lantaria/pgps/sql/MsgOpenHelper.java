/*
 * Keeps messages per mobile in the msgBox table: id, flag, time, content, an integer type and the
 * mobile. insert writes rows and update overwrites them. Three queries read rows back by mobile,
 * by mobile and id, or by mobile and time, each sorted by msgTime text descending. All three build
 * the same map shape: msgTime is renamed to time, msgContent to title, and an img key is set to
 * null. delete removes rows by mobile and time, the same pair update matches on.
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

public class MsgOpenHelper extends SQLiteOpenHelper{

	private static final String MSG_TABLE_NAME = "msgBox";
	/**
	 * Column names used by update's ContentValues; they must match the names in the CREATE
	 * statement below.
	 */
	private static final String MSG_ID = "msgId";
	private static final String MSG_FLAG = "msgFlag";
	private static final String MSG_TIME = "msgTime";
	private static final String MSG_CONTENT = "msgContent";
	private static final String MSG_TYPE = "msgType";
	private static final String MSG_MOBILE = "msgMobile";
	private static final String DICTIONARY_TABLE_CREATE = 
		      "CREATE TABLE " + MSG_TABLE_NAME + " (" +
		    		  "msgId TEXT, msgFlag TEXT," +
		    		  " msgTime TEXT, msgContent TEXT," +
		    		  "msgType INTEGER,"+
		    		  " msgMobile TEXT" +
		    				  ");";
	
	public MsgOpenHelper(Context context, String name, int version)
	{
		super(context, name, null,version);
	}
	/**
	 * Lets callers pass a CursorFactory; the other constructor passes null, which gives the
	 * default cursor.
	 */
	public MsgOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version){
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
	
	public void insert(String msgId,String msgFlag,String msgTime,String msgContent,int msgType,String msgMobile){
		// execSQL with bind arguments: msgType is bound as an integer and the rest as text, in the
		// order of the column list.
		String sql = "insert into msgBox(msgId,msgFlag,msgTime,msgContent,msgType,msgMobile) values(?,?,?,?,?,?)";
		this.getWritableDatabase().execSQL(sql, new Object[]{msgId,msgFlag,msgTime,msgContent,msgType,msgMobile});
	}
	public void update(String msgId,String msgFlag,String msgTime,String msgContent,int msgType,String msgMobile){
		ContentValues values = new ContentValues();
		values.put(MSG_ID,msgId);
		values.put(MSG_FLAG, msgFlag);
		values.put(MSG_TIME, msgTime);
		values.put(MSG_CONTENT, msgContent);
		values.put(MSG_TYPE, msgType);
		values.put(MSG_MOBILE, msgMobile);
		// Rows are matched by mobile and msgTime, so only this mobile's messages of that time are
		// overwritten.
		this.getWritableDatabase().update(MSG_TABLE_NAME, values, "msgMobile = ? and msgTime = ?", new String[]{msgMobile,msgTime});
	}
	public List<Map<String, Object>> query(String mobile){

	    Cursor c = 
	        this.getWritableDatabase().query(MSG_TABLE_NAME, null, "msgMobile = ?", new String[]{mobile}, null, null, "msgTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		// On an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("msgId", c.getString(0));
			map.put("msgFlag",c.getString(1));
			map.put("time",c.getString(2));
			map.put("title",c.getString(3));
			// msgType sits in an INTEGER column but is read with getString, so the map holds its
			// text form; for example, 3 becomes "3".
			map.put("msgType",c.getString(4));
			map.put("img",null);
			// only messages with non-empty content are listed
			if(c.getString(3)!=null&&c.getString(3).length()>0&&!c.getString(3).equals("")){
				list.add(map);
			}
			
			c.moveToNext();

		}
		c.close();
		return list;
	}
	/**
	 * Unlike query(mobile), this does not filter out rows with empty content.
	 */
	public List<Map<String, Object>> query(String mobile,String msgId){

	    Cursor c = 
	        this.getWritableDatabase().query(MSG_TABLE_NAME, null, "msgMobile = ? and msgId = ?", new String[]{mobile,msgId}, null, null, "msgTime desc");
	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		c.moveToFirst();
		while(!c.isAfterLast()){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("msgId", c.getString(0));
			map.put("msgFlag",c.getString(1));
			map.put("time",c.getString(2));
			map.put("title",c.getString(3));
			map.put("msgType",c.getString(4));
			map.put("img",null);
			list.add(map);
			c.moveToNext();
		}
		c.close();
		return list;
	}
	/**
	 * Matches rows by mobile and exact msgTime. All hits share one msgTime, so the desc ordering
	 * leaves their relative order to SQLite.
	 */
	public List<Map<String,Object>> queryByContent(String mobile,String msgTime){
		Cursor c = 
		        this.getWritableDatabase().query(MSG_TABLE_NAME, null, "msgMobile = ? and msgTime = ?", new String[]{mobile,msgTime}, null, null, "msgTime desc");
		    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			c.moveToFirst();
			while(!c.isAfterLast()){
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("msgId", c.getString(0));
				map.put("msgFlag",c.getString(1));
				map.put("time",c.getString(2));
				map.put("title",c.getString(3));
				map.put("msgType",c.getString(4));
				map.put("img",null);
				list.add(map);
				c.moveToNext();
			}
			c.close();
			return list;
	}
	public void delete(String msgTime,String mobile){
		// Removes every row of this mobile with exactly this msgTime, whatever its msgId.
		this.getWritableDatabase().delete(MSG_TABLE_NAME, "msgMobile = ? and msgTime=?",
				new String[] { mobile,msgTime });
	}
}
