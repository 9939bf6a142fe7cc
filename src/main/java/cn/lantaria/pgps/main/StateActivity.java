/*
 * Shows a status list for the signed-in user, built from three local sources: the first user
 * record for the current mobile number, the positioning start and end times in the "PGPS_MAP_TYPE"
 * preferences, and today's sign record. refreshData reads all three and turns them into nine
 * title/value rows for the ListView, using placeholder text wherever a value is missing. It runs
 * once on creation and again on each tap of the refresh button. mobileInfo fetches an address text
 * for a coordinate pair over HTTP, saves it on the user's record and returns it.
 */
package cn.lantaria.pgps.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lantaria.pgps.sql.SignOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.HttpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateActivity extends Activity{

	TextView stateSateCountTxt;// 当前状态属性
	TextView stateTimeTxt;// 开始定位的时间

	TextView stateLngTxt;// 终点经纬度
	TextView stateLatTxt;// 终点经纬度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.state);

		ImageButton state_refresh_btn = (ImageButton) findViewById(R.id.state_refresh_btn); 
		// Each tap rebuilds the whole adapter from storage, so anything written since the last
		// refresh shows up.
		state_refresh_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshData();
					}
				});
		
		Button state_back_btn = (Button) findViewById(R.id.state_back_btn); // 返回按钮
		state_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StateActivity.this.finish();
			}
		});

		refreshData();

		// Adds this screen to the application's shared activity list; onDestroy removes it, so the
		// two calls must stay paired.
		MyApplication.getInstance(this);
		MyApplication.activitylist.add(this);
	}

	/**
	 * The query sends lng before lat. The response is read as GBK, and carriage returns and
	 * newlines are stripped before the trimmed text is saved for the current mobile number and
	 * returned.
	 */
	public String mobileInfo(String latStr, String lngStr) { // 服务定位器获取地址解析
		String url = "http://203.0.113.10:89/posinfo/MapInfo?lng=" + lngStr
				+ "&lat=" + latStr + "&svrid=-1&vhcid=-1";
		String loaction = HttpUtil.getHttpGet(url, "GBK").replaceAll("\r", "")
				.replaceAll("\n", "").toString().trim();
		UserOpenHelper userOpenHelper = new UserOpenHelper(this,
				"pgps_user.db", 1);
		try {
			if (PgpsUserData.getInstance().provider != null
					&& PgpsUserData.getInstance().provider != "") {
				userOpenHelper.update(PgpsUserData.getInstance().userMobile,
						loaction, "");
			} else {
				userOpenHelper.update(PgpsUserData.getInstance().userMobile,
						loaction, "");
			}
		} catch (Exception e) {
			userOpenHelper.update(PgpsUserData.getInstance().userMobile,
					loaction, "");
		}
		// The helper is opened per call and closed only after the update, so each call pays for
		// its own database open.
		userOpenHelper.close();
		return loaction;
	}

	private void refreshData() {
		UserOpenHelper userOpenHelper = new UserOpenHelper(this,
				"pgps_user.db", 1);
		// Only the first returned row is used; any further rows are ignored.
		List<Map<String, Object>> userlist = userOpenHelper
				.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();
		// These defaults stay in place when there is no row or the row has no coordinates.
		String sateCount = "0";
		String gpsTime = "未定位";
		String userLng = "0.0";
		String userLat = "0.0";
		String posinfo = "未定位";
		if (userlist.size() > 0) {
			Map<String, Object> mapObj = userlist.get(0);
			// Satellite count, fix time and position text are read only when both coordinates are
			// present.
			if (mapObj.get("userLng") != null && mapObj.get("userLat") != null) {
				sateCount = mapObj.get("sateCount").toString();
				gpsTime = mapObj.get("gpsTime").toString();
				userLng = mapObj.get("userLng").toString();
				userLat = mapObj.get("userLat").toString();
				posinfo = mapObj.get("posinfo").toString();
			}
		}

		ListView stateListView = (ListView) findViewById(R.id.stateListView);

		// Rows are added in a fixed order, which is also their order on screen.
		ArrayList<Map<String, Object>> maplist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "卫星颗数");
		map.put("time", sateCount + "");
		maplist.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("title", "定位时间");
		map1.put("time", gpsTime);
		maplist.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("title", "经度");
		map2.put("time", userLng);
		maplist.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("title", "纬度");
		map3.put("time", userLat);
		maplist.add(map3);

		// A missing preference yields an empty string, so that row shows a blank value rather than
		// a placeholder.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"PGPS_MAP_TYPE", Context.MODE_PRIVATE);
		String PositInTime = sharedPreferences.getString("PositInTime", "");
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("title", "起始定位时间");
		map4.put("time", PositInTime);
		maplist.add(map4);

		String PositOutTime = sharedPreferences.getString("PositOutTime", "");
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("title", "结束定位时间");
		map5.put("time", PositOutTime);
		maplist.add(map5);

		String signInTime = "未签到";
		String signOutTime = "未签退";
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The date is eight digits (four-digit year, then month, then day), so only today's sign
		// record is found; an earlier day's sign-in leaves the placeholder.
		String date = sdf.format(new Date());

		SignOpenHelper signOpenHelper = new SignOpenHelper(this, "sign.db", 1); // sign.db
		List<Map<String, Object>> signlist = signOpenHelper.query(
				PgpsUserData.getInstance().userMobile, date);
		signOpenHelper.close();
		// Either sign time keeps its placeholder when its column is null, independently of the
		// other.
		if (signlist.size() > 0) {
			Map<String, Object> signMap = signlist.get(0);
			if (signMap.get("signInTime") != null) {
				signInTime = signMap.get("signInTime").toString();
			}
			if (signMap.get("signOutTime") != null) {
				signOutTime = signMap.get("signOutTime").toString();
			}
		}

		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("title", "签到时间");
		map6.put("time", signInTime);
		maplist.add(map6);

		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("title", "签退时间");
		map7.put("time", signOutTime);
		maplist.add(map7);

		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("title", "当前位置");
		map8.put("time", posinfo);
		maplist.add(map8);

		// Every row uses the same two keys: "title" fills stateContent and "time" fills stateTime.
		SimpleAdapter adapter = new SimpleAdapter(this, maplist,
				R.layout.state_list_item, new String[] { "title", "time" },
				new int[] { R.id.stateContent, R.id.stateTime });

		stateListView.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
	}
}
