/*
 * Replays a recorded track passed in as a JSON array string in the "array" intent extra. Once the
 * map has loaded, InitData starts a Timer whose ticks run on the UI thread. Each tick draws point
 * i as a marker, joins it to point i-1 with a red segment, moves the camera there and advances i.
 * The timer, i, array and isfilish are shared by the tick code, the seek bar and both buttons, and
 * a null timer means no replay is running. The seek bar swaps in a timer with a new interval, the
 * track button restarts a finished replay, and the back button stops the replay and closes the
 * screen.
 */
package cn.lantaria.pgps.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.lantaria.pgps.util.AMapUtil;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.VerticalSeekBar;
import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackActivity extends FragmentActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, AMap.OnMapLoadedListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener {
	/**
	 * Obtained once from the map fragment in onCreate; all markers and lines are drawn through it.
	 */
	private AMap aMap;
	private Context context;
	private TextView trackbtn; // 轨迹按钮
	private Button backBtn;// 轨迹返回按钮
	private VerticalSeekBar verticalSeekBar;// 时间进度
	private Timer timer;
	/**
	 * The replay position of this screen, so each opening starts at the first point. The end of a
	 * replay and the track button reset it.
	 */
	private int i = 0; // 控制从0开始
	/**
	 * Static, so a speed chosen on the seek bar carries over to later openings in the same
	 * process. The default of 500 ms matches the interval for the maximum progress of 9.
	 */
	private static int EXECUTE_DELAY = 500; // 轮训时间
	/**
	 * Holds the markers added during a replay; it is emptied whenever the map is cleared.
	 */
	private List<Marker> markerlist = new ArrayList<Marker>();
	private JSONArray array = null;
	/**
	 * Set once a replay has run past its last point; the track button acts only while it is true,
	 * and seek bar changes are ignored then.
	 */
	private boolean isfilish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track);

		context = this;

		MyApplication.getInstance(this);
		MyApplication.activitylist.add(this);
		// 初始化地图
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				aMap.clear(); // 清除所有Marker等覆盖物
			}
		}
		// 初始化控件
		backBtn = (Button) findViewById(R.id.msg_back_btn); // 轨迹返回按钮
		backBtn.setOnClickListener(this);
		trackbtn = (TextView) findViewById(R.id.track);
		trackbtn.setOnClickListener(this);
		// This wide view at zoom 6 is kept only until the first marker moves the camera.
		LatLng centerpoint = new LatLng(37.926868, 100.458984);// 设置地图的中心点，此处约为中国的中心点
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerpoint, 6));

		aMap.setOnMapLoadedListener(this); // 监听，地图加载完成
		aMap.setOnMarkerClickListener(this); // 标记点Marker的监听
		aMap.setOnInfoWindowClickListener(this); // 监听，在infowindow窗口中点击会触发此回调

		// 时间进度条控件
		verticalSeekBar = (VerticalSeekBar) this.findViewById(R.id.verticalSeekBar);
		// Progress 0..9 becomes a tick interval of progress*50+50 ms, so 9 gives 500 ms and 3
		// gives 200 ms. Progress is set before the listener is attached, so this triggers no
		// callback.
		verticalSeekBar.setMax(9);// 最大0-9
		verticalSeekBar.setProgress(9);// 进度
		verticalSeekBar.setOnSeekBarChangeListener(this);
	}

    //初始化Track数据
	public void InitData() {
		Intent intent = getIntent();
		try {
			array = HelpUtil.getJSONArray(intent.getStringExtra("array"));
			// An empty array and an unparsable or missing extra both show the same hint and start
			// no timer.
			if (array != null && array.length() == 0) {
				HelpUtil.makeText(context, "提示:没用轨迹数据");
			} else if (array != null) {
				// Any running timer is cancelled first, so two timers never draw at once.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// The first tick fires at once (delay 0), and the rest follow every EXECUTE_DELAY
				// ms.
				timer.schedule(new TimerTask() {
					public void run() {
						// Each tick runs on the UI thread, which also clears the map and the list. A
						// tick still queued there when the replay stopped does nothing.
						runOnUiThread(new Runnable() {
						public void run() {
						if (timer == null) {
							return;
						}
						try {
							if (i <= array.length()) {
								JSONObject json = array.getJSONObject(i);
								addMark(json);
								if (i > 0) {
									addPolyline(array.getJSONObject(i - 1),
											json);
								}
							} else {
								// Clearing i and setting isfilish here is what lets the track
								// button start the replay again.
								timer.cancel();
								timer = null;
								i = 0;
								isfilish = true;
								return;
							}
						} catch (Exception e) {
						}
						// This is reached even after a failed read, so a bad point is skipped
						// rather than stopping the replay.
						i = i + 1;
						}
						});
					}
				}, 0, EXECUTE_DELAY);
			} else {
				HelpUtil.makeText(context, "提示:没用轨迹数据");
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		// Cancelled so that no ticks reach the map after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_back_btn:
			if (timer != null) {
				timer.cancel();
				timer = null; // so that the progress change below starts no new replay
			}
			if (markerlist != null && markerlist.size() > 0) {
				markerlist.clear();
			}
			verticalSeekBar.setProgress(5);
			aMap.clear();
			finish();
			break;
		case R.id.track:
			// Taps during playback do nothing; a restart clears the map and rebuilds from the same
			// intent extra, beginning at point 0.
			if (isfilish) {
				i = 0;
				if (markerlist != null && markerlist.size() > 0) {
					markerlist.clear();
				}
				aMap.clear();
				isfilish = false;
				if (timer != null) {
					timer.cancel();
				}
				timer = null;
				InitData();
			}
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int index, boolean fromUser) {
		// A Timer's period can't be changed, so the running timer is replaced by one at the new
		// interval. Playback continues from the current i.
		if (timer != null && !isfilish) {
			timer.cancel();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
					public void run() {
					if (timer == null) {
						return;
					}
					try {
						if (i <= array.length()) {
							JSONObject json = array.getJSONObject(i);
							addMark(json);
							if (i > 0) {
								addPolyline(array.getJSONObject(i - 1), json);
							}
						} else {
							timer.cancel();
							timer = null;
							i = 0;
							isfilish = true;
							return;
						}
					} catch (Exception e) {
					}
					i = i + 1;
					}
					});
				}
			}, 0, verticalSeekBar.getProgress() * 50 + 50);
			// Stored so that a later replay, or a later opening, uses the same speed.
			EXECUTE_DELAY = verticalSeekBar.getProgress() * 50 + 50;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onMapLoaded() {// 地图加载完成
		// The replay waits for the map to load so that markers can be placed.
		InitData();
	}

	public void addMark(JSONObject json) {
		try {
			MarkerOptions markopOptions = new MarkerOptions();
			// Points whose cstate contains "gps" get one icon, and all others get the second icon.
			if (HelpUtil.convertStrKey(json, "cstate").indexOf("gps") > -1) {
				markopOptions = HelpUtil.updateMarkerOptions2(context,
						markopOptions, R.drawable.xjgps);

			} else {
				markopOptions = HelpUtil.updateMarkerOptions2(context,
						markopOptions, R.drawable.xjjizhan);
			}
			// A point is drawn only if its raw lat and lng are positive and, after the latxz/lngxz
			// offsets are added, still positive; for example, lat 30.0 with latxz 0.002 is placed
			// at 30.002. Any missing key throws and is swallowed, so that point is skipped.
			if (json.getDouble("lat") > 0 && json.getDouble("lng") > 0) {
				double lat = json.getDouble("lat") + json.getDouble("latxz");
				double lng = json.getDouble("lng") + json.getDouble("lngxz");
				LatLng latlng = new LatLng(lat, lng);
				markopOptions.position(latlng);
				// The title is multi-line text that the marker shows in its info window.
				markopOptions
						.title("姓名:"
								+ json.getString("name")
								+ "\n所属部门:"
								+ json.getString("deptName")
								+ "\n服务器时间:"
								+ json.getString("recvTime")
								+ "\n状态:"
								+ json.getString("cstate")
								+ "\n位置:"
								+ HelpUtil.formatStrAutoLine(json
										.getString("posInfo")));

				if (lat > 0 && lng > 0) {
					Marker m = aMap.addMarker(markopOptions);
					markerlist.add(m);
					// The camera follows each new marker at zoom 18.
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							m.getPosition(), 18));
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Applies the same positivity checks and offsets as addMark to both points, then draws one
	 * straight (non-geodesic), 5-pixel red segment between them.
	 */
	public void addPolyline(JSONObject prevjson, JSONObject currjson) {
		try {
			PolylineOptions po = new PolylineOptions();
			if (prevjson.getDouble("lat") > 0 && prevjson.getDouble("lng") > 0
					&& currjson.getDouble("lat") > 0
					&& currjson.getDouble("lng") > 0) {
				double plat = prevjson.getDouble("lat")
						+ prevjson.getDouble("latxz");
				double plng = prevjson.getDouble("lng")
						+ prevjson.getDouble("lngxz");
				LatLng platlng = new LatLng(plat, plng);

				double clat = currjson.getDouble("lat")
						+ currjson.getDouble("latxz");
				double clng = currjson.getDouble("lng")
						+ currjson.getDouble("lngxz");
				LatLng clatlng = new LatLng(clat, clng);
				po.add(platlng, clatlng);
				po.geodesic(false);
				po.color(Color.RED);
				po.width(5);
				if (plat > 0 && plng > 0 && clat > 0 && clng > 0) {
					aMap.addPolyline(po);
				}

			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onMarkerClick(Marker m) {
		if (m.isInfoWindowShown()) {// 判断infoWindow是否显示
			m.hideInfoWindow();// 隐藏infoWindow
		} else {
			m.showInfoWindow();// 显示infoWindow
		}
		// True keeps the map's default handling, which shows the info window, from undoing the toggle.
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {// 监听，在infowindow窗口中点击会触发此回调
		// A tap on the info window closes it.
		marker.hideInfoWindow();// 隐藏infoWindow
	}

}
