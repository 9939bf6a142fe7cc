/*
 * Fills a screen of text fields with one customer-visit record and lets the user dial the shown
 * phone number or close the screen. The record is looked up in visit_cust.db by the "vId" extra of
 * the launching intent. onCreate binds the fields first, then reads the extra, adds the activity
 * to MyApplication.activitylist and calls getVisitInfo, so the fields and vID are set before the
 * query runs. onDestroy removes the activity from that list, and any exception during setup shows
 * a toast and finishes the screen.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.selvanor.lantaria.pgps.main.R;

import java.util.List;
import java.util.Map;

public class VisitCustInfoActivity extends Activity {

	private String empPhoto = "";
	/**
	 * Record id from the "vId" extra; getVisitInfo passes it unchanged to VisitCustDBHelp.query as
	 * the lookup key.
	 */
	private String vID = "";
	private EditText custname;
	private EditText phone;
	private EditText title;
	private EditText content;
	private EditText photopath;
	private EditText remark;
	private EditText posinfo;
	private EditText complete;
	private Button Callbtn;
	private Button msg_back_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitcustinfo);
		try {
			msg_back_btn = (Button) this.findViewById(R.id.msg_back_btn);

			custname = (EditText) this.findViewById(R.id.khmc_text);
			phone = (EditText) this.findViewById(R.id.khdh_text);
			title = (EditText) this.findViewById(R.id.bfzt_text);
			content = (EditText) this.findViewById(R.id.bfnr_text);
			photopath = (EditText) this.findViewById(R.id.zpdz_text);
			remark = (EditText) this.findViewById(R.id.bfzj_text);
			posinfo = (EditText) this.findViewById(R.id.bfdz_text);
			complete = (EditText) this.findViewById(R.id.sfwc_text);

			Intent intent = this.getIntent();
			vID = intent.getStringExtra("vId");
			MyApplication.getInstance(this);
			// Added to the shared static activity list here and removed in onDestroy, so the two
			// calls must stay paired.
			MyApplication.activitylist.add(this);
			// Must run after the fields and vID are assigned; called earlier, the fields would
			// still be null and every setText in getVisitInfo would be skipped.
			getVisitInfo();

			Callbtn = (Button) findViewById(R.id.bddh);
			// The call button is optional in the layout, but msg_back_btn below has no guard, and
			// a missing one throws into the catch that finishes the activity.
			if (Callbtn != null) {
				Callbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (phone != null) {
							String phonestr = phone.getText().toString();
							// Example: a field holding only spaces trims to empty and shows the
							// toast; otherwise the untrimmed text after "tel:" forms the
							// ACTION_CALL URI, which places the call directly.
							if (phonestr == null || phonestr.trim().equals("")) {
								showMsg("提示:电话号码不能为空!");
							} else {
								Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri
										.parse("tel:" + phonestr));
								VisitCustInfoActivity.this.startActivity(phoneIntent);
							}
						}
					}
				});
			}

			msg_back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VisitCustInfoActivity.this.finish();
				}
			});

		} catch (Exception e) {
			// Reached by a failure while binding views, querying or attaching listeners; the
			// screen closes rather than showing partial data.
			showMsg("提示:获取拜访信息失败");
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
	}

	public void showMsg(String content) {
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Opens visit_cust.db version 1, queries by vID and closes the helper on both the normal and
	 * the exception path. It then copies the first row's columns into their fields; with a failed
	 * query or no rows, the fields keep their layout contents.
	 */
	@SuppressWarnings("unchecked")
	public void getVisitInfo() {
		List<Map<String, Object>> list = null;
		VisitCustDBHelp visitCustDBHelp = null;
		try {
			visitCustDBHelp = new VisitCustDBHelp(this, "visit_cust.db", 1);
			if (visitCustDBHelp != null) {
				list = visitCustDBHelp.query(vID);
				visitCustDBHelp.close();
			}
		} catch (Exception e) {
			if (visitCustDBHelp != null) {
				visitCustDBHelp.close();
			}
		}
		// Only the first row is used; further rows returned for the same id are ignored.
		if (list != null && list.size() > 0) {
			Map<String, Object> map = list.get(0);
			if (map != null && map.size() > 0) {
				// Each value is set only when it and its target field are non-null; the keys read
				// here are the ones this method expects in the row map.
				String cname = map.get("custname").toString();
				if (cname != null && cname != "" && custname != null)
					custname.setText(cname);
				String cphone = map.get("phone").toString();
				if (cphone != null && cphone != "" && phone != null)
					phone.setText(cphone);
				String ctitle = map.get("title").toString();
				if (ctitle != null && ctitle != "" && title != null)
					title.setText(ctitle);
				String ccon = map.get("content").toString();
				if (ccon != null && ccon != "" && content != null)
					content.setText(ccon);
				String cpath = map.get("path").toString();
				if (cpath != null && cpath != "" && photopath != null)
					photopath.setText(cpath);
				String cremark = map.get("remark").toString();
				if (cremark != null && cremark != "" && remark != null)
					remark.setText(cremark);
				String cposinfo = map.get("posinfo").toString();
				if (cposinfo != null && cposinfo != "" && posinfo != null)
					posinfo.setText(cposinfo);
				String ccomp = map.get("iscomplete").toString();
				if (ccomp != null && ccomp != "" && complete != null)
					complete.setText(ccomp);
			}
		}
	}
}
