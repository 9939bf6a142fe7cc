/*
 * Runs the main function grid shown after login. onCreate builds ten icon and label entries whose
 * list positions match the Func_* constants, and the click listener sends each position to another
 * activity, a dialog form or a command. getLatLngAndAddrAndProvider copies the first row that
 * UserOpenHelper returns for the current mobile into the strlng, strlat, provider and posinfo
 * fields, and every location-dependent action calls it first. Sign-in and sign-out broadcast a
 * text command, and the reply comes back through SignBroadcastReceiver, which records the times
 * with SignOpenHelper and relabels the sign entry. Photos are taken or picked, come back through
 * onActivityResult, are watermarked and are uploaded by ImgAsyncTask; the progress dialog in
 * proDialog is shown by the caller and dismissed by whichever step finishes the work.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.lantaria.pgps.sql.SignOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.Base64;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.HttpUtil;
import cn.lantaria.pgps.util.Md5;
import cn.lantaria.pgps.util.PhotoWatermark;
import cn.lantaria.pgps.util.PostFile;
import cn.selvanor.lantaria.pgps.main.R;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps per-session state in fields that the click handlers, dialogs, receiver and upload task all
 * read and write. Most callbacks run on the UI thread; the mark and feedback form threads and
 * ImgAsyncTask.doInBackground do not.
 */
public class FuncActivity extends Activity {

	// grid positions of the functions
	final int Func_Loc = 0;
	final int Func_Msg = 1;
	final int Func_Log = 2;
	final int Func_Camera = 3;
	final int Func_Sign = 4;
	final int Func_Set = 5;
	final int Func_Mark = 6;
	/**
	 * Logout is 8 and feedback is 7 because the exit entry is added after the feedback entry in
	 * onCreate. Reordering the maplist.add calls means changing these values to match.
	 */
	final int Func_Logout = 8;
	final int Func_yijian = 7;
	final int Func_phone = 9;
	Intent intentService;
	private EditText imgProvider;
	private EditText imgUploadAddr;
	/**
	 * Set by setAlarmTime, which also copies the pending intent into PgpsUserData.
	 */
	AlarmManager alarmManager;
	PendingIntent pendingIntent;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy.
	 */
	SignBroadcastReceiver signBroadcastReceiver;
	/**
	 * The PGPS_MAP_TYPE preferences file; only its pic_type int is read here, to choose the upload
	 * image size.
	 */
	SharedPreferences sharedPreferences;
	// last known position, read from SQLite
	private String strlng = "";
	private String strlat = "";
	/**
	 * Prefilled into the photo, mark and customer dialogs as location context.
	 */
	private String provider = "";
	private String posinfo = "";
	/**
	 * Copied from PgpsUserData on each location read; ImgAsyncTask builds the upload URL from
	 * them.
	 */
	private String ip = "";
	private String mobile = "";
	/**
	 * Request codes: 100 for the camera, 10000 for settings and 20000 for the gallery;
	 * onActivityResult branches on them.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Rebound each time a photo dialog is inflated; the upload handler Base64-encodes its text.
	 */
	private EditText inputRemark;
	/**
	 * Read again from preferences at upload time; 0 selects the 300/400 path, and any other value,
	 * including the -1 default for a missing key, selects 480/800.
	 */
	private int pic_type = 0;
	/**
	 * One shared progress dialog: showProgressMsg replaces it, and the receiver, the upload error
	 * paths and ImgAsyncTask dismiss whichever instance is current.
	 */
	ProgressDialog proDialog;
	/**
	 * File name of the pending camera shot under /pgps, set by camera() and read back when result
	 * code 100 arrives.
	 */
	String empPhoto = "";

	/**
	 * Backing data of the grid adapter; entries are changed in place and followed by
	 * notifyDataSetChanged to relabel the sign entry.
	 */
	List<Map<String, Object>> maplist;

	SimpleAdapter adapter;

	/**
	 * Label of the sign entry. Its initial value is also the exact text onItemClick compares to
	 * choose sign-in, and getEmpSign overwrites it with a signed-in or signed-out label.
	 */
	private String signtext = "\u7b7e\u5230";

	/**
	 * Department number filled asynchronously by getCurrDept; while it is empty the dial entry
	 * only shows a hint.
	 */
	private String phone = "";

	/**
	 * Set to the picked gallery file just before its upload starts.
	 */
	private File y_file;

