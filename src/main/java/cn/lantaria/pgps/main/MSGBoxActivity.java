/*
 * Shows the current user's message box from the local msg.db and lets the user write, reply to,
 * view or delete messages. onCreate loads the rows into msglist, which backs a SimpleAdapter, and
 * registers two receivers. Each later refresh clears msglist, queries the database again, sets the
 * icon for each row and notifies the adapter. Sending happens in two steps: editMSGWindow and
 * sendMsg build the command, broadcast it and show a progress dialog, then
 * SendMSGBroadcastReceiver, on confirmation, stores the message, clears the editor and dismisses
 * that dialog. The msgId and msgEditText fields carry state from the dialog to that receiver.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.lantaria.pgps.sql.MsgOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.Base64;
import cn.selvanor.lantaria.pgps.main.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MSGBoxActivity extends Activity {
	ImageButton msg_new_btn;
	ProgressDialog proDialog;
	/**
	 * Backing list of the adapter; refreshes change this same list in place so
	 * notifyDataSetChanged sees the new rows.
	 */
	List<Map<String, Object>> msglist;
	MSGBroadcastReceiver msgBroadcastReceiver;
	SendMSGBroadcastReceiver sendMSGBroadcastReceiver;
	InputMethodManager mInputMethodManager;
	SimpleAdapter adapter;
	EditText msgEditText;
	/**
	 * Id of the message being written or replied to; set when a new message is started or a row is
	 * chosen, and read again by SendMSGBroadcastReceiver when it stores the sent message.
	 */
	String msgId;
	ListView msgsListView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox);		
		MyApplication.getInstance(MSGBoxActivity.this);
		// Registers this activity so MyApplication's exit methods can finish it; onDestroy removes
		// it again.
		MyApplication.activitylist.add(MSGBoxActivity.this);
		//返回按钮
		Button msg_back_btn = (Button) findViewById(R.id.msg_back_btn);
		msg_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MSGBoxActivity.this.finish();
			}
		});
		//新的按钮
		msg_new_btn = (ImageButton) findViewById(R.id.msg_new_btn);
		msg_new_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userId = PgpsUserData.getInstance().userId;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		        // Builds a new id from the user id and a 14-digit timestamp, for example "u1_"
		        // followed by yyyyMMddHHmmss, so ids from the same user differ only if created in
		        // different seconds.
		        msgId = userId+"_"+sdf.format(new Date());
		        editMSGWindow(msgId,"编辑新消息");
			}
		});
		
		msgsListView = (ListView)findViewById(R.id.msgsListView);
		msglist = new ArrayList<Map<String,Object>>();
		MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxActivity.this,"msg.db",1);
		List<Map<String,Object>> templist = msgOpenHelper.query(PgpsUserData.getInstance().userMobile);
		msgOpenHelper.close();
		
		for(int i=0;i<templist.size();i++){
			Map<String,Object> map = templist.get(i);
			// Rows whose msgType is "0" get the go icon and any other value gets the back icon;
			// the same rule is repeated in every refresh below.
			if(map.get("msgType").equals("0")){
				map.put("img", R.drawable.go);
			}else{
				map.put("img", R.drawable.back);
			}
		}
		msglist.addAll(templist);
		// Each row shows the "img", "title" and "time" values of its map in the matching views of
		// msgbox_list_item.
		adapter = new SimpleAdapter(MSGBoxActivity.this, msglist, R.layout.msgbox_list_item,
				new String[] {"img","title","time" }, new int[] { R.id.msg_img, R.id.msg_title,R.id.msg_time });
		msgsListView.setAdapter(adapter);
		msgsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	//消息选择框
		    	MSGBoxActivity.this.showItemWindow(parent.getItemAtPosition(position));
		    }
		});
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.pgps.broadcast.MSGReceiver");
        msgBroadcastReceiver = new MSGBroadcastReceiver();
        registerReceiver(msgBroadcastReceiver, intentFilter);
        
        // The same filter object now holds both actions, so the second receiver is registered for
        // both; that is why each onReceive checks the action before acting.
        intentFilter.addAction("cn.pgps.broadcast.SendMSGReceiver");
        sendMSGBroadcastReceiver = new SendMSGBroadcastReceiver();
        registerReceiver(sendMSGBroadcastReceiver, intentFilter);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override 
    protected void onDestroy() {
		MyApplication.removeActivity(this);
		// Both receivers registered in onCreate must be unregistered here, or the system reports a
		// leaked receiver when the activity is destroyed.
		unregisterReceiver(msgBroadcastReceiver);
		unregisterReceiver(sendMSGBroadcastReceiver);
		super.onDestroy();
    }
	
	//发送消息
	private void sendMsg(String msgId,String conent){
		//从数据库读取当前用户位置
		UserOpenHelper userOpenHelper = new UserOpenHelper(MSGBoxActivity.this,"pgps_user.db",1);
		// Only the first row found for the user's mobile is used. If there is none, the method
		// returns without a message or dialog.
		List<Map<String,Object>> list = userOpenHelper.query(PgpsUserData.getInstance().userMobile);
		userOpenHelper.close();
		if(list.size()>0){
			Map<String,Object> map = list.get(0);
			if(map.get("userLng")!=null && map.get("userLat")!=null){
				//显示进度框
				proDialog = new ProgressDialog(MSGBoxActivity.this);  
				proDialog.setMessage("正在发送消息中...");
				proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				proDialog.setCancelable(true);
				// The dialog stays open until SendMSGBroadcastReceiver dismisses it after the send
				// is confirmed.
				proDialog.show();
				
				Double lng = Double.parseDouble(map.get("userLng").toString());
				Double lat = Double.parseDouble(map.get("userLat").toString());
				int latDegrees = lat.intValue();
				double latFraction = lat - latDegrees;
				// The fractional degrees are turned into minutes and appended to the whole
				// degrees. For example, lat 31.5 gives latDegrees 31 and latFraction*60 "30.0", so
				// latStr is "3130.0".
				String latStr = latDegrees+substr(String.valueOf(latFraction*60));
				int lngDegrees = lng.intValue();
				double lngFraction = lng - lngDegrees;
				// For example, lng 121.25 gives lngDegrees 121 and minutes "15.0", which substr
				// leaves as it is, so lngStr is "12115.0".
				String lngStr = lngDegrees+substr(String.valueOf(lngFraction*60));
				// The command joins the mobile number, position and other fixed fields, then the
				// byte length of the content in the default charset, the Base64 of those bytes and
				// the message id, and ends with '#'.
				String cmd = "*EX,"+PgpsUserData.getInstance().userMobile+",MSG,053651,A,"+latStr+",N,"+lngStr+",E,0.00,000,180510,FBFFFFFF,"
							+conent.getBytes().length+","+Base64.encode(conent.getBytes())+","+msgId+"#";
				
				Intent cmdIntent = new Intent();
				cmdIntent.putExtra("cmd", cmd);
				cmdIntent.putExtra("ip", PgpsUserData.getInstance().userIP);
				cmdIntent.putExtra("port", PgpsUserData.getInstance().userPort);
				cmdIntent.setAction("cn.pgps.broadcast.SendCmdReceiver");
				// Limiting the broadcast to this package means only receivers inside the app get
				// the command together with its target ip and port.
				cmdIntent.setPackage(getPackageName());
				sendBroadcast(cmdIntent);
			}else{
				showMsg("发送失败,原因:可能未获取到当前位置.");
			}
		}
	}
	//消息选项框:查看.回复.删除
	private void showItemWindow(Object obj){
		Map<String,Object> map = (Map<String, Object>) obj;
		// The time string is kept as the key that the delete option passes to MsgOpenHelper
		// together with the user's mobile.
		final String time = map.get("time").toString();
		// Stored in the field rather than a local so a reply sent from here is later stored under
		// this same id.
		msgId = map.get("msgId").toString();
		final CharSequence[] items = {"查看", "回复","删除"};
		AlertDialog.Builder builder = new AlertDialog.Builder(MSGBoxActivity.this);
		builder.setTitle("选择操作");
		builder.setItems(items, new DialogInterface.OnClickListener() {
	  		public void onClick(DialogInterface dialog, int item) {
	  			switch(item){
	  				case 0:{
	  					Intent intent = new Intent();
	  					intent.setClass(MSGBoxActivity.this, MSGBoxRelActivity.class);
	  					intent.putExtra("msgId", msgId);
	  					MSGBoxActivity.this.startActivity(intent);
	  					break;
	  				}
	  				case 1:{
	  					//弹出消息编辑框
	  					editMSGWindow(msgId,"回复消息");
	  					break;
	  				}
	  				case 2:{
	  					//删除
	  					MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxActivity.this,"msg.db",1);
	  					msgOpenHelper.delete(time,PgpsUserData.getInstance().userMobile);
	  					//重新加载消息列表
	  					msglist.clear();
	  					// After the delete, the list is loaded again from the database rather than
	  					// having the row removed from msglist.
	  					List<Map<String,Object>> templist = msgOpenHelper.query(PgpsUserData.getInstance().userMobile);
	  					msgOpenHelper.close();
	  					for(int i=0;i<templist.size();i++){
	  						Map<String,Object> map = templist.get(i);
	  						if(map.get("msgType").equals("0")){
	  							map.put("img", R.drawable.go);
	  						}else{
	  							map.put("img", R.drawable.back);
	  						}
	  					}
	  					msglist.addAll(templist);
	  					if(msgsListView!=null){
	  						msgsListView.requestLayout();
	  					}
	  					adapter.notifyDataSetChanged();
	  					msgOpenHelper.close();
	  					break;
	  				}
	  			}
	  		}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	//显示编辑消息框
	private void editMSGWindow(final String msgId,String title){
		LayoutInflater factory = LayoutInflater.from(MSGBoxActivity.this);
		final View msgbox_formView= factory.inflate(R.layout.msgbox_form, null);
		// The field is replaced each time the dialog is built, so the receiver reads the text of
		// the most recently opened editor.
		msgEditText = (EditText)msgbox_formView.findViewById(R.id.msgEditText);
		msgEditText.setGravity(Gravity.TOP);
		AlertDialog.Builder builder = new AlertDialog.Builder(MSGBoxActivity.this);
		builder.setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setView(msgbox_formView).setNegativeButton("取消", null);
		builder.setPositiveButton("发送",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String content = msgEditText.getText().toString();
				// Content that is empty or only whitespace is rejected with a toast and nothing is
				// sent.
				if(!content.trim().equals("")){
					sendMsg(msgId,content);
				}else{
					showMsg("消息内容不能为空.");
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	//短消息
    private void showMsg(String content){
    	Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG); 
		t.show();
    }
    //字符串校准
	private String substr(String str){
		if(str.indexOf(".")==1){str="0"+str;}
		if(str.length()>7){
			int dex = str.indexOf(".");
			String i = str.substring(0, dex);
			if(i.length()<2){i="0"+i;}
			// The length check above makes sure at least four characters follow the dot, so dex+5
			// stays within the string.
			String j = str.substring(dex, dex+5);
			str = i+j;
		}
		return str;
	}
	public class MSGBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("cn.pgps.broadcast.MSGReceiver")){
				
				intent.getStringExtra("content");
				
				// The list is rebuilt from the database instead of from the intent's content
				// extra.
				msglist.clear();
				MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxActivity.this,"msg.db",1);
				List<Map<String,Object>> templist = msgOpenHelper.query(PgpsUserData.getInstance().userMobile);
				msgOpenHelper.close();
				for(int i=0;i<templist.size();i++){
					Map<String,Object> map = templist.get(i);
					if(map.get("msgType").equals("0")){
						map.put("img", R.drawable.go);
					}else{
						map.put("img", R.drawable.back);
					}
				}
				msglist.addAll(templist);
				if(msgsListView!=null){
					msgsListView.requestLayout();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	public class SendMSGBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("cn.pgps.broadcast.SendMSGReceiver")){
				MSGBoxActivity.this.showMsg("消息已发送.");
				//写入消息记录
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = sdf.format(new Date());
				MsgOpenHelper msgOpenHelper = new MsgOpenHelper(MSGBoxActivity.this,"msg.db",1);
				// Stored with type "0", so it shows the go icon, and with a time in the yyyy-MM-dd
				// HH:mm:ss form that the delete option later uses as its key.
				msgOpenHelper.insert(msgId, "0", time, msgEditText.getText().toString().trim(), 0,PgpsUserData.getInstance().userMobile);
				//清空编辑框内容
				msgEditText.setText("");
				msglist.clear();
				
				List<Map<String,Object>> templist = msgOpenHelper.query(PgpsUserData.getInstance().userMobile);
				msgOpenHelper.close();
				for(int i=0;i<templist.size();i++){
					Map<String,Object> map = templist.get(i);
					if(map.get("msgType").equals("0")){
						map.put("img", R.drawable.go);
					}else{
						map.put("img", R.drawable.back);
					}
				}
				msglist.addAll(templist);
				if(msgsListView!=null){
					msgsListView.requestLayout();
				}
				adapter.notifyDataSetChanged();
				// Relies on sendMsg having created proDialog before this confirmation arrives.
				proDialog.dismiss();
			}
		}
	}
}
