/*
 * Holds app-wide state in one shared object of public mutable fields, which callers reach through
 * getInstance. These fields are user and terminal identity, server address, an important location
 * to watch, customer lists, map and location objects, and pending intents. The first call to
 * getInstance creates the object, and later calls return the same one for as long as the static
 * field is kept.
 */
package cn.lantaria.pgps.staticdata;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.SimpleAdapter;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
     * 【名称】:PgpsUserData
     * 描述: 全局访问数据
     */
public class PgpsUserData {

	public static PgpsUserData pgpsUserData;
	/**
	 * The object is created lazily on the first call. Because the field is public, any code can
	 * also replace it directly.
	 */
	public static PgpsUserData getInstance() {
		if(pgpsUserData==null){
			pgpsUserData=new PgpsUserData();
		}
		return pgpsUserData;
	}
	
	//Adapter
	public SimpleAdapter adapter;
	
	public String userId;
	//手机号
	public String userMobile;
	//终端号
	public String tmnNum;
		
	
		
	
	//重发时间间隔
	public String reIntval;
	
	//userIP
	public String userIP;
	//userPort
	public String userPort;
	
	// 要关注的重要地点
	public Boolean isImportance;

	public String importancename;
	public Double importancelat;
	public Double importancelng;
	public int importanceid;
	public Double importanceradius;
	
	public String staticdate;
	
	/**
	 * This field starts as false, whereas the Boolean fields without an initializer, such as
	 * powerBoot and pmsNohup, start as null. Unboxing one of those before it is set throws.
	 */
	public Boolean nohup = false;
	//开机状态
	public Boolean powerBoot;
	
	//客户列表
	public List<Integer> custIds = new ArrayList<Integer>();
	public List<String> custNames = new ArrayList<String>();
	public List<String> Phones = new ArrayList<String>();
	
	public Boolean isgps = true;
	
	public Boolean pmsNohup ;
	//开机powerBoot
	public Boolean pmsPowerBoot;
	
	public boolean week;
	
	public String gpstime;

	/**
	 * This starts as an empty string rather than null.
	 */
	public String empIds = "";	
	
	public String cityCode;
	
	/**
	 * The getter and setter read and write the same field that is also public.
	 */
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	
	public String SITR;
	public String SOTR;
	public String PositInTime;
	public String PositOutTime;
	public String signInTime;
	public String signOutTime;

	public String address;
	
	public Marker marker;
	/*gaode*/
	public AMapLocation newamaplocation;
	public String provider;
	
	public PendingIntent pendingIntent;
	public PendingIntent pendingClearSignIntent;
	public PendingIntent pendingcheckNetIntent;
	public Intent recvIntent;
	
}
