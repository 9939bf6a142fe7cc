/*
 * Shows a map screen with the user's own device position, selected employees' last positions,
 * customer markers and custom marks, and lets the user pick employees from a department tree,
 * message them and open their track view. Startup work runs from LoadAsyncTask: it places the own
 * marker from the local database, then requests the department tree, customers and marks over
 * HTTP. The empIds string, shared through PgpsUserData, decides whose positions are fetched, both
 * on demand and by a background thread that posts to the handler every minute. Broadcast receivers
 * registered in onCreate refresh the own marker when a new fix arrives, and onDestroy unregisters
 * them and interrupts the thread.
 */
package cn.lantaria.pgps.main;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.tree.Node;
import cn.lantaria.pgps.tree.ToolbarAdapter;
import cn.lantaria.pgps.tree.TreeAdapter;
import cn.lantaria.pgps.util.AMapUtil;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.HttpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnInfoWindowClickListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own tree-row click listener, marker and info-window click listener and
 * info-window adapter, and all four are wired to aMap and the tree ListView in onCreate and
 * showPopupWindow.
 */
public class GridMapActivity extends FragmentActivity implements
		OnItemClickListener, OnMarkerClickListener, OnInfoWindowClickListener,
		InfoWindowAdapter {

	/**
	 * Map obtained from the SupportMapFragment in onCreate; every marker operation in this class
	 * goes through it, so it must be set before any task or receiver callback runs.
	 */
	private AMap aMap;

	private Context context;
	/**
	 * mobile is the device number used as the key for the local position lookup; when it is null
	 * or empty the lookup methods refill it from PgpsUserData.userMobile.
	 */
	private String ip, mobile;
	private String port;

	/**
	 * Spinner shown while a mass message is being sent; sendMsg creates a new one each time and
	 * the success callback of sendAllMsg cancels it.
	 */
	private ProgressDialog proDialog;
	/**
	 * Both receivers are kept in fields so onDestroy can unregister exactly the instances
	 * registered in onCreate; the null checks there skip one that was never created.
	 */
	private UpdateLocBroadcastReceiver updateLocBroadcastReceiver = null;
	private PostionTimeBroadcastReceiver postionTimeBroadCast = null;
	/**
	 * Created during field initialisation on the thread that builds the activity, so handleMessage
	 * runs there and may touch the map; ThreadMobileEmpLatLng sends it message 1 once a minute.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The request goes ahead when either the shared PgpsUserData.empIds or this
				// activity's empIds is non-blank, but the value posted is always this activity's
				// empIds field.
				if ((PgpsUserData.getInstance().empIds.trim().length() > 0 || empIds
						.trim().length() > 0)) {
					getMobileEmpLatLng(empIds);
				}
			}
		}
	};

	/**
	 * Row of toolbar buttons inside the employee-tree popup; cached from the first popup view
	 * inflated and rebuilt by setToolBar on each showPopupWindow call.
	 */
	private LinearLayout toolBar;

	/**
	 * Tree adapter built once by EmpDeptAsyncTask from root; while it is null the contacts button
	 * loads the tree instead of opening the popup.
	 */
	private TreeAdapter ta;
	/**
	 * Marker for this device's own position, created on the first successful database lookup and
	 * afterwards moved and retitled; it is also published as PgpsUserData.marker.
	 */
	private Marker EmpMarker;
	/**
	 * List inside the popup that shows ta; its row clicks expand or collapse tree nodes through
	 * onItemClick.
	 */
	private ListView code_list;

	/**
	 * Wires the map and every button, then starts loading data, registers both receivers and
	 * launches the one-minute refresh thread; onDestroy undoes the registrations and the thread in
	 * reverse.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridmap);

		// The map is fetched only when the field is still null; clear runs only when
		// AMapUtil.checkReady approves, while the listener calls below use aMap regardless.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				aMap.clear();
			}
		}
		context = this;
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
		// Fixed starting view at zoom 6 until a position lookup moves the camera to zoom 13.
		LatLng centerpoint = new LatLng(37.926868, 100.458984);
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerpoint, 6));

		// Registers the activity in MyApplication's activity list; onDestroy calls
		// MyApplication.removeActivity to drop it again.
		MyApplication.getInstance(GridMapActivity.this);
		MyApplication.activitylist.add(GridMapActivity.this);

		// Server address and device number are copied once here from the shared user data; the
		// HTTP methods below read userIP from PgpsUserData again each time instead of using ip.
		ip = PgpsUserData.getInstance().userIP;
		port = PgpsUserData.getInstance().userPort;
		mobile = PgpsUserData.getInstance().userMobile;

		contract = (Button) findViewById(R.id.lxrId);

		ImageButton mobtn = (ImageButton) findViewById(R.id.gmoLocation);
		// Locate button: re-reads the own position from the local database and, when employees are
		// selected, re-requests their positions.
		mobtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RefreshmobileLocation();
				if ((PgpsUserData.getInstance().empIds.trim().length() > 0 || empIds
						.trim().length() > 0)) {
					getMobileEmpLatLng(empIds);
				}
			}

		});

		// Back returns to FuncActivity and finishes this activity, so onDestroy runs and the
		// receivers and thread are released.
		Button sysmap_back_btn = (Button) this.findViewById(R.id.gmap_back_btn);
		sysmap_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent backIntent = new Intent(GridMapActivity.this,
						FuncActivity.class);
				startActivity(backIntent);
				finish();
			}
		});

		Button ptdt = (Button) this.findViewById(R.id.ptId);
		ptdt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 矢量地图模式
				aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				aMap.setTrafficEnabled(false);
			}
		});

		Button wxdt = (Button) this.findViewById(R.id.wxId);
		wxdt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 卫星地图模式
				aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				aMap.setTrafficEnabled(false);
			}
		});

		// Mass-message button opens the compose dialog only when some recipients are selected;
		// with none it shows a hint asking to choose recipients and stops.
		Button sendallempbtn = (Button) this.findViewById(R.id.sendallempbtn);
		sendallempbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((PgpsUserData.getInstance().empIds.trim().length() > 0 || empIds
						.trim().length() > 0)) {
					editMSGWindow("群发消息");
				} else {
					HelpUtil.makeText(context, "提示:请选择消息接收人");
					return;
				}
			}
		});

		// Contacts button: with the tree adapter ready it opens the tree popup at once; otherwise
		// it shows a loading hint and calls getEmpDept(1), whose task opens the popup once the
		// adapter exists.
		contract.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ta != null) {
					showPopupWindow(GridMapActivity.this, v);
				} else {
					HelpUtil.makeText(GridMapActivity.this, "提示:正在加载数据...");
					getEmpDept(1);
				}

			}
		});

		// Runs the startup loads in LoadAsyncTask.onPostExecute, after this method has finished
		// wiring the map and buttons.
		LoadAsyncTask load = new LoadAsyncTask();
		load.execute(0);

		IntentFilter intentFilter = new IntentFilter();// 创建IntentFilter对象
		intentFilter.addAction("cn.pgps.broadcast.UpdateLocReceiver");
		updateLocBroadcastReceiver = new UpdateLocBroadcastReceiver();
		registerReceiver(updateLocBroadcastReceiver, intentFilter);// 注册Broadcast

		IntentFilter postionTimeFilter = new IntentFilter();// 创建IntentFilter对象
		postionTimeFilter.addAction("cn.pgps.broadcast.PostionTimeReceiver");
		postionTimeBroadCast = new PostionTimeBroadcastReceiver();
		registerReceiver(postionTimeBroadCast, postionTimeFilter);// 注册Broadcast

		// The thread is kept in empLatLngThread so onDestroy can interrupt it; its run loop
		// returns when the sleep is interrupted.
		ThreadMobileEmpLatLng threadmel = new ThreadMobileEmpLatLng();
		empLatLngThread = new Thread(threadmel);
		empLatLngThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Removes the activity from MyApplication, unregisters both receivers and interrupts the
	 * refresh thread, matching the set-up done in onCreate.
	 */
	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
		if (updateLocBroadcastReceiver != null) {
			unregisterReceiver(updateLocBroadcastReceiver);
		}
		if (postionTimeBroadCast != null) {
			unregisterReceiver(postionTimeBroadCast);
		}
		if (empLatLngThread != null) {
			empLatLngThread.interrupt();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the newest stored fix for the device from the local database "pgps_user.db" and places
	 * or moves the own marker, then syncs address, time, provider, number and marker into
	 * PgpsUserData and centres the camera on the marker at zoom 13. It is run by
	 * mobileLocationAsyncTask whenever an UpdateLocReceiver broadcast arrives.
	 */
	public void mobileLocation() {
		UserOpenHelper userOpenHelper = null;
		List<Map<String, Object>> list = null;
		try {
			userOpenHelper = new UserOpenHelper(GridMapActivity.this,
					"pgps_user.db", 1);
			if (userOpenHelper != null) {
				// Falls back to the number held in PgpsUserData when this activity has none yet;
				// without any number no query runs and the method ends with the "no current
				// position" toast.
				if ((mobile == null || mobile == "")
						&& (PgpsUserData.getInstance().userMobile != null && PgpsUserData
								.getInstance().userMobile != "")) {
					mobile = PgpsUserData.getInstance().userMobile;
				}
				if (mobile != null && mobile != "") {
					list = userOpenHelper.query(mobile);
				}
				// The helper is closed on the normal path here and on the exception path in the
				// catch block, so the database is not left open either way.
				if (userOpenHelper != null) {
					userOpenHelper.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (userOpenHelper != null) {
				userOpenHelper.close();
			}
		}
		// A missing or empty result set stops the method with a toast; only the first row returned
		// by query is used.
		if (list == null || list.size() <= 0) {
			showMsg("未获取到当前位置.");
			return;
		}
		// Both coordinate strings must be non-empty; otherwise the else branch shows the same
		// toast and nothing on the map changes.
		Map<String, Object> map = list.get(0);
		if ((HelpUtil.convertMapStrKey(map, "userLng").length() > 0)
				&& (HelpUtil.convertMapStrKey(map, "userLat").length() > 0)) {
			String lngStr = HelpUtil.convertMapStrKey(map, "userLng")
					.toString();
			String latStr = HelpUtil.convertMapStrKey(map, "userLat")
					.toString();
			String gpsTime = HelpUtil.convertMapStrKey(map, "gpsTime")
					.toString();
			String posinfo = HelpUtil.convertMapStrKey(map, "posinfo")
					.toString();
			String userMobile = HelpUtil.convertMapStrKey(map, "userMobile")
					.toString();
			// Parsed coordinates are kept in poilat and poilng; the LatLng takes latitude first,
			// so the stored userLat becomes the first argument.
			poilng = HelpUtil.convertDoubleKey(lngStr);
			poilat = HelpUtil.convertDoubleKey(latStr);

			LatLng lastGeoPoint = new LatLng(this.poilat, this.poilng);

			try {

				// First fix creates the marker with the man_online icon; later fixes only move it
				// and rewrite its title. The marker object is set to userId, which render later
				// parses as the empId for the track button.
				if (EmpMarker == null) {
					EmpOptions = new MarkerOptions();
					EmpOptions.position(lastGeoPoint);
					EmpOptions.title("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));
					EmpOptions = HelpUtil.updateMarkerOptions(GridMapActivity.this,
							EmpOptions, R.drawable.man_online,
							PgpsUserData.getInstance().userMobile);
					EmpMarker = aMap.addMarker(EmpOptions);
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
				} else {
					EmpMarker.setTitle("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));
					EmpMarker.setPosition(lastGeoPoint);
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
				}

				// After the create-or-update step the icon is chosen from the provider sent by the
				// broadcast: a provider containing "gps" gives marker_gps, any other value
				// marker_jizhan.
				if (EmpMarker != null) {
					if (EmpMarker != null) {
						if (provider != null
								&& provider.trim().indexOf("gps") > -1) {
							EmpMarker.setIcon(HelpUtil.updateMarkerIcon(
									GridMapActivity.this, R.drawable.marker_gps,
									PgpsUserData.getInstance().userMobile));
						} else {
							EmpMarker.setIcon(HelpUtil.updateMarkerIcon(
									GridMapActivity.this, R.drawable.marker_jizhan,
									PgpsUserData.getInstance().userMobile));
						}
					}

					// Each field flows both ways: a non-empty fresh value is stored in
					// PgpsUserData, an empty one is replaced by the stored value so the title
					// still shows the last known address, time and provider.
					if (!posinfo.equals("")) {
						PgpsUserData.getInstance().address = posinfo;
					} else if (PgpsUserData.getInstance().address.length() > 0) {
						posinfo = PgpsUserData.getInstance().address;
					}

					if (gpsTime != "") {
						PgpsUserData.getInstance().gpstime = gpsTime;
					} else if (PgpsUserData.getInstance().gpstime.length() > 0) {
						gpsTime = PgpsUserData.getInstance().gpstime;
					}

					if (provider != "") {
						PgpsUserData.getInstance().provider = provider;
					} else if (PgpsUserData.getInstance().provider.length() > 0) {
						provider = PgpsUserData.getInstance().provider;
					}
					if (userMobile != "") {
						PgpsUserData.getInstance().tmnNum = userMobile;
					}

					// Publishes the marker so other code holding PgpsUserData can reach the same
					// map marker.
					PgpsUserData.getInstance().marker = EmpMarker;

					// Title is rebuilt after the fallbacks so it shows the values actually kept;
					// getInfoWindow recognises this marker by the "设备" label at the start.
					EmpMarker.setTitle("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));

				} else if (PgpsUserData.getInstance().marker != null) {

					// Reached only when EmpMarker is null after the block above; it adopts the
					// marker already stored in PgpsUserData and gives it the man_online icon in
					// both branches.
					EmpMarker = PgpsUserData.getInstance().marker;

					if (EmpMarker != null) {

						if (PgpsUserData.getInstance().provider != null
								&& provider.trim().indexOf("gps") > -1) {
							PgpsUserData.getInstance().marker
									.setIcon(HelpUtil.updateMarkerIcon(
											GridMapActivity.this,
											R.drawable.man_online,
											PgpsUserData.getInstance().userMobile));
						} else {
							PgpsUserData.getInstance().marker
									.setIcon(HelpUtil.updateMarkerIcon(
											GridMapActivity.this,
											R.drawable.man_online,
											PgpsUserData.getInstance().userMobile));
						}
					}
				}
				// Any exception in the marker block is caught and ignored, leaving the map as it
				// was at that point.
				if (EmpMarker != null) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							EmpMarker.getPosition(), 13));
					EmpMarker.showInfoWindow();
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
				}

			} catch (Exception e) {
			}

		} else {
			showMsg("未获取到当前位置.");
		}
	}

	/**
	 * Same lookup and marker update as mobileLocation, used at startup and by the locate button.
	 * Two differences: the camera also moves right after the marker is first created, and the
	 * fallback branch that adopts PgpsUserData.marker picks marker_gps or marker_jizhan instead of
	 * man_online.
	 */
	public void RefreshmobileLocation() {
		UserOpenHelper userOpenHelper = null;
		List<Map<String, Object>> list = null;
		try {
			userOpenHelper = new UserOpenHelper(GridMapActivity.this,
					"pgps_user.db", 1);
			if (userOpenHelper != null) {
				if ((mobile == null || mobile == "")
						&& (PgpsUserData.getInstance().userMobile != null && PgpsUserData
								.getInstance().userMobile != "")) {
					mobile = PgpsUserData.getInstance().userMobile;
				}
				if (mobile != null && mobile != "") {
					list = userOpenHelper.query(mobile);
				}
				if (userOpenHelper != null) {
					userOpenHelper.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (userOpenHelper != null) {
				userOpenHelper.close();
			}
		}
		if (list == null || list.size() <= 0) {
			showMsg("未获取到当前位置.");
			return;
		}
		Map<String, Object> map = list.get(0);
		if ((HelpUtil.convertMapStrKey(map, "userLng").length() > 0)
				&& (HelpUtil.convertMapStrKey(map, "userLat").length() > 0)) {
			String lngStr = HelpUtil.convertMapStrKey(map, "userLng")
					.toString();
			String latStr = HelpUtil.convertMapStrKey(map, "userLat")
					.toString();
			String gpsTime = HelpUtil.convertMapStrKey(map, "gpsTime")
					.toString();
			String posinfo = HelpUtil.convertMapStrKey(map, "posinfo")
					.toString();
			String userMobile = HelpUtil.convertMapStrKey(map, "userMobile")
					.toString();
			poilng = HelpUtil.convertDoubleKey(lngStr);
			poilat = HelpUtil.convertDoubleKey(latStr);

			LatLng lastGeoPoint = new LatLng(this.poilat, this.poilng);

			try {

				if (EmpMarker == null) {
					EmpOptions = new MarkerOptions();
					EmpOptions.position(lastGeoPoint);
					EmpOptions.title("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));
					EmpOptions = HelpUtil.updateMarkerOptions(GridMapActivity.this,
							EmpOptions, R.drawable.man_online,
							PgpsUserData.getInstance().userMobile);
					EmpMarker = aMap.addMarker(EmpOptions);
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
					// Camera moves as soon as the marker first exists; the move after the update
					// block repeats it at the same zoom 13.
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							EmpMarker.getPosition(), 13));
				} else {
					EmpMarker.setTitle("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));
					EmpMarker.setPosition(lastGeoPoint);
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
				}

				if (EmpMarker != null) {
					if (EmpMarker != null) {
						if (provider != null
								&& provider.trim().indexOf("gps") > -1) {
							EmpMarker.setIcon(HelpUtil.updateMarkerIcon(
									GridMapActivity.this, R.drawable.marker_gps,
									PgpsUserData.getInstance().userMobile));
						} else {
							EmpMarker.setIcon(HelpUtil.updateMarkerIcon(
									GridMapActivity.this, R.drawable.marker_jizhan,
									PgpsUserData.getInstance().userMobile));
						}
					}

					if (!posinfo.equals("")) {
						PgpsUserData.getInstance().address = posinfo;
					} else if (PgpsUserData.getInstance().address.length() > 0) {
						posinfo = PgpsUserData.getInstance().address;
					}

					if (gpsTime != "") {
						PgpsUserData.getInstance().gpstime = gpsTime;
					} else if (PgpsUserData.getInstance().gpstime.length() > 0) {
						gpsTime = PgpsUserData.getInstance().gpstime;
					}

					if (provider != "") {
						PgpsUserData.getInstance().provider = provider;
					} else if (PgpsUserData.getInstance().provider.length() > 0) {
						provider = PgpsUserData.getInstance().provider;
					}
					if (userMobile != "") {
						PgpsUserData.getInstance().tmnNum = userMobile;
					}

					PgpsUserData.getInstance().marker = EmpMarker;

					EmpMarker.setTitle("设备:" + userMobile + "\n时间:" + gpsTime
							+ "\n模式:" + provider + "\n地址:"
							+ posinfo.replace(" ", ""));

				} else if (PgpsUserData.getInstance().marker != null) {

					EmpMarker = PgpsUserData.getInstance().marker;

					if (EmpMarker != null) {

						if (PgpsUserData.getInstance().provider != null
								&& provider.trim().indexOf("gps") > -1) {
							PgpsUserData.getInstance().marker
									.setIcon(HelpUtil.updateMarkerIcon(
											GridMapActivity.this,
											R.drawable.marker_gps,
											PgpsUserData.getInstance().userMobile));
						} else {
							PgpsUserData.getInstance().marker
									.setIcon(HelpUtil.updateMarkerIcon(
											GridMapActivity.this,
											R.drawable.marker_jizhan,
											PgpsUserData.getInstance().userMobile));
						}
					}
				}
				if (EmpMarker != null) {
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							EmpMarker.getPosition(), 13));
					EmpMarker.showInfoWindow();
					EmpMarker.setObject(PgpsUserData.getInstance().userId);
				}

			} catch (Exception e) {
			}

		} else {
			showMsg("未获取到当前位置.");
		}
	}

	/**
	 * Contacts button, kept as a field so EmpDeptAsyncTask can anchor the popup to it when the
	 * tree finishes loading with type 1.
	 */
	private Button contract = null;
	private PopupWindow popemptree;

	/**
	 * Opens the employee tree as a full-screen popup under parent. The PopupWindow, toolBar and
	 * code_list are made from the first inflated view and reused on later calls; each call
	 * reattaches ta, rebuilds the toolbar and adds a touch listener to the newly inflated view.
	 */
	public void showPopupWindow(Context context, View parent) {
		final View vPopupWindow = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.poptree, null, false);

		if (popemptree == null) {
			popemptree = new PopupWindow(vPopupWindow, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
		}

		if (toolBar == null) {
			toolBar = (LinearLayout) vPopupWindow.findViewById(R.id.toolBar);
		}

		if (code_list == null) {
			code_list = (ListView) vPopupWindow.findViewById(R.id.code_list);
		}

		// Row clicks go to this activity's onItemClick, which expands or collapses the tapped
		// node.
		code_list.setOnItemClickListener(GridMapActivity.this);

		if (code_list != null && ta != null) {
			code_list.setAdapter(ta);
		}

		// Four toolbar cells with labels only at positions 0 (confirm) and 3 (cancel); setToolBar
		// reacts to clicks on exactly those two positions.
		String[] toolBarNames = new String[] { "确定", "", "", "取消" };
		int[] toolBarPositions = new int[] { 0, 3 };
		setToolBar(toolBarNames, toolBarPositions, popemptree);

		popemptree.showAsDropDown(parent);

		popemptree.setFocusable(true);

		// A release above the top of pop_layout dismisses the popup; returning true consumes every
		// touch on this view.
		vPopupWindow.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = vPopupWindow.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						popemptree.dismiss();
					}
				}
				return true;
			}

		});

		popemptree.update();

	}

	/**
	 * Launches another app's activity by class name built as packageName + "." + appname, so
	 * ("a.b", "C") targets a.b.C; NEW_TASK starts it in its own task.
	 */
	private void openApp(String packageName, String appname) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(packageName, packageName + "."
				+ appname);

		intent.setComponent(cn);
		startActivity(intent);
	}

	/**
	 * Replaces the popup toolbar with a four-column grid whose confirm cell turns the checked tree
	 * leaves into the comma-separated empIds string and requests their positions, and whose cancel
	 * cell only closes the popup.
	 */
	private void setToolBar(String[] name_array, int[] pos_array,
			final PopupWindow popemptree) {

		toolBar.removeAllViews();

		GridView toolbarGrid = new GridView(this);
		toolbarGrid.setNumColumns(4);
		toolbarGrid.setGravity(Gravity.CENTER);
		ToolbarAdapter adapter = new ToolbarAdapter(this, name_array, null,
				pos_array);
		toolbarGrid.setAdapter(adapter);

		toolbarGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				switch (position) {

				case 0:
					// Confirm starts from an empty selection: old employee markers are removed
					// from the map and emplist is cleared before the new selection is collected.
					empIds = "";
					if (emplist != null && emplist.size() > 0) {
						Iterator<Integer> iter = emplist.keySet().iterator();
						while (iter.hasNext()) {
							Integer key = iter.next();
							Marker mark = emplist.get(key);
							mark.remove();
						}
						emplist.clear();
					}

					// Only checked leaf nodes whose value has no "d" are taken; checked leaves
					// "12" and "35" give empIds "12,35", and the comma goes in only before a
					// second or later value.
					if (code_list != null) {
						List<Node> nodes = ((TreeAdapter) code_list
								.getAdapter()).getSeletedNodes();
						if (nodes != null && nodes.size() > 0) {
							for (int i = 0; i < nodes.size(); i++) {
								Node n = nodes.get(i);
								if (n.isLeaf()
										&& n.getValue().indexOf("d") == -1) {
									if (!empIds.equals("")) {
										empIds += ",";
									}
									empIds += n.getValue();
								}
							}
						}
					}

					// Positions are requested only when something was selected, but the shared
					// PgpsUserData.empIds is overwritten either way, so confirming with nothing
					// checked clears the selection everywhere.
					if (!empIds.equals("") && empIds.trim().length() > 0) {
						HelpUtil.makeText(oThis, "提示:正在解析数据...");
						getMobileEmpLatLng(empIds);
					}

					PgpsUserData.getInstance().empIds = empIds;

					if (popemptree != null) {
						popemptree.dismiss();
					}
					break;
				// Cancel closes the popup and leaves empIds and the markers unchanged.
				case 3:
					if (popemptree != null) {
						popemptree.dismiss();
					}
					break;
				}
			}

		});

		toolBar.addView(toolbarGrid);
	}

	/**
	 * Selected employee ids as a comma-separated string, seeded from PgpsUserData when the
	 * activity object is built and rewritten by the toolbar confirm.
	 */
	private String empIds = PgpsUserData.getInstance().empIds;
	/**
	 * Reference to this activity used inside inner classes for toasts and as the TreeAdapter
	 * context.
	 */
	private GridMapActivity oThis = GridMapActivity.this;
	/**
	 * Root of the department tree built by getTree and handed to TreeAdapter by EmpDeptAsyncTask.
	 */
	private Node root = null;

	/**
	 * Builds the Node tree from the server's nested JSON down to four levels below root. Entries
	 * whose id contains "d" and whose isleaf is false become departments; entries whose id
	 * contains "e" with isleaf true become employees whose node value is the JSON "value".
	 * Employees directly under the root object are not added.
	 */
	public void getTree(JSONObject empsjson) {
		if (empsjson == null)
			return;

		// Root uses the JSON "text" as label and "id" as value. Its parentnode slot serves as a
		// cursor: each new department is stored there, and deeper employees are added to the node
		// it currently holds.
		root = new Node(HelpUtil.convertStrKey(empsjson, "text"),
				HelpUtil.convertStrKey(empsjson, "id"));
		root.setIcon(R.drawable.zgs);
		root.setLeaf(false);
		root.setParentnode(root);
		// A root without ChildNodes leaves a tree holding only the root node.
		if (HelpUtil.convertJSONArrayKey(empsjson, "ChildNodes") == null
				|| HelpUtil.convertJSONArrayKey(empsjson, "ChildNodes").length() <= 0) {
			return;
		}
		for (int i = 0; i < HelpUtil.convertJSONArrayKey(empsjson, "ChildNodes")
				.length(); i++) {
			// Each top-level child is parsed in its own try, so a malformed entry drops only the
			// rest of that child's subtree and the loop continues with the next one.
			try {
				JSONObject empsjson1 = HelpUtil.convertJSONArrayKey(empsjson,
						"ChildNodes").getJSONObject(i);

				if (HelpUtil.convertStrKey(empsjson1, "id").indexOf("d") > -1
						&& !HelpUtil.convertBooleanKey(empsjson1, "isleaf")) {
					Node root1 = new Node(
							HelpUtil.convertStrKey(empsjson1, "text"),
							HelpUtil.convertStrKey(empsjson1, "id"));
					root1.setParent(root);
					root1.setIcon(R.drawable.bm);
					root1.setLeaf(false);
					root.add(root1);
					// Cursor now points at this level-1 department, so its direct employees are
					// added to it until a deeper department moves the cursor.
					root.setParentnode(root1);

					if (HelpUtil.convertJSONArrayKey(empsjson1, "ChildNodes") != null
							&& HelpUtil.convertJSONArrayKey(empsjson1,
									"ChildNodes").length() > 0) {
						for (int j = 0; j < HelpUtil.convertJSONArrayKey(
								empsjson1, "ChildNodes").length(); j++) {
							JSONObject empsjson2 = HelpUtil.convertJSONArrayKey(
									empsjson1, "ChildNodes").getJSONObject(j);
							if (HelpUtil.convertStrKey(empsjson2, "id")
									.indexOf("e") > -1
									&& HelpUtil.convertBooleanKey(empsjson2,
											"isleaf")) {
								// Level-2 employee: its parent reference is set to root1, and it
								// is added to the node currently held by the cursor.
								Node n1 = new Node(HelpUtil.convertStrKey(
										empsjson2, "text"),
										HelpUtil.convertStrKey(empsjson2,
												"value"));
								n1.setParent(root1);
								n1.setLeaf(true);
								n1.setIcon(R.drawable.yg);
								root.getParentnode().add(n1);
							} else if (HelpUtil.convertStrKey(empsjson2, "id")
									.indexOf("d") > -1
									&& !HelpUtil.convertBooleanKey(empsjson2,
											"isleaf")) {
								Node root2 = new Node(HelpUtil.convertStrKey(
										empsjson2, "text"),
										HelpUtil.convertStrKey(empsjson2, "id"));
								root2.setParent(root1);
								root2.setLeaf(false);
								root2.setIcon(R.drawable.bm);
								root1.add(root2);
								// Level-2 department becomes the cursor, so employees found under
								// it at level 3 and 4 attach to it or to a deeper department
								// created after it.
								root.setParentnode(root2);

								if (HelpUtil.convertJSONArrayKey(empsjson2,
										"ChildNodes") != null
										&& HelpUtil.convertJSONArrayKey(
												empsjson2, "ChildNodes")
												.length() > 0) {
									for (int k = 0; k < HelpUtil
											.convertJSONArrayKey(empsjson2,
													"ChildNodes").length(); k++) {
										JSONObject empsjson3 = HelpUtil
												.convertJSONArrayKey(empsjson2,
														"ChildNodes")
												.getJSONObject(k);

										// At level 3 the department and employee checks are
										// separate ifs, and the ChildNodes scan below runs for any
										// level-3 entry that has children.
										if (HelpUtil.convertStrKey(empsjson3,
												"id").indexOf("d") > -1
												&& !HelpUtil.convertBooleanKey(
														empsjson3, "isleaf")) {
											Node root3 = new Node(HelpUtil
													.convertStrKey(empsjson3,
															"text"),
													HelpUtil.convertStrKey(
															empsjson3, "id"));
											root3.setParent(root2);
											root3.setLeaf(false);
											root3.setIcon(R.drawable.bm);
											root2.add(root3);
											root.setParentnode(root3);
										}

										if (HelpUtil.convertStrKey(empsjson3,
												"id").indexOf("e") > -1
												&& HelpUtil.convertBooleanKey(
														empsjson3, "isleaf")) {
											Node n2 = new Node(HelpUtil
													.convertStrKey(empsjson3,
															"text"),
													HelpUtil.convertStrKey(
															empsjson3, "value"));
											// Level-3 employees take the cursor node as both
											// parent and container, which is the department
											// created most recently at any depth.
											n2.setParent(root.getParentnode());
											n2.setLeaf(true);
											n2.setIcon(R.drawable.yg);
											root.getParentnode().add(n2);
										}

										// Level 4 holds only employees; department entries at this
										// depth are skipped.
										if (HelpUtil.convertJSONArrayKey(
												empsjson3, "ChildNodes") != null
												&& HelpUtil.convertJSONArrayKey(
														empsjson3, "ChildNodes")
														.length() > 0) {
											for (int p = 0; p < HelpUtil
													.convertJSONArrayKey(
															empsjson3,
															"ChildNodes")
													.length(); p++) {
												JSONObject empsjson4 = HelpUtil
														.convertJSONArrayKey(
																empsjson3,
																"ChildNodes")
														.getJSONObject(p);
												if (HelpUtil.convertStrKey(
														empsjson4, "id")
														.indexOf("e") > -1
														&& HelpUtil.convertBooleanKey(
																empsjson4,
																"isleaf")) {
													Node n3 = new Node(
															HelpUtil.convertStrKey(
																	empsjson4,
																	"text"),
															HelpUtil.convertStrKey(
																	empsjson4,
																	"value"));
													n3.setParent(root
															.getParentnode());
													n3.setIcon(R.drawable.yg);
													n3.setLeaf(true);
													root.getParentnode().add(n3);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts the user's empId to the department-list action and hands the parsed JSON to
	 * EmpDeptAsyncTask with type, which decides whether the popup opens once the tree is built: 1
	 * from the contacts button, 0 from the startup load.
	 */
	public void getEmpDept(final int type) {
		HttpUtils http = new HttpUtils();
		// Host comes from PgpsUserData.userIP with port 89 fixed in the URL, the same pattern used
		// by every request in this class.
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/ps/psAction_getMobileDeptList.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("empId", PgpsUserData.getInstance().userId);
		try {
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String result) {
							Toast.makeText(GridMapActivity.this, "请求失败",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							try {
								JSONObject empsjson = HelpUtil
										.getJSONObject(responseinfo.result);
								if (empsjson != null) {
									EmpDeptAsyncTask empdeptTask = new EmpDeptAsyncTask(
											empsjson, type);
									empdeptTask.execute(0);
								}
							} catch (Exception e) {
							}
						}
					});
		} catch (Exception e) {
		}

	}

	/**
	 * Options used only when the own marker is first created.
	 */
	private MarkerOptions EmpOptions;

	/**
	 * Posts the comma-separated empIds to the position action; on success EmpLastAsyncTask redraws
	 * the employee markers, on failure a "request failed" toast is shown.
	 */
	public void getMobileEmpLatLng(final String empIds) {
		HttpUtils http = new HttpUtils();
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/ps/psAction_getMobileEmpLatLng.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("empIds", empIds);
		try {
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String result) {
							Toast.makeText(GridMapActivity.this, "请求失败",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							String result = responseinfo.result;
							try {
								JSONObject emplastjson = HelpUtil
										.getJSONObject(result);
								if (emplastjson != null) {
									EmpLastAsyncTask elat = new EmpLastAsyncTask(
											emplastjson);
									elat.execute(0);
								}
							} catch (Exception e) {
							}

						}
					});
		} catch (Exception e) {
		}

	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Replaces the employee markers with the ones described in the server reply; the background
	 * step only checks that the JSON exists, and all map work happens in onPostExecute on the UI
	 * thread.
	 */
	class EmpLastAsyncTask extends AsyncTask<Integer, Boolean, Boolean> {

		private JSONObject emplastjson;

		public EmpLastAsyncTask(JSONObject emplastjson) {
			this.emplastjson = emplastjson;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			if (emplastjson != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == true) {
				try {
					// The reply must carry a "json" array; a missing key throws JSONException,
					// which is caught below, and an empty array returns early, leaving the old
					// markers on the map.
					JSONArray array = emplastjson.getJSONArray("json");
					if (array == null || array.length() <= 0) {
						return;
					}
					// Previous markers are hidden and removed from the map; their emplist entries
					// are not cleared here but overwritten by put for each empId in the new reply.
					if (emplist != null && emplist.size() > 0) {
						Iterator<Integer> iter = emplist.keySet().iterator();
						while (iter.hasNext()) {
							Integer key = iter.next();
							Marker mark = emplist.get(key);
							mark.hideInfoWindow();
							mark.remove();
						}
					}

					// Each entry's "lng" and "lat" give the position; a marker is added for every
					// entry, with icon and title taken from its fields.
					for (int i = 0; i < array.length(); i++) {
						Double lng = HelpUtil.convertDoubleKey(
								array.getJSONObject(i), "lng");
						Double lat = HelpUtil.convertDoubleKey(
								array.getJSONObject(i), "lat");
						LatLng lastGeoPoint = new LatLng(lat, lng);

						MarkerOptions eOptions = new MarkerOptions();
						eOptions.position(lastGeoPoint);

						// recvTime is compared against 10 through HelpUtil.compareToMinute; a
						// result of zero or less picks a coloured icon, gps or base-station style
						// by whether "cstate" contains "gps", and any larger result picks the
						// xjhuise icon.
						int m = HelpUtil.compareToMinute(
								HelpUtil.convertStrKey(array.getJSONObject(i),
										"recvTime"), 10);
						if (m <= 0) {
							if (HelpUtil
									.convertStrKey(array.getJSONObject(i),
											"cstate").indexOf("gps") > -1) {
								eOptions = HelpUtil.updateMarkerOptions(
										GridMapActivity.this, eOptions,
										R.drawable.xjgps,
										HelpUtil.convertStrKey(
												array.getJSONObject(i), "name"));
							} else {
								eOptions = HelpUtil.updateMarkerOptions(
										GridMapActivity.this, eOptions,
										R.drawable.xjjizhan,
										HelpUtil.convertStrKey(
												array.getJSONObject(i), "name"));
							}
						} else {
							eOptions = HelpUtil.updateMarkerOptions(
									GridMapActivity.this, eOptions,
									R.drawable.xjhuise, HelpUtil.convertStrKey(
											array.getJSONObject(i), "name"));
						}

						// Title starts with the "名称" and "状态" labels, which is how getInfoWindow
						// gives employee markers the popup layout with the track button.
						Marker mark = aMap.addMarker(eOptions);
						mark.setTitle("名称:"
								+ HelpUtil.convertStrKey(array.getJSONObject(i),
										"name")
								+ "\n状态:"
								+ HelpUtil.convertStrKey(array.getJSONObject(i),
										"cstate")
								+ "\n时间:"
								+ HelpUtil.convertStrKey(array.getJSONObject(i),
										"gpstime")

								+ "\n地址:"
								+ HelpUtil.convertStrKey(array.getJSONObject(i),
										"posInfo").replace(" ", ""));
						// Marker object holds empId so render can pass it to TrackSetActivity, and
						// emplist is keyed by the same id.
						mark.setObject(HelpUtil.convertIntKey(
								array.getJSONObject(i), "empId"));

						emplist.put(HelpUtil.convertIntKey(array.getJSONObject(i),
								"empId"), mark);

					}
				} catch (JSONException e) {

				}
			}
		}

	}

	/**
	 * Builds the department tree off the UI thread with getTree, then creates ta on the UI thread
	 * once; type 1 also opens the tree popup anchored at the contacts button.
	 */
	class EmpDeptAsyncTask extends AsyncTask<Integer, Boolean, Boolean> {
		private JSONObject empsjson;

		public EmpDeptAsyncTask(JSONObject empsjson, int type) {
			this.empsjson = empsjson;
			this.type = type;
		}

		private int type = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			if (empsjson != null) {

				getTree(empsjson);
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == true) {

				try {
					// Adapter is created only while ta is null, so a later load result is dropped
					// and the tree shown stays the first one built; the adapter uses checkboxes
					// and opens one level initially.
					if (ta == null) {
						ta = new TreeAdapter(oThis, root);
						ta.setCheckBox(true);
						ta.setExpandedCollapsedIcon(R.drawable.tree_ex,
								R.drawable.tree_ec);
						ta.setExpandLevel(1);

						if (type == 1) {
							showPopupWindow(GridMapActivity.this, contract);
						}
					}
				} catch (Exception e) {

				}

			}
		}

	}

	/**
	 * Tapping a row toggles that tree node between expanded and collapsed.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
		((TreeAdapter) parent.getAdapter()).ExpandOrCollapse(position);
	}

	/**
	 * Toggles the info window for any marker; returning true tells the map the click is handled,
	 * so its own default click action does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker m) {
		if (m.isInfoWindowShown()) {
			m.hideInfoWindow();
		} else {
			m.showInfoWindow();
		}
		return true;
	}

	/**
	 * Clicking an open info window closes it.
	 */
	@Override
	public void onInfoWindowClick(Marker m) {
		if (m.isInfoWindowShown()) {
			m.hideInfoWindow();
		}
	}

	/**
	 * Fills an inflated info-window view with the marker's title; when isshow is true it also
	 * wires the track button to open TrackSetActivity with the marker's object parsed as the int
	 * empId.
	 */
	public void render(Marker marker, View view, Boolean isshow) {
		if (view != null) {
			try {
				TextView info = ((TextView) view.findViewById(R.id.popempgpsinfo));
				info.setText(marker.getTitle());

				if (isshow) {
					Button trackbtn = ((Button) view
							.findViewById(R.id.poptrackbtn));
					// A marker object that is not an integer string throws here; the catch below
					// then leaves the button without a listener.
					final int empId = Integer.parseInt(marker.getObject()
							.toString());

					trackbtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									TrackSetActivity.class);
							intent.putExtra("empId", empId);
							startActivity(intent);
						}
					});
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Left null because getInfoWindow always returns a whole view for every marker.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Picks the layout from the title text: own-device titles ("设备") and employee titles ("状态"
	 * with "名称") get map_popup with the track button, while customer and mark titles get
	 * kehu_biaozhu_popup without it.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View infown = null;
		if (marker.getTitle().indexOf("设备") > -1
				|| (marker.getTitle().indexOf("状态") > -1 && marker.getTitle()
						.indexOf("名称") > -1)) {
			infown = LayoutInflater.from(context).inflate(R.layout.map_popup,
					null);
			// Background alpha 200 out of 255 keeps the window slightly see-through.
			infown.getBackground().setAlpha(200);
			render(marker, infown, true);

		} else {
			infown = LayoutInflater.from(context).inflate(
					R.layout.kehu_biaozhu_popup, null);
			infown.getBackground().setAlpha(200);
			render(marker, infown, false);
		}

		return infown;
	}

	/**
	 * Message box from the current compose dialog, kept so the send callback can clear it after a
	 * successful send.
	 */
	private EditText msgEditText;

	// 编辑信息框
	private void editMSGWindow(String title) {
		// Dialog with a multi-line text box; send rejects blank text with a toast and otherwise
		// sends to the currently selected recipients.
		View msgbox_formView = LayoutInflater.from(this).inflate(
				R.layout.msgbox_form, null);

		msgEditText = (EditText) msgbox_formView.findViewById(R.id.msgEditText);
		msgEditText.setGravity(Gravity.TOP);

		Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(msgbox_formView)
				.setNegativeButton("取消", null);

		builder.setPositiveButton("发送", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = msgEditText.getText().toString();
				if (!content.trim().equals("")) {
					sendMsg(empIds, content);
				} else {
					showMsg("消息内容不能为空.");
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a cancelable spinner and starts the send; recipients are read from empIds by
	 * sendAllMsg. The spinner is cancelled in the success callback, and on failure only a toast
	 * appears, with the user able to dismiss the spinner.
	 */
	private void sendMsg(String msgId, String content) {
		proDialog = new ProgressDialog(this);
		proDialog.setMessage("正在发送消息中...");
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条风格，风格为圆形，旋转的
		proDialog.setCancelable(true);
		proDialog.show();
		sendAllMsg(content);
	}

	/**
	 * Pads and trims a decimal string: "1.2345678" becomes "01.2345678" and then, being longer
	 * than seven characters, "01.2345"; "12.3456789" becomes "12.3456". Strings longer than seven
	 * need a "." followed by at least four characters, otherwise substring throws.
	 */
	private String substr(String str) {
		if (str.indexOf(".") == 1) {
			str = "0" + str;
		}
		if (str.length() > 7) {
			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if (i.length() < 2) {
				i = "0" + i;
			}
			String j = str.substring(dex, dex + 5);
			str = i + j;
		}
		return str;
	}

	/**
	 * Posts the recipients, text, expiry and sender id to the mass-send action; the reply's
	 * boolean "msg" decides the success or failure toast, and a successful send also clears the
	 * message box.
	 */
	public void sendAllMsg(String content) {
		HttpUtils http = new HttpUtils();
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/cmd/sendcmdAction_SaveMassSendCmd.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("empIds", empIds);
		params.addBodyParameter("content", content);
		params.addBodyParameter("overduetime",
				HelpUtil.addCurrdateDay(new Date(), 10));// 得到未来十天时间
		params.addBodyParameter("empId", PgpsUserData.getInstance().userId);
		try {
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String result) {
							Toast.makeText(GridMapActivity.this, "请求失败",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							String result = responseinfo.result;
							if (proDialog != null) {
								proDialog.cancel();
							}
							try {
								JSONObject json = HelpUtil.getJSONObject(result);
								if (json != null) {
									// A reply without a boolean "msg" throws and lands in the
									// catch, which shows the same failure toast as an explicit
									// false.
									if (json.getBoolean("msg") == false) {
										HelpUtil.makeText(context, "提示:发送失败!");
									} else if (json.getBoolean("msg") == true) {
										if (msgEditText != null) {
											msgEditText.setText("");
										}
										if (proDialog != null) {
											proDialog.cancel();
										}
										HelpUtil.makeText(context, "提示:发送成功!");
									}
								} else {
									HelpUtil.makeText(context, "提示:发送失败!");
								}
							} catch (Exception e) {
								HelpUtil.makeText(context, "提示:发送失败!");
							}

						}
					});
		} catch (Exception e) {
		}

	}

	/**
	 * Fetches the user's customers by GET, rebuilds the shared name, phone and id lists in
	 * PgpsUserData, and replaces the customer markers on the map.
	 */
	class CustAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {

			return HttpUtil.getHttpGet("http://"
					+ PgpsUserData.getInstance().userIP
					+ ":89/pgps/cust/custAction_MobileCustJson.action?creater="
					+ PgpsUserData.getInstance().userId, "UTF-8");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only an empty or blank-free zero-length body is handled here; a null body would
			// throw at length() on the UI thread.
			if (result == "" || result.length() <= 0) {
				showMsg("没有客户数据");
				return;
			}

			JSONTokener jsonParser = new JSONTokener(result);
			try {
				if (jsonParser != null) {
					JSONObject userJson = (JSONObject) jsonParser.nextValue();
					if (userJson.toString().indexOf("cust") > -1) {
						if (userJson != null) {
							JSONArray custs = userJson.getJSONArray("cust");
							if (custs != null && custs.length() > 0) {
								try{
									// The three shared lists are cleared together and then
									// refilled in step, so index i in each refers to the same
									// customer.
									PgpsUserData.getInstance().custNames.clear();
									PgpsUserData.getInstance().Phones.clear();
									PgpsUserData.getInstance().custIds.clear();
								}catch(Exception e){
									
								}
								List<String> cNames = PgpsUserData.getInstance().custNames;
								List<Integer> cIds = PgpsUserData.getInstance().custIds;
								List<String> cphones = PgpsUserData.getInstance().Phones;

								// remove the markers of the previous load once, before adding the new ones
								if (custlist != null && custlist.size() > 0) {
									for (Marker marker : custlist) {
										marker.remove();
									}
									custlist.clear();
								}

								// Customers with a positive cId go into the lists once: two
								// entries with cId 7 add one name and one phone. Every entry,
								// valid id or not, still gets a marker.
								for (int i = 0; i < custs.length(); i++) {
									JSONObject cust = custs.getJSONObject(i);
									Integer cId = cust.getInt("cId");
									if (cId != null && cId > 0) {
										if (cIds != null && cIds.size() > 0) {
											if (!cIds.contains(cId)) {
												cIds.add(cId);
												String cName = HelpUtil.convertStrKey(cust, "cName");
												cNames.add(cName);
												String cPhone = HelpUtil.convertStrKey(cust, "cPhone");
												cphones.add(cPhone);
											}
										} else {
											cIds.add(cId);
											String cName = HelpUtil.convertStrKey(cust, "cName");
											cNames.add(cName);
											String cPhone = HelpUtil.convertStrKey(cust, "cPhone");
											cphones.add(cPhone);
										}
									}

									// Each customer is drawn with the custmark icon at cLat, cLng,
									// and its title lists name, time, phone, company, address and
									// remark.
									Double lng = HelpUtil.convertDoubleKey(cust, "cLng");
									Double lat = HelpUtil.convertDoubleKey(cust, "cLat");

									LatLng lastGeoPoint = new LatLng(lat, lng);

									MarkerOptions COptions = new MarkerOptions();

									COptions.position(lastGeoPoint);
									COptions.title("名称:"
											+ cust.getString("cName") + "\n时间:"
											+ HelpUtil.convertStrKey(cust, "cTime")
											+ "\n手机:"
											+ HelpUtil
													.convertStrKey(cust, "cPhone")
											+ "\n公司:"
											+ HelpUtil.convertStrKey(cust,
													"cCpyName") + "\n地址:"
											+ HelpUtil.convertStrKey(cust,
													"cAddr") + "\n备注:"
											+ HelpUtil.convertStrKey(cust,
													"cRemark"));
									COptions.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.custmark));
									Marker mark = aMap.addMarker(COptions);
									custlist.add(mark);

								}
							}
						}
					} else {
						showMsg("没有客户数据");
					}
				}
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Markers from MarkerAsyncTask, removed and refilled on each successful load.
	 */
	List<Marker> markerlist = new ArrayList<Marker>();
	/**
	 * Customer markers from CustAsyncTask, handled the same way.
	 */
	List<Marker> custlist = new ArrayList<Marker>();
	/**
	 * Employee markers keyed by empId, filled by EmpLastAsyncTask and cleared by the toolbar
	 * confirm.
	 */
	Map<Integer, Marker> emplist = new HashMap<Integer, Marker>();

	/**
	 * Fetches the marks for the device number by GET and redraws them with the mark icon; the
	 * previous marks are removed only when the new reply holds at least one.
	 */
	class MarkerAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return HttpUtil.getHttpGet("http://"
					+ PgpsUserData.getInstance().userIP
					+ ":89/pgps/mark/markAction_MobileDeptMarkJson.action?phone="
					+ PgpsUserData.getInstance().userMobile, "UTF-8");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == "" || result.length() <= 0) {
				showMsg("没有标注数据");
				return;
			}

			JSONTokener jsonParser = new JSONTokener(result);
			if (jsonParser != null) {
				try {
					JSONObject userJson = (JSONObject) jsonParser.nextValue();
					if (userJson.toString().indexOf("markers") > -1) {
						if (userJson != null) {
							JSONArray markers = userJson.getJSONArray("markers");
							if (markers != null && markers.length() > 0) {
								// remove the markers of the previous load once, before adding the new ones
								if (markerlist != null && markerlist.size() > 0) {
									for (Marker m : markerlist) {
										m.remove();
									}
									markerlist.clear();
								}
								for (int i = 0; i < markers.length(); i++) {
									JSONObject marker = markers.getJSONObject(i);
									Double lng = HelpUtil.convertDoubleKey(marker,
											"lng");
									Double lat = HelpUtil.convertDoubleKey(marker,
											"lat");
									LatLng lastGeoPoint = new LatLng(lat, lng);

									MarkerOptions MOptions = new MarkerOptions();
									// Title gives name, radius in metres and remark; it lacks
									// "状态", so these markers use the kehu_biaozhu_popup layout.
									MOptions.title("名称:"
											+ HelpUtil.convertStrKey(marker, "name")
											+ "\n半径:"
											+ HelpUtil
													.convertStrKey(marker, "radius")
											+ "(米)" + "\n备注:"
											+ HelpUtil
													.convertStrKey(marker, "remark"));
									MOptions.position(lastGeoPoint);

									MOptions.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.mark));

									Marker mark = aMap.addMarker(MOptions);
									markerlist.add(mark);
								}
							}
						}
					} else {
						showMsg("没有标注数据");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing in the background; its onPostExecute runs the startup loads on the UI thread:
	 * own position, department tree without popup, customers and marks.
	 */
	class LoadAsyncTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			RefreshmobileLocation();
			getEmpDept(0);
			CustAsyncTask c = new CustAsyncTask();
			c.execute(0);

			MarkerAsyncTask mat = new MarkerAsyncTask();
			mat.execute(0);

		}
	}

	/**
	 * Handles the location-update broadcast: stores the provider extra and city code, schedules
	 * mobileLocation and refreshes employee positions when any are selected.
	 */
	public class UpdateLocBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.pgps.broadcast.UpdateLocReceiver")) {

				try {
					// provider feeds the own marker's title and its gps or base-station icon; a
					// broadcast without the extra sets it to null.
					provider = intent.getStringExtra("provider");
					citycode = PgpsUserData.getInstance().cityCode;
				} catch (Exception e) {
				}

				mobileLocationAsyncTask m = new mobileLocationAsyncTask();
				m.execute(true);

				// Unlike the handler and the buttons, only this activity's empIds field is checked
				// here.
				if (empIds.trim().length() > 0) {
					getMobileEmpLatLng(empIds);
				}

			}
		}
	}

	/**
	 * Trivial background step whose onPostExecute calls mobileLocation on the UI thread, where the
	 * map may be changed.
	 */
	class mobileLocationAsyncTask extends AsyncTask<Boolean, Boolean, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mobileLocation();
		}

	}

	/**
	 * Location source from the last broadcast; mobileLocation stores a non-empty value in
	 * PgpsUserData and otherwise reads it back from there.
	 */
	private String provider = "";

	/**
	 * Coordinates of the last fix read from the local database.
	 */
	private double poilat = 0f;
	private double poilng = 0f;

	private Thread empLatLngThread;

	/**
	 * Every 60 000 ms posts message 1 to the handler, which requests employee positions; an
	 * interrupt during the sleep ends the loop, and any other exception is ignored.
	 */
	class ThreadMobileEmpLatLng implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1 * 60 * 1000);
					handler.sendEmptyMessage(1);
				} catch (InterruptedException e) {
					return; // onDestroy stops it
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * City code, replaced from PgpsUserData on each location broadcast.
	 */
	private String citycode = "010";

	/**
	 * Shows a toast when the positioning-time broadcast arrives, saying the device is outside its
	 * positioning period and positioning stops; no map state changes.
	 */
	public class PostionTimeBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("cn.pgps.broadcast.PostionTimeReceiver")) {
				try {
					showMsg("不在定位时间段,程序停止定位!!!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
