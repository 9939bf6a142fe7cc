/*
 * Lists the current user's customer visits from the local "visit_cust.db" store and lets the user
 * view, delete or complete one. onCreate loads rows matching PgpsUserData's userMobile into
 * visitlist and binds them through a SimpleAdapter that is also stored on PgpsUserData. It then
 * registers a receiver for the "cn.pgps.broadcast.ReceiveVisitReceiver" action. Deleting a row
 * sends that broadcast, and the receiver reloads the rows into the same list and notifies the
 * adapter. onDestroy unregisters the receiver and removes the activity from MyApplication's list.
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
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class VisitCustBoxActivity extends Activity {

	InputMethodManager mInputMethodManager;

	EditText msgEditText;
	ImageButton msg_new_btn;
	ProgressDialog proDialog;

	ListView visitsListView;

	/**
	 * Backing list of the adapter; reloads clear and refill this same object so the adapter sees
	 * the new rows.
	 */
	List<Map<String, Object>> visitlist;
	SimpleAdapter adapter;

	ReceiveVisitBroadcastReceiver receivevisitBroadcastReceiver;

	/**
	 * Id of the row last opened in the action dialog; the dialog callbacks read this field rather
	 * than a captured copy.
	 */
	String vId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitbox);
		Button msg_back_btn = (Button) findViewById(R.id.msg_back_btn);
		msg_back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		msg_new_btn = (ImageButton) findViewById(R.id.msg_new_btn);
		msg_new_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VisitCustBoxActivity.this,
						VisitCustActivity.class);
				startActivity(intent);
			}
		});

		MyApplication.getInstance(this).activitylist.add(this);

		visitsListView = (ListView) findViewById(R.id.visitListView);
		visitlist = new ArrayList<Map<String, Object>>();

		VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(
				VisitCustBoxActivity.this, "visit_cust.db", 1);
		if (visitOpenHelper != null) {
			List<Map<String, Object>> templist = visitOpenHelper
					.queryByuserMobile(PgpsUserData.getInstance().userMobile);

			visitOpenHelper.close();

			// If the query returns null, no adapter is created here and the list gets no click
			// listener.
			if (templist != null) {
				visitlist.clear();
				visitlist.addAll(templist);

				adapter = new SimpleAdapter(this, visitlist,
						R.layout.visitcust_list_item, new String[] { "title",
								"userTime", "iscomplete" }, new int[] {
								R.id.visit_title, R.id.visit_time,
								R.id.visit_complate });
				// Stored on PgpsUserData so the receiver can still find an adapter when this
				// activity's field is null.
				PgpsUserData.getInstance().adapter = adapter;

				visitsListView.setAdapter(adapter);
				visitsListView
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long arg3) {
								showItemWindow(arg0.getItemAtPosition(position));
							}
						});

			}
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.pgps.broadcast.ReceiveVisitReceiver");
		receivevisitBroadcastReceiver = new ReceiveVisitBroadcastReceiver();
		registerReceiver(receivevisitBroadcastReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		unregisterReceiver(receivevisitBroadcastReceiver);
		super.onDestroy();
	}

	private void showItemWindow(Object obj) {
		// Each row map must hold "userTime", "custname", "iscomplete" and "vid"; a missing key
		// fails with a NullPointerException on toString.
		Map<String, Object> map = (Map<String, Object>) obj;
		map.get("userTime").toString();
		final String custName = map.get("custname").toString();
		final String iscomplete = map.get("iscomplete").toString();

		vId = map.get("vid").toString();

		CharSequence[] items = null;

		// Rows marked "未完成" get a third "完成" entry, while any other status gets only view and
		// delete. The switch below relies on this order: 0 view, 1 delete, 2 complete.
		if (iscomplete != null && iscomplete != "") {
			if (iscomplete.equals("未完成")) {
				items = new CharSequence[] { "查看", "删除", "完成" };
			} else {
				items = new CharSequence[] { "查看", "删除" };
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {
					Intent intent = new Intent(VisitCustBoxActivity.this,
							VisitCustInfoActivity.class);
					intent.putExtra("vId", vId);
					startActivity(intent);
				}
					break;
				case 1: {

					VisitCustDBHelp visitCustDBHelp = new VisitCustDBHelp(
							VisitCustBoxActivity.this, "visit_cust.db",
							1);
					if (visitCustDBHelp != null) {
						// After deleting, the broadcast makes the receiver reload the list in this
						// activity.
						visitCustDBHelp.delete(vId);
						Intent it = new Intent();
						it.setAction("cn.pgps.broadcast.ReceiveVisitReceiver");
						sendBroadcast(it);
					}

				}
					break;
				case 2:
					// Completing opens VisitCustActivity with both the visit id and the customer
					// name; without a name only a toast is shown.
					if (custName != null && custName != "") {

						Intent inte = new Intent(VisitCustBoxActivity.this,
								VisitCustActivity.class);
						inte.putExtra("vId", vId);
						inte.putExtra("cName", custName);
						startActivity(inte);

					} else {
						showMsg("提示:获取拜访信息失败");
					}

					break;
				}
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(VisitCustBoxActivity.this, content,
				Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * For strings longer than 7 characters, pads the part before the first "." to two digits and
	 * keeps the dot plus four more characters. For example, "9.123456" becomes "09.1234". Such a
	 * string needs a "." followed by at least four characters, or substring throws.
	 */
	private String substr(String str) {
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

	public class ReceiveVisitBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(
					VisitCustBoxActivity.this, "visit_cust.db", 1);
			if (visitOpenHelper != null) {
				List<Map<String, Object>> templist = visitOpenHelper
						.queryByuserMobile(PgpsUserData.getInstance().userMobile);

				visitOpenHelper.close();

				// A non-empty reload replaces the list contents; an empty one clears it.
				if (templist != null && templist.size() > 0) {

					if (visitlist == null) {
						visitlist = new ArrayList<Map<String, Object>>();
					} else {
						visitlist.clear();
					}

					visitlist.addAll(templist);

					if (adapter == null) {
						// Falls back to the adapter kept on PgpsUserData when this instance has
						// none.
						adapter = PgpsUserData.getInstance().adapter;
					}

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					visitlist.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			// Notifies once more after either branch; with an adapter present this repeats the
			// notification above.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

}
