/*
 * Shows a five-row settings list whose rows are maps of title, content and check state seeded from
 * the PgpsUserData singleton, and reacts to taps by row position. Rows 0 and 1 flip the boot and
 * background location flags only when their matching permission flags are set, and row 0 also
 * saves the new value to the user database for the current mobile. Row 2 opens a photo-size picker
 * kept in the "PGPS_MAP_TYPE" preferences, row 3 confirms an account switch and row 4 flips the
 * GPS row and broadcasts a command. The activity adds itself to MyApplication's activity list on
 * create and removes itself on destroy.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.lantaria.pgps.adapter.SettingAdapter;
import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends Activity {

	/**
	 * Set in onCreate and used by the row 4 handler to send its broadcast.
	 */
	private Context context;
	SettingAdapter settingAdapter;
	SharedPreferences sharedPreferences;
	
	ArrayList<Map<String, Object>> maplist;
	String mobile;
	Button setCancelBtn;
	Button setSaveBtn;
	
	/**
	 * Holds the last boot value chosen on row 0; it is assigned before every read, so the initial
	 * true is never used.
	 */
	Boolean isBootUpload = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// One preferences file serves both the photo-size picker ("pic_type") and the
		// location-mode picker ("map_type").
		sharedPreferences = getSharedPreferences("PGPS_MAP_TYPE", Activity.MODE_PRIVATE);
		
		mobile = PgpsUserData.getInstance().userMobile;
		context = SettingActivity.this;
		Button set_back_btn = (Button)findViewById(R.id.set_back_btn);
		set_back_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		MyApplication.getInstance(this);
		// Registered here and removed in onDestroy, so the shared list holds this activity only
		// while it is alive.
		MyApplication.activitylist.add(SettingActivity.this);
		
		ListView setListView = (ListView)findViewById(R.id.setListView);
		
		// The click switch and both pickers address rows by index (pickers use maplist.get(2)), so
		// inserting or reordering rows breaks them.
		maplist = new ArrayList<Map<String,Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("setItemTitle", "开机定位");
		map.put("setItemContent", "开机后在后台启动定位,将位置数据传送至服务器.");
		map.put("setItemCheck", PgpsUserData.getInstance().powerBoot);
		// The permission flag is stored in the row map too, but the click handler checks it on
		// PgpsUserData rather than reading this key.
		map.put("pmsPowerBoot", PgpsUserData.getInstance().pmsPowerBoot);
		maplist.add(map);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("setItemTitle", "后台定位");
		map1.put("setItemContent", "退出程序后在后台继续定位,将位置数据传送至服务器.");
		map1.put("setItemCheck", PgpsUserData.getInstance().nohup);
		map1.put("pmsNohup", PgpsUserData.getInstance().pmsNohup);
		maplist.add(map1);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("setItemTitle", "照片大小");
		map2.put("setItemContent", "上传照片的大小,分为缩略图和原图.");
		// The photo row has no "setItemCheck" key; only its content text is replaced once a size
		// is chosen.
		maplist.add(map2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("setItemTitle", "切换账号");
		map3.put("setItemContent", "用另一个账号重新登录.");
		maplist.add(map3);
		
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("setItemTitle", "GPS定位");
		map4.put("setItemContent", "是否开启GPS定位");
		map4.put("setItemCheck", PgpsUserData.getInstance().isgps);
		maplist.add(map4);
		
		settingAdapter = new SettingAdapter(SettingActivity.this, maplist);
		setListView.setAdapter(settingAdapter);
		
		setListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> paret, View view, int pos,
									long id) {
				// Row state is read from and written back into the map the adapter returns for
				// this position; notifyDataSetChanged after the switch redraws the list.
				SettingAdapter sAdapter = (SettingAdapter)paret.getAdapter();
				Map<String, Object> cmap =  (Map<String, Object>)sAdapter.getItem(pos);
				
				Boolean flag=false;
				// A helper is opened on every tap, including taps that never touch the database,
				// and closed after the switch.
				UserOpenHelper userDbHelper = new UserOpenHelper(SettingActivity.this, "pgps_user.db", 1);
				switch (pos) {
					case 0://开机定位
						if(PgpsUserData.getInstance().pmsPowerBoot){
							// The stored Boolean is parsed from its text and inverted, e.g. a
							// stored false gives isBootUpload true, which is saved for the mobile,
							// copied into the singleton and shown as checked.
							flag = Boolean.parseBoolean(cmap.get("setItemCheck").toString());
							isBootUpload = !flag?true:false;
							userDbHelper.update(mobile, isBootUpload);
							PgpsUserData.getInstance().powerBoot = isBootUpload;
							cmap.put("setItemCheck", isBootUpload);
						}
					break;
					
					case 1://后台定位
						if(PgpsUserData.getInstance().pmsNohup){
							flag = Boolean.parseBoolean(cmap.get("setItemCheck").toString());
							// Unlike row 0, the background flag is kept only in the singleton and
							// the row map, not written to the database.
							PgpsUserData.getInstance().nohup = !flag?true:false;
							cmap.put("setItemCheck", PgpsUserData.getInstance().nohup);
						}
					break;
					
					case 2://照片大小
						showPicItemWindow();
					break;
					case 3://切换用户
						changeUser();
					break;
					
					
					case 4://GPS开启
						// Row 4 has no permission check and sends the state from before the flip
						// in extra "boo": tapping an unchecked row marks it checked but broadcasts
						// false.
						flag = Boolean.parseBoolean(cmap.get("setItemCheck").toString());							
						cmap.put("setItemCheck", !flag?true:false);
						Intent cmdIntent = new Intent();
						cmdIntent.putExtra("boo", flag);
						cmdIntent.setAction("cn.pgps.broadcast.SendCmdReceiver");
						context.sendBroadcast(cmdIntent);
					break;
					
					default:
					break;
				}
				userDbHelper.close();
				sAdapter.notifyDataSetChanged();
								
			}
		});
		
		
	}
	
	
	/**
	 * Sends a one-off PendingIntent broadcast to the system settings widget provider with data
	 * "custom:3"; a cancelled intent is only printed.
	 */
	private void toggleGPS() {
	    Intent gpsIntent = new Intent();
	    gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
	    gpsIntent.addCategory(Intent.CATEGORY_ALTERNATIVE);
	    gpsIntent.setData(Uri.parse("custom:3"));
	    try {
			PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Broadcasts GPS_ENABLED_CHANGE with enabled true, then reads the allowed location providers
	 * and, only when "gps" is absent from that string, pokes the settings widget provider.
	 */
	public  void turnGPSOn(Context ctx){ 
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE"); 
        intent.putExtra("enabled", true); 
        ctx.sendBroadcast(intent); 
 
        String provider = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED); 
        if(!provider.contains("gps")){ //if gps is disabled 
                final Intent poke = new Intent(); 
                poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
                poke.addCategory(Intent.CATEGORY_ALTERNATIVE); 
                poke.setData(Uri.parse("3")); 
                ctx.sendBroadcast(poke); 
        } 
	} 
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	
	/**
	 * The negative button does nothing; confirming sets RESULT_OK for the caller, stops both
	 * location and receive services, opens MainActivity with "changeUser" true and finishes this
	 * screen.
	 */
	public void changeUser(){
		new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("确定切换账号吗?")
				.setNegativeButton("取消",   new  DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,  int which) {
						
					}
				}).setPositiveButton("确定",   new  DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog,  int whichButton) {
						setResult(RESULT_OK);
																	
						Intent i = new Intent();
						i.setClass(SettingActivity.this, LocationService.class);
						stopService(i);
						
						
						Intent r = new Intent();
						r.setClass(SettingActivity.this, RecvService.class);
						stopService(r);
						
						
						Intent mainIntent = new Intent(SettingActivity.this, MainActivity.class);
						mainIntent.putExtra("changeUser", true);
						SettingActivity.this.startActivity(mainIntent);
						
						SettingActivity.this.finish();
					}
				}).show();	
	}
	
	
	/**
	 * Location-mode picker: the chosen index is saved under "map_type" and its label is written
	 * into row 2, the same row the photo picker updates.
	 */
	private void showItemWindow(){
		CharSequence[] items = { "GPS定位", "基站定位" }; 	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("定位方式");
		// The preselected choice comes from "map_type", with 1 ("基站定位") when the key has never
		// been written.
		builder.setSingleChoiceItems(items, sharedPreferences.getInt("map_type",1),   new  DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int item) {
				 SharedPreferences.Editor edit = sharedPreferences.edit();
				 edit.putInt("map_type", item);
				 // commit writes synchronously, so the value is stored before the row text changes
				 // and the dialog closes.
				 edit.commit();
				 
				 Map<String, Object> cmap =  maplist.get(2);
				 if(item==0){
					 cmap.put("setItemContent", "GPS定位");
				 }
				 else{
					 cmap.put("setItemContent", "基站定位");
				 }
				 settingAdapter.notifyDataSetChanged();
				 dialog.cancel();
			}
		});
		
		builder.setNegativeButton("取消",   new  DialogInterface.OnClickListener() { 		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); 
			}
			});
		AlertDialog alert = builder.create();	
		alert.show(); 
			
	}
	
	
	
