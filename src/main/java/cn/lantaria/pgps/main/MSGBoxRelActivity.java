/*
 * Shows the messages linked to one message id, passed as the "msgId" extra by the view option in
 * MSGBoxActivity. onCreate queries msg.db once for the current user's mobile and that id, sets a
 * go or back icon on each row by its msgType and binds the rows to a read-only list. Nothing
 * refreshes the list after that; the only action is the back button, which finishes the activity.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.lantaria.pgps.sql.MsgOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGBoxRelActivity extends Activity {
	List<Map<String, Object>> msglist;
	SimpleAdapter adapter;
	String msgId;
	Button msg_back_btn;
	ProgressDialog proDialog;
	ListView msgsListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//指定布局文件
		setContentView(R.layout.msgbox_rel);		
		//返回按钮
		msg_back_btn = (Button) findViewById(R.id.msg_back_btn);
		msg_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MSGBoxRelActivity.this.finish();
			}
		});
		MyApplication.getInstance(MSGBoxRelActivity.this);
		// Joins the shared activity list so MyApplication's exit methods can finish it; onDestroy
		// removes it.
		MyApplication.activitylist.add(MSGBoxRelActivity.this);
		//消息关联列表
		msgsListView = (ListView)findViewById(R.id.msgsListView);
		msglist = new ArrayList<Map<String,Object>>();
		
		MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxRelActivity.this,"msg.db",1);
		Intent intent = getIntent();
		// This local variable, not the msgId field, selects the rows loaded from the database.
		String msgId = intent.getStringExtra("msgId");
		List<Map<String,Object>> templist = msgOpenHelper.query(PgpsUserData.getInstance().userMobile,msgId);
		msgOpenHelper.close();
		for(int i=0;i<templist.size();i++){
			Map<String,Object> map = templist.get(i);
			// msgType "0" shows the go icon; any other value shows the back icon, the same rule as
			// in the message box.
			if(map.get("msgType").equals("0")){
				map.put("img", R.drawable.go);
			}else{
				map.put("img", R.drawable.back);
			}
		}
		msglist.addAll(templist);
		adapter = new SimpleAdapter(MSGBoxRelActivity.this, msglist, R.layout.msgbox_list_item,
				new String[] {"img","title","time" }, new int[] { R.id.msg_img, R.id.msg_title,R.id.msg_time });
		msgsListView.setAdapter(adapter);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override 
    protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
    }
}
