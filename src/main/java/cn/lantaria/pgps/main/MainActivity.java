/*
 * Logs a tracking device into a server from entered or saved IP, port, device number and password.
 * A click or a saved user row starts MobileLoginAsyncTask, whose result posts a message to the
 * main-thread handler: 0 runs login(), 1 runs loginLoad(), and 2 dismisses the progress dialog.
 * login() hands a login command to RecvService and waits for LoginBroadcastReceiver to get the
 * server's reply. On success the receiver fetches employee parameters over HTTP and stores them in
 * the PgpsUserData singleton and the local databases. It then starts LocationService, broadcasts
 * the login data and opens GridMapActivity.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.lantaria.pgps.sql.SignOpenHelper;
import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.HttpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import com.tencent.bugly.crashreport.CrashReport;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
	EditText ipEdt, portEdt, mobileEdt, pwdEdt;
	Button loginBtn;
	ProgressDialog loginProDialog;
	private Button logoutBtn;
	private InetAddress resolvedAddress;
	final int Param_CONNECTION_OUT_TIME = 10000;
	final int Param_LOGIN_SUCCESS = 10001;
	final int Param_LOGIN_FAIL = 10002;
	private Intent intent;
	private Handler handler;
	private LoginBroadcastReceiver loginBroadcastReceiver;
	/**
	 * Receiver that re-reads the saved user and restarts the login chain; it is unregistered in
	 * onDestroy only when non-null.
	 */
	private CancelUpdateLoadLogin cancel = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		intent = getIntent();
		// Bound to the main looper so background or receiver code can drive UI work;
		// MobileLoginAsyncTask sends its type (0 or 1) as what, and every outcome of the login
		// broadcast sends 2.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0: {
					login();
				}
					break;
				case 1: {
					loginLoad();
				}
					break;
				case 2:
					// Exceptions from dismissing are ignored, so a dismiss after the activity has
					// finished does not reach the caller.
					try {
						if (loginProDialog != null)
							loginProDialog.dismiss();
					} catch (Exception e) {
					}
					break;
				}
			}
		};

		// The activity joins the application's activity list here and leaves it in onDestroy
		// through removeActivity.
		MyApplication.getInstance(MainActivity.this);
		MyApplication.activitylist.add(MainActivity.this);

		ipEdt = (EditText) findViewById(R.id.ipEdt);
		portEdt = (EditText) findViewById(R.id.portEdt);
		mobileEdt = (EditText) findViewById(R.id.mobileEdt);
		pwdEdt = (EditText) findViewById(R.id.pwdEdt);
		loginBtn = (Button) findViewById(R.id.LoginBtn);
		logoutBtn = (Button) findViewById(R.id.LogoutBtn);

		// Connectivity is checked before anything else; with a network, type 0 routes through the
		// handler to login(), which validates the fields and sends the command.
		loginBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				boolean boo = isNetworkAvailable(MainActivity.this);
				if (boo) {
					new MobileLoginAsyncTask(ipEdt.getText().toString(), mobileEdt
							.getText().toString(), pwdEdt.getText().toString(), 0).execute("");
				} else {
					SetingPgpsConn("网络可能未开启,是否立即查看");
				}
			}
		});

		logoutBtn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				exitPgpsLogin();
			}
		});
		
		// Listens for the action that asks this screen to reload the saved user and log in again.
		IntentFilter cancelupdate = new IntentFilter();
		cancelupdate.addAction("cn.pgps.broadcast.cancelupdateLoadLogin");
		cancel = new CancelUpdateLoadLogin();
		registerAppReceiver(cancel, cancelupdate);

		// On a fresh instance the field is still null here; the same guard in login() and
		// loginLoad() keeps the receiver from being registered twice.
		if (loginBroadcastReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.pgps.broadcast.LoginReceiver");
			intentFilter.addAction("cn.pgps.broadcast.InterNetReceiver");
			loginBroadcastReceiver = new LoginBroadcastReceiver();
			registerAppReceiver(loginBroadcastReceiver, intentFilter);
		}
		// Auto-login at start: with a network and at least one saved row, the first row fills the
		// fields and type 1 runs loginLoad(), which reads the database again and normally starts a
		// type 0 login. A missing map key makes toString throw, which lands in the catch and only
		// prints the trace.
		boolean boo = isNetworkAvailable(MainActivity.this);
		if (boo) {
			try {
				UserOpenHelper userOpenHelper = new UserOpenHelper(
						MainActivity.this, "pgps_user.db", 1);
				List<Map<String, Object>> users = userOpenHelper.query();
				userOpenHelper.close();
				if (users.size() > 0) {
					Map<String, Object> map = users.get(0);
					ipEdt.setText(map.get("userIP").toString());
					portEdt.setText(map.get("userPort").toString());
					mobileEdt.setText(map.get("userMobile").toString());
					pwdEdt.setText(map.get("userPwd").toString());
					new MobileLoginAsyncTask(ipEdt.getText().toString(), mobileEdt
							.getText().toString(), pwdEdt.getText().toString(), 1).execute("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SetingPgpsConn("网络可能未开启,是否立即查看");
		}
		// Crash reporting is set up after the login attempt has been started, with debug output
		// off.
		String appId = "YOUR_BUGLY_APP_ID";
		boolean isDebug = false;
		CrashReport.initCrashReport(MainActivity.this, appId, isDebug);
	}

	/**
	 * True only when an active network exists, reports connected, and is in the CONNECTED state; a
	 * null manager or no active network gives false.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reached through handler message 1 and does nothing when no user row is saved. The changeUser
	 * extra decides between logging in at once (type 0) and only filling the fields so the user
	 * can edit them.
	 */
	public void loginLoad() {
		UserOpenHelper userOpenHelper = new UserOpenHelper(
				MainActivity.this, "pgps_user.db", 1);
		List<Map<String, Object>> users = userOpenHelper.query();
		userOpenHelper.close();
		if (users.size() > 0) {
			Map<String, Object> map = users.get(0);
			ipEdt.setText(map.get("userIP").toString());
			portEdt.setText(map.get("userPort").toString());
			mobileEdt.setText(map.get("userMobile").toString());
			pwdEdt.setText(map.get("userPwd").toString());

			// Reads the launching intent again; this local hides the field of the same name.
			Intent intent = getIntent();
			Boolean changeUser = intent.getBooleanExtra("changeUser", false);
			if (!changeUser)
				new MobileLoginAsyncTask(ipEdt.getText().toString(), mobileEdt
						.getText().toString(), pwdEdt.getText().toString(), 0).execute("");
			else {
				if (loginBroadcastReceiver == null) {
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("cn.pgps.broadcast.LoginReceiver");
					intentFilter
							.addAction("cn.pgps.broadcast.InterNetReceiver");
					loginBroadcastReceiver = new LoginBroadcastReceiver();
					registerAppReceiver(loginBroadcastReceiver, intentFilter);
				}
			}
			// The noNet extra lets the starter ask this screen to show the network-interrupted
			// dialog after the fields are filled.
			Boolean noNet = intent.getBooleanExtra("noNet", false);
			if (noNet) {
				showDialog("网络中断,请检查手机网络状况.");
			}
		}
	}

	/**
	 * 屏幕方向切换时
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 检测屏幕的方向：纵向或横向
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = this.getResources().getConfiguration().orientation;
		}
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		if (loginBroadcastReceiver != null) {
			unregisterReceiver(loginBroadcastReceiver);
		}
		if (cancel != null)
			unregisterReceiver(cancel);
		super.onDestroy();
	}

	/**
	 * Back sends the user to the home screen instead of finishing, so this activity and its
	 * receivers stay alive; returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirmation dialog whose positive button only finishes this activity; the negative button
	 * just closes the dialog.
	 */
	public void exitPgps() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(R.string.loginout_title)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	/**
	 * On confirm, finishes the activity and then ends the whole process with System.exit(0), not
	 * only this screen.
	 */
	public void exitPgpsLogin() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定退出登陆吗?")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								
								finish();
								System.exit(0);
							}
						}).show();
	}

	/**
	 * Offers to open system settings with the given message; on API levels above GINGERBREAD_MR1
	 * it opens general settings, otherwise wireless settings. The intent is always set, so the
	 * null check never skips.
	 */
	public void SetingPgpsConn(String conn) {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage(conn)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = null;
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
									intent = new Intent(
											Settings.ACTION_SETTINGS);
								} else {
									intent = new Intent(
											Settings.ACTION_WIRELESS_SETTINGS);
								}
								if (intent != null)
									startActivity(intent);
							}
						}).show();
	}

	/**
	 * The system log database is cleared on every call, even when validation then fails. Fields
	 * are checked in order IP, port, device number, password; the first one that is blank after
	 * trim shows its dialog and stops, e.g. an IP of "  " trims to "" and gives the empty-IP
	 * dialog.
	 */
	private void login() {
		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(
				MainActivity.this, "syslog.db", 1);
		sysLogOpenHelper.delete();
		sysLogOpenHelper.close();
		String ip = ipEdt.getText().toString();
		String port = portEdt.getText().toString();
		String mobile = mobileEdt.getText().toString();
		String pwd = pwdEdt.getText().toString();
		if (ip.trim().equals("")) {
			showDialog("IP不能为空.");
		} else if (port.trim().equals("")) {
			showDialog("端口不能为空.");
		} else if (mobile.trim().equals("")) {
			showDialog("设备编号不能为空.");
		} else if (pwd.trim().equals("")) {
			showDialog("密码不能为空.");
		} else {
			// 判断地址是IP地址/URL地址（URL解析分支当前不启用）
			try {
				isIpAddress(ip.toString());
				boolean boo = false;
				if (boo) {
					if (ip.toString().indexOf("http:") < 0) {
						ip = "http://" + ip;
					}
					boo = isUrlAddress(ip);
					if (!boo) {
						boo = isUrlAddress(ip.replace("www.", ""));
					}
					if (!boo) {
						if (loginProDialog != null)
							loginProDialog.cancel();
						showDialog("请输入正确的IP地址?");
						return;
					} else {
						boolean netConn = isUrlConnection(ip);
						if (!netConn) {
							if (loginProDialog != null)
								loginProDialog.cancel();
							showDialog("请输入正确的IP地址?");
							return;
						} else {
							try {
								if (ip.indexOf("http://") > -1)
									ip = ip.substring("http://".length());
								resolvedAddress = InetAddress.getByName(ip);
								ip = resolvedAddress.getHostAddress();
							} catch (Exception e) {
								if (loginProDialog != null)
									loginProDialog.cancel();
								showDialog("域名解析失败,请查证域名是否正确?");
								return;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			// The spinner stays until handler message 2 arrives from LoginBroadcastReceiver; the
			// user can also cancel it with back.
			loginProDialog = new ProgressDialog(MainActivity.this);
			loginProDialog.setMessage("正在登录...");
			loginProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loginProDialog.setCancelable(true);
			loginProDialog.show();

			// The receiver later reads userIP and userMobile from this singleton to build the
			// parameter URL, so these must be set before the reply broadcast arrives.
			PgpsUserData.getInstance().userIP = ip;
			PgpsUserData.getInstance().userPort = port;
			PgpsUserData.getInstance().userMobile = mobile;

			// The device number appears twice, and the command ends with "# " and a trailing
			// space; for device 1001 and password abc it is "*EX,1001,LOGIN,1001,abc# ".
			String cmd = "*EX," + mobile + ",LOGIN," + mobile + "," + pwd
					+ "# ";

			// Any service started by an earlier attempt is stopped first, and the new intent is
			// kept in the singleton so the next attempt can stop it in turn.
			if (PgpsUserData.getInstance().recvIntent != null) {
				stopService(PgpsUserData.getInstance().recvIntent);
				PgpsUserData.getInstance().recvIntent = null;
			}

			Intent intent = new Intent(MainActivity.this, RecvService.class);
			intent.putExtra("cmd", cmd);
			intent.putExtra("ip", ip);
			intent.putExtra("port", port);
			intent.putExtra("mobile", mobile);
			PgpsUserData.getInstance().recvIntent = intent;

			startService(intent);
			// Registered here as well, so a login started before the onCreate registration still
			// gets the reply.
			if (loginBroadcastReceiver == null) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("cn.pgps.broadcast.LoginReceiver");
				intentFilter.addAction("cn.pgps.broadcast.InterNetReceiver");
				loginBroadcastReceiver = new LoginBroadcastReceiver();
				registerAppReceiver(loginBroadcastReceiver, intentFilter);
			}
		}
	}

	/**
	 * All receivers in this activity go through HelpUtil for registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		HelpUtil.registerAppReceiver(this, receiver, filter);
	}

	/**
	 * Informational dialog with one button that only cancels it.
	 */
	private void showDialog(String info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(info).setTitle("提示")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public boolean isIpAddress(String address) {
		String ip = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
		Pattern pa = Pattern.compile(ip);
		Matcher m = pa.matcher(address);
		return m.matches();
	}

	public boolean isUrlConnection(String urlstr) {
		boolean boo = false;
		try {
			URL url = new URL(urlstr);
			boo = true;
		} catch (Exception e) {

		}
		return boo;
	}

	public boolean isUrlAddress(String url) {
		String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern patt = Pattern.compile(regex);
		Matcher matcher = patt.matcher(url);
		boolean isMatch = matcher.matches();
		if (!isMatch) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Handles the login reply from the receive service and the network-interrupted notice; every
	 * path that ends the attempt sends handler message 2 to close the spinner.
	 */
	public class LoginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.pgps.broadcast.LoginReceiver")) {
				String content = intent.getStringExtra("content");
				// A match anywhere in the content counts. Content with neither LOGIN,TRUE# nor
				// LOGIN,FALSE# is ignored, and the spinner stays open.
				if (content.indexOf("LOGIN,TRUE#") > -1) {
					try {
						String urlConnect = "http://"
								+ PgpsUserData.getInstance().userIP
								+ ":89/pgps/empPr/empParamAction_sendEmpParam.action?phone="
								+ PgpsUserData.getInstance().userMobile;
						String result = HttpUtil.getHttpGet(urlConnect,
								"UTF-8");
						if (result != "") {
							JSONTokener jsonParser = new JSONTokener(result);
							if (jsonParser != null) {
								// A reply that is valid JSON but not an object fails this cast,
								// and the outer catch shows the login-failed dialog.
								JSONObject userJson = (JSONObject) jsonParser
										.nextValue();
								// Numbers are kept as strings by appending "". Each flag is true
								// only when the value is exactly 1, and a missing key makes getInt
								// throw into the outer catch.
								PgpsUserData.getInstance().userId = userJson
										.getInt("empId") + "";
								UserOpenHelper userOpenHelper = new UserOpenHelper(
										MainActivity.this, "pgps_user.db", 1);
								PgpsUserData.getInstance().reIntval = userJson
										.getInt("reIntval") + "";
								PgpsUserData.getInstance().pmsPowerBoot = userJson
										.getInt("pmsPowerBoot") == 1 ? true
										: false;
								PgpsUserData.getInstance().pmsNohup = userJson
										.getInt("pmsNohup") == 1 ? true : false;

								PgpsUserData.getInstance().nohup = userJson
										.getInt("nohup") == 1 ? true : false;
								PgpsUserData.getInstance().powerBoot = userJson
										.getInt("powerBoot") == 1 ? true
										: false;
								/** 判断该天是否签到 */
								SimpleDateFormat dfw = new SimpleDateFormat(
										"EEEE", Locale.CHINA);
								// The "EEEE" pattern with Locale.CHINA gives the full Chinese
								// weekday name, the same form IsSignCurrDay builds, so the two can
								// be compared as substrings.
								Date currentTime = new Date();
								String currw = dfw.format(currentTime);// 获取当前日期的星期

								try {
									// A missing week key makes getString throw, and the catch
									// treats today as a sign day.
									if (userJson.getString("week") != null
											&& userJson.getString("week") != "") {
										boolean boo = IsSignCurrDay(
												userJson.getString("week"),
												currw);
										PgpsUserData.getInstance().week = boo;
									} else
										PgpsUserData.getInstance().week = true;
								} catch (Exception e) {
									PgpsUserData.getInstance().week = true;
								}

								// A missing key throws, and the catch falls back to 06:30 and
								// 23:30 for the positioning window.
								try {
									PgpsUserData.getInstance().PositInTime = userJson
											.getString("PositInTime") == null ? "06:30"
											: userJson.getString("PositInTime");
									PgpsUserData.getInstance().PositOutTime = userJson
											.getString("PositOutTime") == null ? "23:30"
											: userJson
													.getString("PositOutTime");
								} catch (Exception e) {
									PgpsUserData.getInstance().PositInTime = "06:30";
									PgpsUserData.getInstance().PositOutTime = "23:30";
								}

								// When either key is missing, the catch sets 08:30 and 18:30.
								try {
									PgpsUserData.getInstance().SITR = userJson
											.getString("SITR") == null ? "06:30"
											: userJson.getString("SITR");
									PgpsUserData.getInstance().SOTR = userJson
											.getString("SOTR") == null ? "23:30"
											: userJson.getString("SOTR");
								} catch (Exception e) {
									PgpsUserData.getInstance().SITR = "08:30";
									PgpsUserData.getInstance().SOTR = "18:30";
								}

								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								try {
									// Upsert keyed by device number: an existing row is updated,
									// otherwise a row is inserted with nulls in the unused
									// columns. reIntval came from getInt, so parseInt gets a valid
									// number. Failures are swallowed, so the login goes on even if
									// saving fails.
									List<Map<String, Object>> list = userOpenHelper
											.query(mobileEdt.getText()
													.toString());
									if (list != null && list.size() > 0)
										userOpenHelper
												.update(sdf.format(new Date()),
														ipEdt.getText()
																.toString(),
														portEdt.getText()
																.toString(),
														mobileEdt.getText()
																.toString(),
														pwdEdt.getText()
																.toString(),
														Integer.parseInt(PgpsUserData
																.getInstance().reIntval),
														PgpsUserData
																.getInstance().powerBoot,
														userJson.getInt("empId")
																+ "",
														PgpsUserData
																.getInstance().PositInTime,
														PgpsUserData
																.getInstance().PositOutTime,
														"");
									else
										userOpenHelper
												.insert(sdf.format(new Date()),
														ipEdt.getText()
																.toString(),
														portEdt.getText()
																.toString(),
														mobileEdt.getText()
																.toString(),
														pwdEdt.getText()
																.toString(),
														null,
														null,
														Integer.parseInt(PgpsUserData
																.getInstance().reIntval),
														PgpsUserData
																.getInstance().powerBoot,
														null,
														null,
														"0",
														userJson.getInt("empId")
																+ "",
														PgpsUserData
																.getInstance().PositInTime,
														PgpsUserData
																.getInstance().PositOutTime,
														"");

								} catch (Exception e) {
								}
								userOpenHelper.close();

								String staticDate = HelpUtil.convertStrKey(
										userJson, "staticDate");
								PgpsUserData.getInstance().staticdate = staticDate;
								PgpsUserData.getInstance().signInTime = HelpUtil
										.convertStrKey(userJson, "signInTime");// 签到时间
								PgpsUserData.getInstance().signOutTime = HelpUtil
										.convertStrKey(userJson, "signOutTime");// 签退时间
								SignOpenHelper signOpenHelper = new SignOpenHelper(
										MainActivity.this, "sign.db", 1);
								// With a non-blank sign-in time, the row for this device and date
								// is replaced, storing an empty sign-out time as null. Otherwise
								// the row is only deleted, so the table mirrors the server for
								// that date.
								if (!HelpUtil.convertStrKey(userJson,
										"signInTime").trim().equals("")) {
									String signOutTime = HelpUtil
											.convertStrKey(userJson,
													"signOutTime");
									if (signOutTime.equals(""))
										signOutTime = null;

									signOpenHelper.delete(mobileEdt.getText()
											.toString(), staticDate);
									signOpenHelper.insert(
											HelpUtil.convertStrKey(userJson,
													"signInTime"),
											signOutTime, mobileEdt.getText()
													.toString(), staticDate);
								} else {
									signOpenHelper.delete(mobileEdt.getText()
											.toString(), staticDate);
								}
								signOpenHelper.close();
								// Location tracking gets its connection settings, reporting
								// interval, time window and date through extras rather than
								// reading the singleton itself.
								Intent serviceIntent = new Intent(
										MainActivity.this,
										LocationService.class);
								serviceIntent.putExtra("uip",
										PgpsUserData.getInstance().userIP);
								serviceIntent.putExtra("uport",
										PgpsUserData.getInstance().userPort);
								serviceIntent.putExtra("umobile",
										PgpsUserData.getInstance().userMobile);
								serviceIntent.putExtra("ureIntval",
										PgpsUserData.getInstance().reIntval);
								serviceIntent.putExtra("uPositInTime",
										PgpsUserData.getInstance().PositInTime);
								serviceIntent
										.putExtra(
												"uPositOutTime",
												PgpsUserData.getInstance().PositOutTime);
								serviceIntent.putExtra("ustaticdate",
										PgpsUserData.getInstance().staticdate);
								startService(serviceIntent);
								// Broadcast carrying server IP, employee id and port for
								// components listening on the sendLogindata action.
								Intent cmdIntent = new Intent();
								cmdIntent
										.putExtra("tip",
												PgpsUserData.getInstance().userIP);
								cmdIntent
										.putExtra("tid",
												PgpsUserData.getInstance().userId);
								cmdIntent
										.putExtra("tport",
												PgpsUserData.getInstance().userPort);
								cmdIntent
										.setAction("cn.pgps.broadcast.sendLogindata");
								sendBroadcast(cmdIntent);
								// The map screen opens before this activity finishes; message 2 is
								// queued first so the spinner is dismissed on the main thread
								// afterward.
								Intent mapIntent = new Intent(MainActivity.this,
										GridMapActivity.class);
								startActivity(mapIntent);
								handler.sendEmptyMessage(2);
								finish();
							} else {
								handler.sendEmptyMessage(2);
								showDialog("没有获取到员工参数!");
							}
						} else {
							handler.sendEmptyMessage(2);
							showDialog("后台服务可能未开启,请检查!");
						}

					} catch (Exception e) {
						handler.sendEmptyMessage(2);
						showDialog("用户登录失败,服务器可能未开启.");
					}
				} else if (content.indexOf("LOGIN,FALSE#") > -1) {
					handler.sendEmptyMessage(2);
					showDialog("用户登录失败,用户名或密码错误.");
				}
			} else if (action.equals("cn.pgps.broadcast.InterNetReceiver")) {
				handler.sendEmptyMessage(2);
				showDialog("网络中断,请检查手机网络状况.");
			}
		}

		/**
		 * week is a seven-character mask, with index 0 for Sunday through index 6 for Saturday,
		 * and a blank mask means every day. Names of the enabled days are joined and searched for
		 * currweek: with "0111110", Monday gives true and Sunday false. A non-blank mask shorter
		 * than seven characters throws, and the caller's catch then sets week to true.
		 */
		public boolean IsSignCurrDay(String week, String currweek) {
			boolean boo = false;
			if (week.trim().length() == 0)
				week = "1111111";
			StringBuffer bsWeek = new StringBuffer();
			if (week.charAt(0) == '1')
				bsWeek.append("星期日");
			if (week.charAt(1) == '1')
				bsWeek.append("星期一");
			if (week.charAt(2) == '1')
				bsWeek.append("星期二");
			if (week.charAt(3) == '1')
				bsWeek.append("星期三");
			if (week.charAt(4) == '1')
				bsWeek.append("星期四");
			if (week.charAt(5) == '1')
				bsWeek.append("星期五");
			if (week.charAt(6) == '1')
				bsWeek.append("星期六");
			if (!bsWeek.toString().equals("") && bsWeek.toString().length() > 0)
				if (bsWeek.toString().indexOf(currweek) > -1)
					boo = true;
			return boo;
		}
	}

	/**
	 * Reloads the first saved user into the fields and starts a type 1 task, which goes on through
	 * loginLoad(); all errors are ignored.
	 */
	public class CancelUpdateLoadLogin extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.pgps.broadcast.cancelupdateLoadLogin")) {
				try {
					UserOpenHelper userOpenHelper = new UserOpenHelper(
							MainActivity.this, "pgps_user.db", 1);
					List<Map<String, Object>> users = userOpenHelper.query();
					userOpenHelper.close();
					if (users.size() > 0) {
						Map<String, Object> map = users.get(0);
						ipEdt.setText(map.get("userIP").toString());
						portEdt.setText(map.get("userPort").toString());
						mobileEdt.setText(map.get("userMobile").toString());
						pwdEdt.setText(map.get("userPwd").toString());
						new MobileLoginAsyncTask(ipEdt.getText().toString(), mobileEdt
								.getText().toString(),
								pwdEdt.getText().toString(),1).execute("");
					}
				} catch (Exception e) {
				}
			}
		}

	}
	
	/**
	 * type is sent unchanged as the handler message: 0 makes the result run login(), 1 makes it
	 * run loginLoad().
	 */
	class MobileLoginAsyncTask extends AsyncTask<String, String, String> {
		private int type = 0;
		private String usertmn;
		private String userpass;
		private String ip;

		public MobileLoginAsyncTask(String ip, String usertmn, String userpass, int type) {
			this.usertmn = usertmn;
			this.userpass = userpass;
			this.type = type;
			this.ip = ip;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// 判断地址是IP地址/URL地址（URL解析分支当前不启用）
			try {
				result = "";
				isIpAddress(ip.toString());
				boolean boo = false;
				if (boo) {
					if (ip.toString().indexOf("http:") < 0) {
						ip = "http://" + ip;
					}
					boo = isUrlAddress(ip);
					if (!boo) {
						boo = isUrlAddress(ip.replace("www.", ""));
					}
					if (!boo) {
						if (loginProDialog != null)
							loginProDialog.cancel();
						showDialog("请输入正确的IP地址?");
						return "";
					}
					boolean netConn = isUrlConnection(ip);
					if (!netConn) {
						if (loginProDialog != null)
							loginProDialog.cancel();
						showDialog("请输入正确的IP地址?");
						return "";
					}
					try {
						if (ip.indexOf("http://") > -1)
							ip = ip.substring("http://".length());
						resolvedAddress = InetAddress.getByName(ip);
						ip = resolvedAddress.getHostAddress();
					} catch (Exception e) {
						if (loginProDialog != null)
							loginProDialog.cancel();
						showDialog("域名解析失败,请查证域名是否正确?");
						return "";
					}
				}
			} catch (Exception e) {
				return result;
			}
			try {
				result = "{\"boo\":true,\"msg\":\"登录成功\"}";
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null || result.trim().length() <= 0)
				HelpUtil.makeText(MainActivity.this, "请求失败");
			else {
				try {
					JSONObject json = HelpUtil.getJSONObject(result);
					if (json.getBoolean("boo")) {
						handler.sendEmptyMessage(type);
					}else{
						HelpUtil.makeText(MainActivity.this, json.getString("msg"));
					}
						
				} catch (Exception e) {
					HelpUtil.makeText(MainActivity.this, "请求失败");
				}
			}
		}

	}
}