private void showPicItemWindow(){
		
		CharSequence[] items = { "缩略图", "原图" }; 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("照片大小");
		// Defaults to index 1 ("原图") until a size has been saved; index 0 is the thumbnail.
		builder.setSingleChoiceItems(items, sharedPreferences.getInt("pic_type",1),   new  DialogInterface.OnClickListener() { 
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				 SharedPreferences.Editor edit = sharedPreferences.edit();
				 edit.putInt("pic_type", item);
				 edit.commit();
				 
				 // Replaces the photo row's description with the chosen label, which stays until
				 // the activity is recreated.
				 Map<String, Object> cmap =  maplist.get(2);
				 if(item==0){
					 cmap.put("setItemContent", "缩略图");
				 }
				 else{
					 cmap.put("setItemContent", "原图");
				 }
				 settingAdapter.notifyDataSetChanged();
				 dialog.cancel();
				
				
			}
		});
		
		builder.setNegativeButton("取消",   new  DialogInterface.OnClickListener() { 		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); 
			}
			});
		AlertDialog alert = builder.create();	
		alert.show(); 
			
	}
	

	@Override
	protected void onDestroy() {
		// Removed from the shared list before the framework teardown in super.onDestroy.
		MyApplication.removeActivity(this);
		super.onDestroy();
	}
}
