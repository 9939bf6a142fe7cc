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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.lantaria.pgps.sql.LogOpenHelper;
import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.Base64;
import cn.lantaria.pgps.util.HelpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Screen for composing, sending and deleting reports stored in log.db per user mobile.
 */
public class LogBoxActivity extends Activity {

	Button log_back_btn;
	ImageButton log_new_btn;

	ListView listView;
	List<Map<String, Object>> loglist;
	SimpleAdapter adapter;
	ProgressDialog proDialog;

	EditText logTitleEditText;
	EditText logContentEditText;

	Button logSendBtn;

	LogBoxBroadcastReceiver logBoxBroadcastReceiver;

	String time;

	InputMethodManager mInputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logbox);

		MyApplication.getInstance(this);
		MyApplication.activitylist.add(this);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		log_back_btn = (Button) findViewById(R.id.log_back_btn);
		log_back_btn.setOnClickListener(new View.OnClickListener() {// 监听事件

					@Override
					public void onClick(View arg0) {
						LogBoxActivity.this.finish();
					}
				});

		log_new_btn = (ImageButton) findViewById(R.id.log_new_btn);
		log_new_btn.setOnClickListener(new View.OnClickListener() {// 监听事件

					@Override
					public void onClick(View arg0) {
						editMSGWindow();
					}
				});

		listView = (ListView) findViewById(R.id.logsListView);

		loglist = new ArrayList<Map<String, Object>>();

		LogOpenHelper logOpenHelper = new LogOpenHelper(this, "log.db", 1);
		loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
		if (loglist == null) {
			loglist = new ArrayList<Map<String, Object>>();
		}
		logOpenHelper.close();

		adapter = new SimpleAdapter(this, loglist, R.layout.logbox_list_item,
				new String[] { "title", "content", "time" }, new int[] {
						R.id.logBoxTitle, R.id.logBoxContent, R.id.logBoxTime });
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showItemWindow(parent.getItemAtPosition(position));
			}
		});

		// The send confirmation arrives as this broadcast, which only this app may send. Registration
		// here is paired with unregisterReceiver in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.pgps.broadcast.LogBoxReceiver");

		logBoxBroadcastReceiver = new LogBoxBroadcastReceiver();
		HelpUtil.registerAppReceiver(this, logBoxBroadcastReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		unregisterReceiver(logBoxBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * On confirmation, stores the report under the current time, clears the form and reloads the
	 * list. It reads the form fields, so a confirmation that arrives before editMSGWindow has run
	 * is ignored.
	 */
	public class LogBoxBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("cn.pgps.broadcast.LogBoxReceiver")) {
				if (logTitleEditText == null) {
					return;
				}

				showMsg("日报已发送.");

				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = sdf.format(new Date());
				LogOpenHelper logOpenHelper = new LogOpenHelper(LogBoxActivity.this, "log.db",
						1);
				// Title and content are taken from the form at receive time, not from the values
				// that were sent.
				logOpenHelper.insert(time, logTitleEditText.getText()
						.toString().trim(), logContentEditText.getText()
						.toString().trim(),PgpsUserData.getInstance().userMobile);

				logTitleEditText.setText("");
				logContentEditText.setText("");

				// loglist is refilled in place because the adapter holds this same list instance.
				// notifyDataSetChanged then redraws it.
				if (loglist != null) {
					loglist.clear();
					loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
				} else {
					loglist = new ArrayList<Map<String, Object>>();
					loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
				}

				if (logOpenHelper != null) {
					logOpenHelper.close();
				}

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				if (proDialog != null) {
					proDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Builds one BIGMSG command from the user's last stored position and hands it to the
	 * send-command receiver. Nothing is saved locally until confirmation.
	 */
	private void sendLog(String title, String content) {

		UserOpenHelper userOpenHelper = new UserOpenHelper(LogBoxActivity.this,
				"pgps_user.db", 1);
		List<Map<String, Object>> list = userOpenHelper.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();

		// With no stored user row nothing is shown or sent.
		if (list.size() > 0) {
			Map<String, Object> map = list.get(0);

			if (map.get("userLng") == null || map.get("userLat") == null) {
				showMsg("发送失败,原因:可能未获取到当前位置.");
			} else {

				showProgressMsg("正在发送日报中...");

				Double lng = Double.parseDouble(map.get("userLng").toString()); 
				Double lat = Double.parseDouble(map.get("userLat").toString()); 

				// degrees followed by decimal minutes
				int latDegrees = lat.intValue();
				double latFraction = lat - latDegrees;
				String latStr = latDegrees + substr(String.valueOf(60.0 * latFraction));
				int lngDegrees = lng.intValue();
				double lngFraction = lng - lngDegrees;
				String lngStr = lngDegrees + substr(String.valueOf(60.0 * lngFraction));

				// Fields are comma-separated and end with '#'. Title and content are trimmed and
				// encoded from their default-charset bytes.
				String cmd = "*EX," + PgpsUserData.getInstance().userMobile + ",BIGMSG,053651,A,"
						+ latStr + ",N," + lngStr
						+ ",E,0.00,000,180510,FBFFFFFF,"
						+ Base64.encode(title.trim().getBytes()) + ","
						+ Base64.encode(content.trim().getBytes()) + "#";
				
				Intent intent = new Intent();
				intent.putExtra("cmd", cmd);
				intent.putExtra("ip", PgpsUserData.getInstance().userIP);
				intent.putExtra("port", PgpsUserData.getInstance().userPort);
				intent.setAction("cn.pgps.broadcast.SendCmdReceiver");
				// setPackage limits delivery to receivers inside this app.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Scans the system log for the first entry containing "RECVED,BIGMSG#". If one is found, it
	 * records the report the same way the confirmation receiver does, then stops.
	 */
	private void logResult() {

		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this,
				"syslog.db", 1);
		List<Map<String, Object>> list = sysLogOpenHelper.query();

		sysLogOpenHelper.close();

		if (list != null && list.size() > 0) {
			for (Map<String, Object> map : list) {
				String msg = map.get("logContent").toString().trim();
				if (msg.indexOf("RECVED,BIGMSG#") > -1) {

					showMsg("日报已发送.");

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String time = sdf.format(new Date());
					LogOpenHelper logOpenHelper = new LogOpenHelper(this, "log.db",
							1);
					logOpenHelper.insert(time, logTitleEditText.getText()
							.toString().trim(), logContentEditText.getText()
							.toString().trim(),PgpsUserData.getInstance().userMobile);

					logTitleEditText.setText("");
					logContentEditText.setText("");

					if (loglist != null) {
						loglist.clear();
						loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
					} else {
						loglist = new ArrayList<Map<String, Object>>();
						loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
					}

					if (logOpenHelper != null) {
						logOpenHelper.close();
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					if (proDialog != null) {
						proDialog.dismiss();
					}

					break;
				}
			}
		}
	}

	private void showItemWindow(Object obj) {
		System.out.println(obj);
		// Kept in a field so the dialog callback can delete by this time together with the user
		// mobile.
		time = ((Map<String, Object>) obj).get("time").toString();

		final CharSequence[] items = { "删除" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:

					try {
						LogOpenHelper logOpenHelper = new LogOpenHelper(LogBoxActivity.this,
								"log.db", 1);
						logOpenHelper.delete(time, PgpsUserData.getInstance().userMobile);

						if (loglist != null) {
							loglist.clear();
							loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
						} else {
							loglist = new ArrayList<Map<String, Object>>();
							loglist.addAll(logOpenHelper.query(PgpsUserData.getInstance().userMobile));
						}
						
						if (logOpenHelper != null) {
							logOpenHelper.close();
						}
					} catch (Exception e) {
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;

				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void showProgressMsg(String content) {
		// Each call creates a new dialog and overwrites proDialog. Only the latest one is
		// dismissed on confirmation.
		proDialog = new ProgressDialog(this);
		proDialog.setMessage(content);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setCancelable(true);

		proDialog.show();
	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(LogBoxActivity.this, content,
				Toast.LENGTH_LONG);
		t.show();
	}

	private void editMSGWindow() {

		LayoutInflater factory = LayoutInflater.from(LogBoxActivity.this);
		final View logbox_formView = factory.inflate(R.layout.logbox_form,
				null);

		// The fields are rebound every time the form opens. Later reads use whichever form was
		// opened last.
		logTitleEditText = (EditText) logbox_formView
				.findViewById(R.id.logTitleEditText);
		logContentEditText = (EditText) logbox_formView
				.findViewById(R.id.logContentEditText);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				LogBoxActivity.this);
		builder.setTitle("编辑新日报").setIcon(android.R.drawable.ic_dialog_info)
				.setView(logbox_formView).setNegativeButton("取消", null);
		builder.setPositiveButton("发送",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String title = logTitleEditText.getText().toString();
						String content = logContentEditText.getText()
								.toString();

						// Only the title is required. Empty content is sent as it is.
						if (title.trim().equals("")) {
							showMsg("日报标题不能为空.");
						} else {
							sendLog(title, content);
						}
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Trims a minutes string to two integer digits, zero-padded, and four decimals, but only when
	 * it is longer than seven characters; a one-digit integer part is always padded. For example,
	 * "7.407359999999999" becomes "07.4073", "7.5" becomes "07.5" and "30.0" comes back unchanged.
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
			// For minutes below 60 the integer part has at most two digits. A string over seven
			// characters therefore always has four characters after the dot.
			String j = str.substring(dex, dex + 5);
			str = i + j;
		}
		return str;
	}
}
