/*
 * Check-in and check-out screen: on open it shows the current time and runs a background task that
 * reads the last stored location for the current mobile from the user database and shows its
 * position text. The sign-in and sign-out buttons post the employee id, type 1 or 2, and the
 * cached latitude, longitude and position text to the server at the singleton's userIP, then toast
 * the outcome. The fields strlng, strlat and posinfo are shared between the task and the request,
 * so signing before the task finishes sends their empty defaults. Views and click handlers are
 * bound by xUtils injection.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.DataString;
import cn.lantaria.pgps.util.HelpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;
import java.util.Map;

public class SignActivity extends Activity {
	@ViewInject(R.id.backbth)
	private Button backbtn;
	@ViewInject(R.id.signinbtn)
	private Button signinbtn;
	@ViewInject(R.id.signoutbtn)
	private Button signoutbtn;
	@ViewInject(R.id.signdetailbtn)
	private Button signdetailbtn;

	@ViewInject(R.id.localtionaddress)
	private Button localtionaddress;
	@ViewInject(R.id.localtionclick)
	private Button mapclick;
	@ViewInject(R.id.time)
	private TextView time;

	@ViewInject(R.id.signintime)
	private TextView signintime;
	@ViewInject(R.id.signinaddress)
	private TextView signinaddress;
	@ViewInject(R.id.signouttime)
	private TextView signouttime;
	@ViewInject(R.id.signoutaddress)
	private TextView signoutaddress;

	/**
	 * Filled from the first stored row by LocationAsyncTask; they stay "" when the user has no
	 * stored location.
	 */
	private String strlng = "";// 经度
	private String strlat = "";// 纬度
	/**
	 * Read from the database but not sent with the sign request.
	 */
	private String provider = "";// 定位方式
	private String posinfo = "";// 位置信息

	/**
	 * Written by the background task from the singleton each time it runs.
	 */
	private String ip = "";
	private String mobile = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_interface);
		MyApplication.getInstance(this);
		MyApplication.activitylist.add(SignActivity.this);
		// Injection looks views up in the current layout, so it has to follow setContentView and
		// precede Init, which writes to time.
		ViewUtils.inject(this);
		Init();
	}

	public void Init() {
		time.setText(DataString.StringData());
		new LocationAsyncTask().execute("");// 获取当前位置,执行Task

	}

	@OnClick(R.id.backbth)
	public void onBack(View view) {
		onBackPressed();
	}

	@OnClick(R.id.signdetailbtn)
	public void onSignDetail(View view) {
		HelpUtil.switchActivity(SignActivity.this, SignDetailActivity.class);
	}

	@OnClick(R.id.signinbtn)
	public void onSignIn(View view) {
		MobileEmpSign(1);
	}

	@OnClick(R.id.signoutbtn)
	public void onSignOut(View view) {
		MobileEmpSign(2);
	}

	@OnClick(R.id.localtionaddress)
	public void onLocationAddress(View view) {
		HelpUtil.switchActivity(SignActivity.this, GridMapActivity.class);
	}

	@OnClick(R.id.localtionclick)
	public void onMapLocationClick(View view) {
		// Refreshing reloads the last stored location from the database; it does not request a new
		// fix.
		new LocationAsyncTask().execute("");// 获取当前位置,执行Task
	}

	/**
	 * 签到 type 1签到 2签退
	 * 
	 * @param type
	 */
	public void MobileEmpSign(int type) {
		HttpUtils http = new HttpUtils();
		// Label reused in every toast, e.g. type 2 gives "签退失败" on failure.
		final String sign = type == 1 ? "签到" : "签退";

		// Server address is rebuilt on each request from the singleton's userIP with a fixed port
		// 89.
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/emp/empSignAction_EmpSign.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("emplId", PgpsUserData.getInstance().userId);
		params.addBodyParameter("type", String.valueOf(type));
		params.addBodyParameter("latIn", strlat);
		params.addBodyParameter("lngIn", strlng);
		params.addBodyParameter("signInPos", posinfo);

		try {
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							HelpUtil.makeText(SignActivity.this, sign + "失败:" + msg);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							try {

								String json = responseinfo.result;
								// Success is shown only when the JSON response's "flag" is true; a
								// parse error or missing field falls to the catch and shows
								// failure.
								HelpUtil.makeText(SignActivity.this,
										sign + (HelpUtil.getJSONObject(json).getBoolean("flag") ? "成功" : "失败"));

							} catch (Exception e) {
								HelpUtil.makeText(SignActivity.this, sign + "失败");
							}
						}
					});
		} catch (Exception e) {

		}

	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();

	}

	/**
	 * 获取当前位置Task
	 * 
	 */
	class LocationAsyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			ip = PgpsUserData.getInstance().userIP;
			mobile = PgpsUserData.getInstance().userMobile;
			List<Map<String, Object>> locationlist = null;
			UserOpenHelper userDbHelper = null;
			// The helper is closed on both the normal and the exception path.
			try {
				userDbHelper = new UserOpenHelper(SignActivity.this,
						"pgps_user.db", 1);
				if (userDbHelper != null) {
					locationlist = userDbHelper.query(mobile);
					userDbHelper.close();
				}
			} catch (Exception e) {
				if (userDbHelper != null) {
					userDbHelper.close();
				}
			}
			try {
				if (locationlist != null && locationlist.size() > 0) {
					Map<String, Object> map = locationlist.get(0);
					// Each field is replaced only when the row holds a value, so a later run with
					// a missing field keeps the value from an earlier run.
					if (map.get("userLng") != null && map.get("userLng") != "") {
						strlng = map.get("userLng").toString();
					}
					if (map.get("userLat") != null && map.get("userLat") != "") {
						strlat = map.get("userLat").toString();
					}
					if (map.get("provider") != null && map.get("provider") != "") {
						provider = map.get("provider").toString();
					}
					if (map.get("posinfo") != null && map.get("posinfo") != "") {
						posinfo = map.get("posinfo").toString();
					}
				}
			} catch (Exception ex) {

			}
			// Returns the cached position text, which may come from an earlier run or still be "".
			return posinfo;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// An empty result leaves the address button's existing text in place.
			if (result.length() > 0) {
				SignActivity.this.localtionaddress.setText(result);
			}
		}
	}
}