	/**
	 * Registers this activity with MyApplication and fires two asynchronous server requests before
	 * building the grid; the getEmpSign callback checks maplist before touching it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.funclist);
		MyApplication.getInstance(FuncActivity.this);
		MyApplication.activitylist.add(this);
		sharedPreferences = this.getSharedPreferences("PGPS_MAP_TYPE", Activity.MODE_PRIVATE);
		// current sign state
		this.getEmpSign();
		// phone number for one-key dialing
		this.getCurrDept();
		GridView funcGrid = (GridView) this.findViewById(R.id.funcGrid);
		// Entry order defines the click positions: the index of each add must equal the matching
		// Func_* constant.
		maplist = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("funcImg", R.drawable.loc);
		map.put("funcName", "\u4f4d\u7f6e");
		maplist.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("funcImg", R.drawable.msg);
		map1.put("funcName", "\u4fe1\u7bb1");
		maplist.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("funcImg", R.drawable.log);
		map2.put("funcName", "\u65e5\u62a5");
		maplist.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("funcImg", R.drawable.camera);
		map3.put("funcName", "\u62cd\u7167");
		maplist.add(map3);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("funcImg", R.drawable.sign);
		// Reads signtext at this moment; a later getEmpSign response rewrites this map's funcName
		// directly, so the grid still updates if the response arrives after this line.
		map4.put("funcName", signtext);
		maplist.add(map4);
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("funcImg", R.drawable.setting);
		map5.put("funcName", "\u8bbe\u7f6e");
		maplist.add(map5);
		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("funcImg", R.drawable.add_mark);
		map6.put("funcName", "\u6dfb\u52a0\u6807\u6ce8");
		maplist.add(map6);
		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("funcImg", R.drawable.yijian);
		map7.put("funcName", "\u610f\u89c1\u53cd\u9988");
		maplist.add(map7);
		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("funcImg", R.drawable.exit);
		map8.put("funcName", "\u9000\u51fa");
		maplist.add(map8);
		Map<String, Object> map9 = new HashMap<String, Object>();
		map9.put("funcImg", R.drawable.phone);
		map9.put("funcName", "\u4e00\u952e\u62e8\u53f7");
		maplist.add(map9);
		// The two keys map one-to-one onto the view ids in funclist_item, so each icon id and
		// label lands in its own view.
		adapter = new SimpleAdapter(FuncActivity.this, maplist,
				R.layout.funclist_item, new String[] { "funcImg", "funcName" },
				new int[] { R.id.funcImg, R.id.funcName });
		funcGrid.setAdapter(adapter);
		funcGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is the grid index, compared against the Func_* constants.
				switch (position) {
				case Func_Loc:
					Intent intent_loc = new Intent();
					intent_loc
							.setClass(FuncActivity.this, GridMapActivity.class);
					FuncActivity.this.startActivity(intent_loc);
					break;
				case Func_Msg:
					Intent intent_msg = new Intent();
					intent_msg.setClass(FuncActivity.this, MSGBoxActivity.class);
					FuncActivity.this.startActivity(intent_msg);
					break;
				case Func_Log:
					Intent intent_log = new Intent();
					intent_log.setClass(FuncActivity.this, LogBoxActivity.class);
					FuncActivity.this.startActivity(intent_log);
					break;
				case Func_Camera:
					// photos need the SD card
					if (android.os.Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						FuncActivity.this.showPicWindow();
					} else {
						FuncActivity.this.showMsg("\u624b\u673a\u672a\u63d2\u5165SD\u5361.");
					}
					break;
				case Func_Sign:
					// PgpsUserData.week gates attendance entirely; when it is false only a message
					// is shown.
					if (PgpsUserData.getInstance().week) {
						// Reads the label back from the adapter item rather than signtext, so the
						// choice follows what the grid currently shows; a label matching neither
						// string, such as the one set after sign-out, does nothing.
						Adapter ladapter = parent.getAdapter();
						Map<String, Object> map = (Map<String, Object>) ladapter
								.getItem(position);
						// The initial signtext label asks for sign-in (flag 0); the label set
						// after a confirmed sign-in asks for sign-out (flag 1).
						if (map.get("funcName").toString().equals("\u7b7e\u5230")) {
							FuncActivity.this.isSign("\u662f\u5426\u7b7e\u5230?", 0);
						} else if (map.get("funcName").toString()
								.equals("\u5df2\u7b7e\u5230/\u672a\u7b7e\u9000")) {
							FuncActivity.this.isSign("\u662f\u5426\u7b7e\u9000?", 1);
						}
					} else {
						FuncActivity.this.showMsg("\u975e\u5de5\u4f5c\u65e5\u4e0d\u80fd\u8003\u52e4!");
					}
					break;
				case Func_Set:
					Intent intent_set = new Intent();
					intent_set
							.setClass(FuncActivity.this, SettingActivity.class);
					// Started for result with code 10000; onActivityResult goes back to login when
					// it returns RESULT_OK.
					FuncActivity.this.startActivityForResult(intent_set, 10000);
					break;
				case Func_Mark:
					FuncActivity.this.showMarkForm();
					break;
				case Func_yijian:
					FuncActivity.this.addYijianForm();
					break;
				case Func_Logout:
					FuncActivity.this.exitPgps();
					break;
				case Func_phone:
					// Returns early while getCurrDept has not filled a number, so no call intent
					// is built.
					if (phone.equals("") || phone.length() <= 0) {
						HelpUtil.makeText(getApplicationContext(),
								"\u63d0\u793a:\u6ca1\u6709\u83b7\u53d6\u5230\u7535\u8bdd\u53f7\u7801,\u8bf7\u5728\u540e\u53f0\u6dfb\u52a0\u53f7\u7801");
						return;
					}
					// call the department phone
					Intent phoneintent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + phone));
					startActivity(phoneintent);
					break;
				}
			}
		});
		// The receiver for sign replies lives as long as the activity; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.pgps.broadcast.SignReceiver");
		signBroadcastReceiver = new SignBroadcastReceiver();
		this.registerReceiver(signBroadcastReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientation branches are empty, so only the superclass handling has any effect.
		if (this .getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else {
			int orientation = this .getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes the location for every result. The settings result goes through whatever the
		// location state is, while the camera and gallery results need a non-empty lat and lng;
		// otherwise a location-missing toast is shown.
		super.onActivityResult(requestCode, resultCode, data);
		final boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo || requestCode == 10000) {
			// By operator precedence this reads requestCode == 10000 || (lat non-empty && lng
			// non-empty).
			if (requestCode == 10000 || (strlat != null && !strlat.equals(""))
					&& (strlng != null && !strlng.equals(""))) {
				// photo taken with the camera
				if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
					// A cancelled capture, meaning any result other than RESULT_OK, shows nothing.
					if (resultCode == RESULT_OK) {
						View remarkView = LayoutInflater.from(
								FuncActivity.this).inflate(
								R.layout.img_remark, null);
						inputRemark = (EditText) remarkView
								.findViewById(R.id.remarkEditText);
						imgProvider = (EditText) remarkView
								.findViewById(R.id.imgeddwjd);
						imgUploadAddr = (EditText) remarkView
								.findViewById(R.id.imgedscdz);
						// Prefills location details from the fields refreshed at the top of this
						// method.
						if (imgProvider != null) {
							imgProvider.setText(this.provider);
						}
						if (imgUploadAddr != null) {
							imgUploadAddr.setText(this.posinfo);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FuncActivity.this);
						builder.setTitle("\u7167\u7247\u63cf\u8ff0")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setView(remarkView)
								.setNegativeButton("\u53d6\u6d88", null);
						// Image processing runs on the UI thread when upload is tapped; only the
						// network step moves to ImgAsyncTask.
						builder.setPositiveButton("\u4e0a\u4f20",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showProgressMsg("\u6b63\u5728\u4e0a\u4f20\u7167\u7247...");
										// Uses the same name camera() passed as EXTRA_OUTPUT, so
										// it points at the file the camera wrote.
										String temp_photo_pathF = Environment
												.getExternalStorageDirectory() + "/pgps/"
												+ empPhoto;
										ByteArrayOutputStream baos = null;
										PhotoWatermark swk = new PhotoWatermark();
										FileInputStream fis;
										try {
											Bitmap bm = null;
											Bitmap bitmap = null;
											fis = new FileInputStream(
													temp_photo_pathF);
											baos = new ByteArrayOutputStream();
											pic_type = sharedPreferences.getInt(
													"pic_type", -1);
											// picture size depends on the chosen quality
											if (pic_type == 0) {
												// Small setting: passes bounds 300 and 400 with mode
												// 1, then compresses and watermarks with the time in
												// yyyy-MM-dd HH:mm:ss and mode 0, which marks camera
												// shots.
												bm = swk.getimage(
														temp_photo_pathF, 300f,
														400f, 1);
												bitmap = swk
														.compressSmallJPEGImg(bm);
												baos = swk
														.watermarkBitmap(
																bitmap,
																null,
																swk.getCameraCurrTime(
																		"yyyy-MM-dd HH:mm:ss",
																		0));
												// Fallback when the helper pipeline yields no
												// bitmap: decode the untouched stream opened above
												// and run the same compress and watermark steps.
												if (bitmap == null) {
													bitmap = BitmapFactory
															.decodeStream(fis);
													bitmap = swk
															.compressSmallJPEGImg(bitmap);
													baos = swk
															.watermarkBitmap(
																	bitmap,
																	null,
																	swk.getCameraCurrTime(
																			"yyyy-MM-dd HH:mm:ss",
																			0));
												}
											} else {
												// Any pic_type other than 0, including the -1
												// default when the preference is missing, uses
												// bounds 480 and 800 with mode 0.
												bm = swk.getimage(
														temp_photo_pathF, 480f,
														800f, 0);
												bitmap = swk
														.compressSmallJPEGImg(bm);
												baos = swk
														.watermarkBitmap(
																bitmap,
																null,
																swk.getCameraCurrTime(
																		"yyyy-MM-dd HH:mm:ss",
																		0));
												if (bitmap == null) {
													bitmap = BitmapFactory
															.decodeStream(fis);
													bitmap = swk
															.compressSmallJPEGImg(bitmap);
													baos = swk
															.watermarkBitmap(
																	bitmap,
																	null,
																	swk.getCameraCurrTime(
																			"yyyy-MM-dd HH:mm:ss",
																			0));
												}
											}
											// Closed only after both attempts, because the
											// fallback reads from this stream.
											fis.close();
											int size = baos.toByteArray().length;
											@SuppressWarnings("unused")
											float sizeInKB = size / 1024;
											// Keeps the screen on during the upload;
											// ImgAsyncTask.onPostExecute clears the flag.
											getWindow().setFlags(
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											// Slot 0 carries the image bytes and slot 1 the remark
											// as Base64 of its UTF-8 bytes; ImgAsyncTask relies on
											// this order.
											final ByteArrayOutputStream[] arr = new ByteArrayOutputStream[2];
											ByteArrayOutputStream remarkOutputStream = new ByteArrayOutputStream();
											remarkOutputStream
													.write(Base64
															.encode(inputRemark
																	.getText()
																	.toString()
																	.getBytes(
																			"UTF-8"))
															.getBytes("UTF-8"));
											arr[0] = baos;
											arr[1] = remarkOutputStream;
											ImgAsyncTask imgAsyncTask = new ImgAsyncTask();
											imgAsyncTask.execute(arr);
										} catch (Exception e) {
											// A read or decode failure dismisses the progress
											// dialog shown at the start of the click and reports
											// it; no upload task is started.
											e.printStackTrace();
											proDialog.dismiss();
											showMsg("\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u7167\u7247\u8bfb\u53d6\u5931\u8d25.");
										}
									}
								});
						builder.show();
					}
				} else if (requestCode == 10000) {
					// Settings returned OK, so login is relaunched with changeUser set and this
					// activity finishes.
					if (resultCode == RESULT_OK) {
						// user changed in the settings: back to login
						Intent intent = new Intent(FuncActivity.this,
								MainActivity.class);
						intent.putExtra("changeUser", true);
						FuncActivity.this.startActivity(intent);
						FuncActivity.this.finish();
					}
				} else if (requestCode == 20000) {
					// A null result intent, as from a cancelled picker, shows nothing.
					if (data != null) {
						Uri uri = data.getData();
						final String temp_photo_pathF;
						// content URIs are resolved to a file path through MediaStore; other
						// schemes, such as file URIs, use their path directly.
						if (uri.getScheme().equals("content")) {
							temp_photo_pathF = getRealPathFromURI(uri);
						} else {
							temp_photo_pathF = uri.getPath();
						}
						View remarkView = LayoutInflater.from(
								FuncActivity.this).inflate(
								R.layout.img_remark, null);
						inputRemark = (EditText) remarkView
								.findViewById(R.id.remarkEditText);

						imgProvider = (EditText) remarkView
								.findViewById(R.id.imgeddwjd);
						imgUploadAddr = (EditText) remarkView
								.findViewById(R.id.imgedscdz);

						if (imgProvider != null) {
							imgProvider.setText(this.provider);
						}
						if (imgUploadAddr != null) {
							imgUploadAddr.setText(this.posinfo);
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(
								FuncActivity.this);
						builder.setTitle("\u7167\u7247\u63cf\u8ff0")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setView(remarkView)
								.setNegativeButton("\u53d6\u6d88", null);
						builder.setPositiveButton("\u4e0a\u4f20",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showProgressMsg("\u6b63\u5728\u4e0a\u4f20\u7167\u7247...");
										ByteArrayOutputStream baos = null;
										PhotoWatermark swk = new PhotoWatermark();
										FileInputStream fis;
										try {
											Bitmap bm = null;
											Bitmap bitmap = null;
											fis = new FileInputStream(
													temp_photo_pathF);
											baos = new ByteArrayOutputStream();
											pic_type = sharedPreferences.getInt(
													"pic_type", -1);
											// picture size depends on the chosen quality
											if (pic_type == 0) {
												bm = swk.getimage(
														temp_photo_pathF, 300f,
														400f, 1);
												bitmap = swk
														.compressSmallJPEGImg(bm);
												// Time mode 1 marks gallery photos, in contrast to
												// the mode 0 used for camera shots in the branch
												// above.
												baos = swk
														.watermarkBitmap(
																bitmap,
																null,
																swk.getCameraCurrTime(
																		"yyyy-MM-dd HH:mm:ss",
																		1));
												if (bitmap == null) {
													bitmap = BitmapFactory
															.decodeStream(fis);
													bitmap = swk
															.compressSmallJPEGImg(bitmap);
													baos = swk
															.watermarkBitmap(
																	bitmap,
																	null,
																	swk.getCameraCurrTime(
																			"yyyy-MM-dd HH:mm:ss",
																			1));
												}
											} else {
												bm = swk.getimage(
														temp_photo_pathF, 480f,
														800f, 0);
												bitmap = swk
														.compressSmallJPEGImg(bm);
												baos = swk
														.watermarkBitmap(
																bitmap,
																null,
																swk.getCameraCurrTime(
																		"yyyy-MM-dd HH:mm:ss",
																		1));
												if (bitmap == null) {
													bitmap = BitmapFactory
															.decodeStream(fis);
													bitmap = swk
															.compressSmallJPEGImg(bitmap);
													baos = swk
															.watermarkBitmap(
																	bitmap,
																	null,
																	swk.getCameraCurrTime(
																			"yyyy-MM-dd HH:mm:ss",
																			1));
												}
											}
											fis.close();
											getWindow().setFlags(
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
													WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											final ByteArrayOutputStream[] arr = new ByteArrayOutputStream[2];
											ByteArrayOutputStream remarkOutputStream = new ByteArrayOutputStream();
											remarkOutputStream
													.write(Base64
															.encode(inputRemark
																	.getText()
																	.toString()
																	.getBytes(
																			"UTF-8"))
															.getBytes("UTF-8"));
											arr[0] = baos;
											arr[1] = remarkOutputStream;
											// Records the picked file in y_file before the task
											// starts.
											File file = new File(
													temp_photo_pathF);
											if (file != null) {
												y_file = file;
											}
											ImgAsyncTask imgAsyncTask = new ImgAsyncTask();
											imgAsyncTask.execute(arr);
										} catch (Exception e) {
											e.printStackTrace();
											proDialog.dismiss();
											showMsg("\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u7167\u7247\u8bfb\u53d6\u5931\u8d25.");
										}
									}
								});
						builder.show();
					}
				}
			} else {
				// Reached for a camera or gallery result when the stored lat or lng is empty.
				showMsg("\u6ca1\u6709\u83b7\u53d6\u5230\u4f4d\u7f6e");
			}
		} else {
			// Reached when no location row came back for the current mobile and the result is not
			// from settings.
			showMsg("\u6ca1\u6709\u83b7\u53d6\u5230\u4f4d\u7f6e");
		}
	}

	// back key goes to the home screen instead of closing the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Returning true consumes Back, so the activity is not finished and its receiver stays
		// registered.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(i);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		// Unless nohup is exactly true, this stops the receive and location services and ends the
		// process with System.exit(0); super.onDestroy is reached only on the nohup-true path.
		MyApplication.removeActivity(this);
		if (signBroadcastReceiver != null) {
			this.unregisterReceiver(signBroadcastReceiver);
		}
		try {
			// A null nohup is handled like false, in the else branch below.
			if (PgpsUserData.getInstance().nohup != null) {
				if (PgpsUserData.getInstance().nohup == false) {
					if (PgpsUserData.getInstance().recvIntent != null) {
						// Stops the stored receive intent and clears the reference, so a later
						// check sees null.
						this.stopService(PgpsUserData.getInstance().recvIntent);
						PgpsUserData.getInstance().recvIntent = null;
					}
					Intent i = new Intent();
					i.setClass(this, LocationService.class);
					this.stopService(i);
					Intent r = new Intent();
					r.setClass(this, RecvService.class);
					this.stopService(r);
					System.exit(0);
				}
			} else {
				if (PgpsUserData.getInstance().recvIntent != null) {
					this.stopService(PgpsUserData.getInstance().recvIntent);
					PgpsUserData.getInstance().recvIntent = null;
				}
				Intent i = new Intent();
				i.setClass(this, LocationService.class);
				this.stopService(i);
				Intent r = new Intent();
				r.setClass(this, RecvService.class);
				this.stopService(r);
				System.exit(0);
			}
		} catch (Exception e) {
			// An exception while reading PgpsUserData still stops both services and exits.
			e.printStackTrace();
			if (PgpsUserData.getInstance().recvIntent != null) {
				this.stopService(PgpsUserData.getInstance().recvIntent);
				PgpsUserData.getInstance().recvIntent = null;
			}
			Intent i = new Intent();
			i.setClass(this, LocationService.class);
			this.stopService(i);
			Intent r = new Intent();
			r.setClass(this, RecvService.class);
			this.stopService(r);
			System.exit(0);
		}
		super.onDestroy();
	}

	private void showPicWindow() {
		// Item 0 opens the camera and item 1 the gallery picker; the result arrives in
		// onActivityResult under code 100 or 20000.
		final CharSequence[] items = { "\u62cd\u7167", "\u672c\u5730\u7167\u7247" };
		AlertDialog.Builder builder = new AlertDialog.Builder(FuncActivity.this);
		builder.setTitle("\u7c7b\u578b");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					FuncActivity.this.camera();
				} else {
					FuncActivity.this.picLib();
				}
				dialog.cancel();
			}
		});
		builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void picLib() {
		// Lets any app that supplies image content answer; the chosen URI comes back under code
		// 20000.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		this.startActivityForResult(intent, 20000);
	}

	private void camera() {
		// Creates the pgps folder on external storage if needed and names the shot from the
		// pattern yyyyMMddHHmmss with a .png extension, keeping the name in empPhoto for the
		// result handler.
		Intent intent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		String temp_photo_path = Environment.getExternalStorageDirectory()
				+ "/pgps";
		File temp_photo_file = new File(temp_photo_path);

		if (!temp_photo_file.exists()) {
			// mkdir creates only this last folder level under external storage.
			temp_photo_file.mkdir();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		empPhoto = sdf.format(new java.util.Date()) + ".png";
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(temp_photo_file, empPhoto)));
		this.startActivityForResult(intent,
				FuncActivity.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private String getRealPathFromURI(Uri contentUri) {
		// Queries the MediaStore DATA column for the URI and returns the first row's value;
		// managedQuery ties the cursor to this activity's lifecycle.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	public void showCustomForm() {
		// Customer form: refreshes the location, prefills provider and address, and on submit
		// sends a GET with Base64 name, phone, address and company name plus a key derived from
		// the position.
		final boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if ((strlat != null && !strlat.equals(""))
					&& (strlng != null && !strlng.equals(""))) {
				View funclist_custom_form = LayoutInflater.from(
						FuncActivity.this).inflate(
						R.layout.funclist_custom_form, null);
				final EditText funcCusNameEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCusNameEditText);
				final EditText funcCustcpyNameEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustcpyNameEditText);
				final EditText funcCustPhoneEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustPhoneEditText);
				final EditText funcCustProviderEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustProviderEditText);
				final EditText funcCustAddrEditText = (EditText) funclist_custom_form
						.findViewById(R.id.funcCustAddrEditText);
				if (funcCustProviderEditText != null) {
					if (provider != null && provider != "") {
						funcCustProviderEditText.setText(provider);
					} else {
						funcCustProviderEditText.setText("");
					}
				}
				if (funcCustAddrEditText != null) {
					if (posinfo != null && posinfo != "") {
						funcCustAddrEditText.setText(posinfo);
					} else {
						funcCustAddrEditText.setText("");
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FuncActivity.this);
				builder.setTitle("\u589e\u52a0\u65b0\u5ba2\u6237")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(funclist_custom_form)
						.setNegativeButton("\u53d6\u6d88", null);
				builder.setPositiveButton("\u63d0\u4ea4",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String result = "";
								try {
									String cusName = funcCusNameEditText
											.getText().toString();
									String cpyName = funcCustcpyNameEditText
											.getText().toString();
									String custPhone = funcCustPhoneEditText
											.getText().toString();
									String custAddr = funcCustAddrEditText
											.getText().toString();
									if (cusName.trim().equals("")) {
										showMsg("\u63d0\u793a:\u5ba2\u6237\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
									} else {
										// Float copies feed the key and Double copies feed the
										// URL; a non-numeric stored coordinate throws and lands in
										// the catch below.
										Float lngf = Float.parseFloat(strlng);
										Float latf = Float.parseFloat(strlat);
										Double lng = Double.parseDouble(strlng);
										Double lat = Double.parseDouble(strlat);
										// request key from the integer parts of the position
										String key = new Md5()
												.md5String(""
														+ lngf.intValue()
														+ latf.intValue()
														+ "SALT_PLACEHOLDER");
										String temp_http = "http://" //
												+ PgpsUserData.getInstance().userIP + ":89/pgps/" //
												+ "cust/custAction_saveCustInfo.action?"//
												+ "creater=" //
												+ PgpsUserData.getInstance().userId //
												+ "&lng=" //
												+ lng //
												+ "&lat=" //
												+ lat//
												+ "&key=" //	
												+ key //
												+ "&name=" //
												+ Base64
														.encode(cusName
																.getBytes("UTF-8")) //
												+ "&phone=" //
												+ Base64.encode(custPhone
														.getBytes("UTF-8")) //
												+ "&addr=" //
												+ Base64.encode(custAddr
														.getBytes("UTF-8")) //
												+ "&cpyName=" //
												+ Base64.encode(cpyName
														.getBytes("UTF-8"));//
										// Expects a JSON object whose result is 0 on failure, with
										// msg as the reason, and otherwise the new customer id.
										result = HttpUtil.getHttpGet(temp_http,
												"UTF-8");
										JSONTokener jsonParser = new JSONTokener(
												result);

										JSONObject userJson = (JSONObject) jsonParser
												.nextValue();
										int res = userJson.getInt("result");
										// a non-zero result is the new customer id
										if (res != 0) {
											List<String> cNames = PgpsUserData
													.getInstance().custNames;
											List<Integer> cIds = PgpsUserData
													.getInstance().custIds;
											List<String> cphones = PgpsUserData
													.getInstance().Phones;
											// Adds the id, name and phone together so the three
											// PgpsUserData lists stay index-aligned; an id already
											// present is not added again.
											if (cIds != null && cIds.size() > 0) {
												boolean boo = cIds
														.contains(res);
												if (boo == false) {
													cIds.add(res);
													cNames.add(cusName);
													cphones.add(custPhone);
												}
											} else {
												cIds.add(res);
												cNames.add(cusName);
												cphones.add(custPhone);
											}
											showMsg("\u63d0\u793a:\u6dfb\u52a0\u5ba2\u6237\u6210\u529f!");
										} else {
											showMsg(userJson.getString("msg"));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									showMsg("\u63d0\u793a:\u6dfb\u52a0\u5ba2\u6237\u5931\u8d25,\u670d\u52a1\u5668\u53ef\u80fd\u672a\u5f00\u542f!");
								}
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				showMsg("\u63d0\u793a:\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e,\u4e0d\u80fd\u6dfb\u52a0\u5ba2\u6237.");
			}
		} else {
			showMsg("\u63d0\u793a:\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e,\u4e0d\u80fd\u6dfb\u52a0\u5ba2\u6237.");
		}
	}

	public void addYijianForm() {

		View funclist_yijian_form = LayoutInflater.from(FuncActivity.this)
				.inflate(R.layout.funclist_yijian_form, null);
		final EditText funcyijiantitleEditText = (EditText) funclist_yijian_form
				.findViewById(R.id.funcyijiantitleEditText);
		final EditText funcyijianEditText = (EditText) funclist_yijian_form
				.findViewById(R.id.funcyijianEditText);
		AlertDialog.Builder builder = new AlertDialog.Builder(FuncActivity.this);
		builder.setTitle("\u589e\u52a0\u7528\u6237\u610f\u89c1").setIcon(android.R.drawable.ic_dialog_info)
				.setView(funclist_yijian_form).setNegativeButton("\u53d6\u6d88", null);
		builder.setPositiveButton("\u63d0\u4ea4", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread() {
					public void run() {
				String result = "";
				try {
					String yijiantitle = funcyijiantitleEditText.getText()
							.toString();
					String yijianConn = funcyijianEditText.getText().toString();
					if (yijiantitle.trim().equals("")) {
						showMsg("\u63d0\u793a:\u610f\u89c1\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
					} else if (yijianConn.trim().equals("")) {
						showMsg("\u63d0\u793a:\u610f\u89c1\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a!");
					} else {
						// Title and content are URL-encoded with + replaced by %20, while phone
						// and userId are appended as they are; a flag of true in the reply means
						// it was saved, otherwise msg is shown.
						String temp_http = "http://feedback.example/manager/suggestionAction_saveSuggestion.action"//
								+ "?form" //
								+ ".title=" //
								+ URLEncoder.encode(yijiantitle, "UTF-8").replace("+", "%20")//
								+ "&form" //
								+ ".content=" //
								+ URLEncoder.encode(yijianConn, "UTF-8").replace("+", "%20")//
								+ "&form" //
								+ ".phone=" //
								+ PgpsUserData.getInstance().userMobile//
								+ "&form" //
								+ ".code" //
								+ "=-1&form" //
								+ ".userId" //
								+ "=" //
								+ PgpsUserData.getInstance().userId//
								+ "&form" //
								+ ".type" //
								+ "=2&" //
								+ "form.qq" //
								+ "=1";//
						result = HttpUtil.getHttpPost(temp_http, "UTF-8");
						JSONTokener jsonParser = new JSONTokener(result);
						JSONObject userJson = (JSONObject) jsonParser
								.nextValue();
						boolean res = userJson.getBoolean("flag");
						if (res) {
							showMsg("\u63d0\u793a:\u6dfb\u52a0\u610f\u89c1\u6210\u529f,\u8c22\u8c22\u60a8\u7684\u5b9d\u8d35\u610f\u89c1,\u6211\u4eec\u4f1a\u5c3d\u5feb\u5904\u7406...");
						} else {
							showMsg(userJson.getString("msg"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("\u63d0\u793a:\u6dfb\u52a0\u610f\u89c1\u5931\u8d25,\u670d\u52a1\u5668\u53ef\u80fd\u672a\u5f00\u542f!");
				}
					}
				}.start();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void showMarkForm() {
		// Same shape as showCustomForm, but the request runs on a worker thread and only result ==
		// 1 counts as success.
		final boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if ((strlat != null && !strlat.equals(""))
					&& (strlng != null && !strlng.equals(""))) {
				View funclist_mark_form = LayoutInflater.from(
						FuncActivity.this).inflate(R.layout.funclist_mark_form,
						null);
				final EditText funcMarkNameEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkNameEditText);
				final EditText funcMarkRemarkEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkRemarkEditText);
				final EditText funcMarkProviderEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkProviderEditText);
				final EditText funcMarkAddressEditText = (EditText) funclist_mark_form
						.findViewById(R.id.funcMarkAddressEditText);
				if (funcMarkProviderEditText != null) {
					if (provider != null && provider != "") {
						funcMarkProviderEditText.setText(provider);
					} else {
						funcMarkProviderEditText.setText("");
					}
				}
				if (funcMarkAddressEditText != null) {
					if (posinfo != null && posinfo != "") {
						funcMarkAddressEditText.setText(posinfo);
					} else {
						funcMarkAddressEditText.setText("");
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FuncActivity.this);
				builder.setTitle("\u589e\u52a0\u65b0\u6807\u6ce8").setIcon(android.R.drawable.ic_dialog_info)
						.setView(funclist_mark_form).setNegativeButton("\u53d6\u6d88", null);
				builder.setPositiveButton("\u63d0\u4ea4",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread() {
									public void run() {
								String result = "";
								try {
									String MarkName = funcMarkNameEditText
											.getText().toString();
									String MarkRemark = funcMarkRemarkEditText
											.getText().toString();
									String MarkAddr = funcMarkAddressEditText
											.getText().toString();
									if (MarkName.trim().equals("")) {
										showMsg("\u63d0\u793a:\u6807\u6ce8\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a!");
									} else {
										Float lngf = Float.parseFloat(strlng);
										Float latf = Float.parseFloat(strlat);
										Double lng = Double.parseDouble(strlng);
										Double lat = Double.parseDouble(strlat);
										// request key from the integer parts of the position
										String key = new Md5()
												.md5String(""
														+ lngf.intValue()
														+ latf.intValue()
														+ "SALT_PLACEHOLDER");
										String temp_http = "http://" //
												+ PgpsUserData.getInstance().userIP + ":89/pgps/" //
												+ "mark/markAction_MobileAddMaker.action?"//
												+ "empId=" //
												+ PgpsUserData.getInstance().userId //
												+ "&lng=" //
												+ lng //
												+ "&lat=" //
												+ lat//
												+ "&key=" //	
												+ key //
												+ "&name=" //
												+ Base64.encode(MarkName.getBytes("UTF-8")) //
												+ "&remark=" //
												+ Base64.encode(MarkRemark.getBytes("UTF-8")) //
												+ "&address=" //
												+ Base64.encode(MarkAddr.getBytes("UTF-8"));
										result = HttpUtil.getHttpGet(temp_http,
												"UTF-8");
										JSONTokener jsonParser = new JSONTokener(
												result);

										JSONObject userJson = (JSONObject) jsonParser
												.nextValue();
										int res = userJson.getInt("result");
										if (res == 1) {
											showMsg("\u63d0\u793a:\u6dfb\u52a0\u6807\u6ce8\u6210\u529f!");
										} else {
											showMsg(userJson.getString("msg"));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									showMsg("\u63d0\u793a:\u6dfb\u52a0\u6807\u6ce8\u5931\u8d25,\u670d\u52a1\u5668\u53ef\u80fd\u672a\u5f00\u542f!");
								}
									}
								}.start();
							}
						});
				final AlertDialog alert = builder.create();
				alert.show();
			} else {
				showMsg("\u63d0\u793a:\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e,\u4e0d\u80fd\u6dfb\u52a0\u6807\u6ce8!");
			}
		} else {
			showMsg("\u63d0\u793a:\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e,\u4e0d\u80fd\u6dfb\u52a0\u6807\u6ce8!");
		}
	}

	// pads the integer part to two digits and keeps four decimals
	private String substr(String str) {
		// Example: "7.5" becomes "07.5" and, at four characters, is returned as is; "30.123456789"
		// keeps "30" and ".1234" to give "30.1234".
		if (str.indexOf(".") == 1) {
			str = "0" + str;
		}
		// Only strings longer than seven characters are cut; dex + 5 keeps the dot and four
		// digits.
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

	public void isSign(String content, final int flag) {
		// flag 0 confirms into userSignIn and any other value into userSignOut; cancel does
		// nothing.
		new AlertDialog.Builder(this)
				.setTitle("\u63d0\u793a")
				.setMessage(content)
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (flag == 0) {
									FuncActivity.this.userSignIn();
								} else {
									FuncActivity.this.userSignOut();
								}
							}
						}).show();
	}

	public void exitPgps() {
		// Only an explicit TRUE nohup uses MyApplication.exit; null or false use ClearExit, and
		// getInstance is called with this activity first.
		new AlertDialog.Builder(this)
				.setTitle("\u63d0\u793a")
				.setMessage(R.string.loginout_title)
				.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setPositiveButton("\u786e\u5b9a",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (Boolean.TRUE.equals(PgpsUserData.getInstance().nohup)) {
									MyApplication
											.getInstance(FuncActivity.this);
									MyApplication.exit();
								} else {
									MyApplication
											.getInstance(FuncActivity.this);
									MyApplication.ClearExit();
								}
							}
						}).show();
	}

	private void setAlarmTime(Context context, int interval) {
		// Schedules a repeating wakeup broadcast carrying ip, port and mobile, first at the
		// current elapsed time and then every interval milliseconds. FLAG_CANCEL_CURRENT with
		// request code 0 replaces any earlier pending intent for this action, and the new one is
		// also stored in PgpsUserData.
		alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent("android.alarm.pgps.action");
		intent.putExtra("ip", PgpsUserData.getInstance().userIP);
		intent.putExtra("port", PgpsUserData.getInstance().userPort);
		intent.putExtra("mobile", PgpsUserData.getInstance().userMobile);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		PgpsUserData.getInstance().pendingIntent = pendingIntent;
		long firstTime = SystemClock.elapsedRealtime();
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				firstTime, interval, pendingIntent);
	}

	public void userSignIn() {
		// Builds a SIGNIN text command from the stored position and broadcasts it;
		// SignBroadcastReceiver handles the reply later and dismisses the progress dialog shown
		// here.
		boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if ((strlat != null && !strlat.equals(""))
					&& (strlng != null && !strlng.equals(""))) {
				showProgressMsg("\u7b7e\u5230\u4e2d...");
				Double lng = Double.parseDouble(strlng);
				Double lat = Double.parseDouble(strlat);

				// degrees followed by decimal minutes
				int latDegrees = lat.intValue();
				double latFraction = lat - latDegrees;
				String str = String.valueOf(60 * latFraction);
				String latStr = String.valueOf(latDegrees) + this.substr(str);

				int lngDegrees = lng.intValue();
				double lngFraction = lng - lngDegrees;
				str = String.valueOf(60 * lngFraction);
				String lngStr = String.valueOf(lngDegrees) + this.substr(str);

				// Apart from mobile, the two coordinates and the N/E letters, every field of this
				// command is a fixed literal.
				String cmd = "*EX, " + PgpsUserData.getInstance().userMobile
						+ ",SIGNIN,053651,A," + latStr + ",N," + lngStr
						+ ",E,0.00,000,180510," + "FBFFFFFF" + "#";
				// the command is sent by the receiver of SendCmdReceiver
				Intent cmdIntent = new Intent();
				cmdIntent.putExtra("cmd", cmd);
				cmdIntent.putExtra("ip", PgpsUserData.getInstance().userIP);
				cmdIntent.putExtra("port", PgpsUserData.getInstance().userPort);
				cmdIntent.setAction("cn.pgps.broadcast.SendCmdReceiver");
				this.sendBroadcast(cmdIntent);
			} else {
				this.showMsg("\u53d1\u9001\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
			}
		} else {
			this.showMsg("\u53d1\u9001\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
		}
	}

	public void userSignOut() {
		// Matches userSignIn except for the SIGNOUT keyword and the progress text, so a change to
		// one belongs in both.
		boolean boo = this.getLatLngAndAddrAndProvider();
		if (boo) {
			if ((strlat != null && !strlat.equals(""))
					&& (strlng != null && !strlng.equals(""))) {
				showProgressMsg("\u7b7e\u9000\u4e2d...");
				Double lng = Double.parseDouble(strlng);
				Double lat = Double.parseDouble(strlat);

				// degrees followed by decimal minutes
				int latDegrees = lat.intValue();
				double latFraction = lat - latDegrees;
				String str = String.valueOf(60 * latFraction);
				String latStr = String.valueOf(latDegrees) + this.substr(str);

				int lngDegrees = lng.intValue();
				double lngFraction = lng - lngDegrees;
				str = String.valueOf(60 * lngFraction);
				String lngStr = String.valueOf(lngDegrees) + this.substr(str);

				String cmd = "*EX, " + PgpsUserData.getInstance().userMobile
						+ ",SIGNOUT,053651,A," + latStr + ",N," + lngStr
						+ ",E,0.00,000,180510," + "FBFFFFFF" + "#";
				// the command is sent by the receiver of SendCmdReceiver
				Intent cmdIntent = new Intent();
				cmdIntent.putExtra("cmd", cmd);
				cmdIntent.putExtra("ip", PgpsUserData.getInstance().userIP);
				cmdIntent.putExtra("port", PgpsUserData.getInstance().userPort);
				cmdIntent.setAction("cn.pgps.broadcast.SendCmdReceiver");
				this.sendBroadcast(cmdIntent);
			} else {
				this.showMsg("\u53d1\u9001\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
			}
		} else {
			this.showMsg("\u53d1\u9001\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.");
		}
	}

	public void showProgressMsg(String content) {
		// Creates a new cancellable spinner on each call and overwrites proDialog, so only the
		// latest one can be dismissed through the field.
		proDialog = new ProgressDialog(FuncActivity.this);
		proDialog.setMessage(content);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setCancelable(true);
		proDialog.show();
	}

	public void showMsg(final String content) {
		// Posts the toast to the UI thread, so worker threads and the receiver can call it
		// directly.
		runOnUiThread(new Runnable() {
			public void run() {
		Toast t = Toast.makeText(FuncActivity.this, content, Toast.LENGTH_LONG);
		t.show();
			}
		});
	}

	public Boolean updateSign(int flag, String staticDate, String signInTime,
			String signOutTime) {
		Boolean b = false;
		SignOpenHelper signOpenHelper = null;
		try {
			signOpenHelper = new SignOpenHelper(
					FuncActivity.this, "sign.db", 1);
			if (signOpenHelper != null) {
				if (!signInTime.equals("")) {
					if (flag == 0) {
						b = true;
					}
					if (signOutTime.equals("")) {
						signOutTime = null;
					} else {
						if (flag == 1) {
							b = true;
						}
					}
					signOpenHelper.delete(PgpsUserData.getInstance().userMobile,
							staticDate);
					signOpenHelper.insert(signInTime, signOutTime,
							PgpsUserData.getInstance().userMobile, staticDate);
				} else {
					signOpenHelper.delete(PgpsUserData.getInstance().userMobile,
							staticDate);
				}
				signOpenHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != signOpenHelper) {
				signOpenHelper.close();
			}
		}
		return b;
	}

	public boolean getLatLngAndAddrAndProvider() {
		// Reads the first row returned for the current mobile from pgps_user.db and copies
		// non-null coordinates, provider and address into the fields; a null column keeps the
		// earlier value. Returns true whenever at least one row comes back, even with empty
		// coordinates, which is why callers also test strlat and strlng.
		boolean boo = false;
		ip = PgpsUserData.getInstance().userIP;
		mobile = PgpsUserData.getInstance().userMobile;
		List<Map<String, Object>> list = null;
		UserOpenHelper userOpenHelper = null;

		try {
			userOpenHelper = new UserOpenHelper(
					FuncActivity.this, "pgps_user.db", 1);
			if (userOpenHelper != null) {
				list = userOpenHelper.query(mobile);
				userOpenHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null != userOpenHelper) {
				userOpenHelper.close();
			}
		}
		try {
			if (list != null) {
				if (list.size() > 0) {
					Map<String, Object> map = list.get(0);
					if (map.get("userLng") != null && map.get("userLng") != "") {
						strlng = map.get("userLng").toString();
					}
					if (map.get("userLat") != null && map.get("userLat") != "") {
						strlat = map.get("userLat").toString();
					}
					if (map.get("provider") != null
							&& map.get("provider") != "") {
						provider = map.get("provider").toString();
					}
					if (map.get("posinfo") != null && map.get("posinfo") != "") {
						posinfo = map.get("posinfo").toString();
					}
					boo = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return boo;
	}

	public void getEmpSign() {
		// Posts the user id with xUtils and, when flag is true, relabels the sign grid entry:
		// isSignIn picks the signed-in label, and isSignOut, checked after it, overrides that.
		// Failures and parse errors leave the label unchanged.
		HttpUtils http = new HttpUtils();
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/Emp/empAction_getEmpSign.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("id", PgpsUserData.getInstance().userId);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							JSONObject json = HelpUtil.getJSONObject(result);
							if (json != null) {
								boolean flag = json.getBoolean("flag");
								if (flag) {
									boolean isSignIn = json
											.getBoolean("isSignIn");
									if (isSignIn) {
										signtext = "\u5df2\u7b7e\u5230/\u672a\u7b7e\u9000";
									}
									boolean isSignOut = json
											.getBoolean("isSignOut");
									if (isSignOut) {
										signtext = "\u5df2\u7b7e\u5230/\u5df2\u7b7e\u9000";
									}
									int j = -1;
									if (maplist != null && maplist.size() > 0) {
										// Finds the entry by its icon id rather than by position
										// Func_Sign.
										for (int i = 0; i < maplist.size(); i++) {
											Map<String, Object> map = maplist.get(i);
											if (map != null && map.size() > 0) {
												Integer funcImgs = HelpUtil
														.convertMapIntKey(map,
																"funcImg");
												if (funcImgs == R.drawable.sign) {
													j = i;
													map.put("funcName",
															signtext);
													break;
												}
											}
										}
									}
									// The sign entry sits at index 4, so j is positive whenever it
									// was found and the grid is refreshed.
									if (j > 0) {
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
				});
	}

	public void getCurrDept() {
		// Posts empId and stores the reply's phone field for the dial entry; failures leave phone
		// as it was.
		HttpUtils http = new HttpUtils();
		String url = "http://" + PgpsUserData.getInstance().userIP
				+ ":89/pgps/cmd/sendcmdAction_getCurrDept.action";
		RequestParams params = new RequestParams();
		params.addBodyParameter("empId", PgpsUserData.getInstance().userId);
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						try {
							JSONObject json = HelpUtil.getJSONObject(result);
							phone = HelpUtil.convertStrKey(json, "phone");
						} catch (Exception e) {
						}
					}
				});
	}

	// receives the server's answer to a sign-in or sign-out command
	public class SignBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.pgps.broadcast.SignReceiver")) {
				String content = intent.getStringExtra("content");
				Map<String, Object> mapObj = maplist.get(Func_Sign);
				try {
					String staticDate = PgpsUserData.getInstance().staticdate;
					String signInTime = PgpsUserData.getInstance().signInTime;
					String signOutTime = PgpsUserData.getInstance().signOutTime;

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					SimpleDateFormat sdf2 = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
					// A missing day key is filled with today in yyyyMMdd and stored back into
					// PgpsUserData.
					if (staticDate.replace(" ", "").equals("")
							&& staticDate.length() == 0) {
						staticDate = sdf3.format(new java.util.Date());
						PgpsUserData.getInstance().staticdate = staticDate;
					}

					int flag = 0;

					if (content.indexOf("RECVED,SIGNIN#") > -1) {
						// Keeps an already stored sign-in time; otherwise it stamps now in
						// yyyy-MM-dd HH:mm:ss and stores it for the later sign-out update.
						if (signInTime.replace(" ", "").equals("")
								&& signInTime.length() == 0) {
							signInTime = sdf2.format(new java.util.Date());
							PgpsUserData.getInstance().signInTime = signInTime;
						}
						Boolean boo = false;
						boo = FuncActivity.this.updateSign(flag, staticDate,
								signInTime, signOutTime);
						if (boo) {
							java.util.Date signDate = null;
							try {
								signDate = sdf2.parse(signInTime);
							} catch (Exception e) {
								signDate = new Date();
							}
							// Example: sign-in at 09:45 gives nm 585; with SITR 08:30, im is 510
							// and dm is 75, so the dm > 0 message shows 1 hour and 15 minutes. A
							// dm of 0 falls into the second branch.
							signInTime = sdf.format(signDate);
							String[] nArr = signInTime.split(":");
							int nm = Integer.parseInt(nArr[0]) * 60
									+ Integer.parseInt(nArr[1]);
							String SITR;
							// A missing or empty SITR falls back to 08:30.
							if (PgpsUserData.getInstance().SITR == null) {
								SITR = "08:30";
							} else {
								if (PgpsUserData.getInstance().SITR.length() > 0) {
									SITR = PgpsUserData.getInstance().SITR;
								} else {
									SITR = "08:30";
								}
							}
							String[] iArr = SITR.split(":");
							int im = Integer.parseInt(iArr[0]) * 60
									+ Integer.parseInt(iArr[1]);
							int dm = nm - im;
							if (dm > 0) {
								if (dm >= 60) {
									FuncActivity.this.showMsg("\u8fdf\u5230" + dm / 60 + "\u65f6"
											+ dm % 60 + "\u5206\u949f.");
								} else {
									FuncActivity.this.showMsg("\u8fdf\u5230" + dm + "\u5206\u949f.");
								}
							} else if (dm <= 0) {
								if ((0 - dm) >= 60) {
									FuncActivity.this.showMsg("\u65e9\u5230"
											+ (0 - dm) / 60 + "\u65f6" + (0 - dm)
											% 60 + "\u5206\u949f.");
								} else {
									FuncActivity.this.showMsg("\u65e9\u5230"
											+ (0 - dm) + "\u5206\u949f.");
								}
							}
							mapObj.put("funcName", "\u5df2\u7b7e\u5230/\u672a\u7b7e\u9000");
							adapter.notifyDataSetChanged();
						}
						// Dismissed even when updateSign returns false, so the spinner never waits
						// on the database result.
						FuncActivity.this.proDialog.dismiss();
					} else if (content.indexOf("RECVED,SIGNOUT#") > -1) {
						if (signOutTime.replace(" ", "").equals("")
								&& signOutTime.length() == 0) {
							signOutTime = sdf2.format(new java.util.Date());
							PgpsUserData.getInstance().signOutTime = signOutTime;
						}
						Boolean boo = false;
						// Passes flag 1, so updateSign returns true only if a sign-out time is
						// present.
						boo = FuncActivity.this.updateSign(1, staticDate,
								signInTime, signOutTime);
						if (boo) {
							java.util.Date signDate = null;
							try {
								signDate = sdf2.parse(signOutTime);
							} catch (Exception e) {
								signDate = new Date();
							}
							signOutTime = sdf.format(signDate);
							String[] nArr = signOutTime.split(":");
							int nm = Integer.parseInt(nArr[0]) * 60
									+ Integer.parseInt(nArr[1]);
							String SOTR;
							// A missing or empty SOTR falls back to 18:30.
							if (PgpsUserData.getInstance().SOTR == null) {
								SOTR = "18:30";
							} else {
								if (PgpsUserData.getInstance().SOTR.length() > 0) {
									SOTR = PgpsUserData.getInstance().SOTR;
								} else {
									SOTR = "18:30";
								}
							}
							String[] oArr = SOTR.split(":");
							int om = Integer.parseInt(oArr[0]) * 60
									+ Integer.parseInt(oArr[1]);

							// Example: sign-out at 17:50 against 18:30 gives 1070 − 1110 = −40, so
							// the dm < 0 branch shows 40 minutes; leaving exactly at the rule time
							// takes the dm >= 0 branch.
							int dm = nm - om;
							if (dm >= 0) {
								if (dm >= 60) {
									FuncActivity.this.showMsg("\u52a0\u73ed" + dm / 60 + "\u65f6"
											+ dm % 60 + "\u5206\u949f.");
								} else {
									FuncActivity.this.showMsg("\u52a0\u73ed" + dm + "\u5206\u949f.");
								}
							} else if (dm < 0) {
								if ((0 - dm) >= 60) {
									FuncActivity.this.showMsg("\u65e9\u9000"
											+ (0 - dm) / 60 + "\u65f6" + (0 - dm)
											% 60 + "\u5206\u949f.");
								} else {
									FuncActivity.this.showMsg("\u65e9\u9000"
											+ (0 - dm) + "\u5206\u949f.");
								}
							}
							mapObj.put("funcName", "\u5df2\u7b7e\u5230/\u5df2\u7b7e\u9000");
							adapter.notifyDataSetChanged();
						}
						FuncActivity.this.proDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class ImgAsyncTask extends AsyncTask<ByteArrayOutputStream, File, String> {
		/**
		 * Uploads on a background thread and hands one message to the UI thread; params[0] is the
		 * watermarked image and params[1] is the Base64 remark.
		 */
		@Override
		protected String doInBackground(ByteArrayOutputStream... params) {
			// Reads the location again off the UI thread so the URL carries the latest stored
			// position; info starts as the network-failure text, which an exception leaves in
			// place.
			boolean boo = FuncActivity.this.getLatLngAndAddrAndProvider();
			String info = "\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u7f51\u7edc\u94fe\u63a5\u4e2d\u65ad";
			try {
				if (boo) {
					if ((strlng != null && !strlng.equals(""))
							&& (strlat != null && !strlat.equals(""))) {
						Double lng = Double.parseDouble(strlng);
						Double lat = Double.parseDouble(strlat);
						// params[1].toString() turns the Base64 bytes back into text with the
						// default charset before it is appended as remark.
						String temp_http = "http://"
								+ ip
								+ ":89/pgps/empPt/empPhotoAction_savePhoto.action?mobile="
								+ mobile + "&lat=" + lat + "&lng=" + lng
								+ "&remark=" + params[1].toString();
						String result = PostFile.uploadFile(
								params[0].toByteArray(), temp_http);
						// Only a reply body equal to success after trimming counts as an upload.
						if (result != null && result.trim().equals("success")) {
							info = "\u4e0a\u4f20\u7167\u7247\u6210\u529f.";
						} else {
							info = "\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u670d\u52a1\u5668\u53ef\u80fd\u672a\u5f00\u542f.";
						}
					} else {
						info = "\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.";
					}
				} else {
					info = "\u4e0a\u4f20\u5931\u8d25,\u539f\u56e0:\u53ef\u80fd\u672a\u83b7\u53d6\u5230\u5f53\u524d\u4f4d\u7f6e.";
				}
			} catch (Exception e) {

			}
			return info;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Undoes the FLAG_KEEP_SCREEN_ON set before execute, shows the result and dismisses
			// the shared progress dialog.
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (result != null) {
				showMsg(result);
			}
			proDialog.dismiss();
		}
	}

}
