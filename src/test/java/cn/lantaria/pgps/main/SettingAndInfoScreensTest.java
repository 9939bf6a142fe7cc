/*
 * Tests the settings screen opened from the function grid, and the sign, state, conversation and
 * debug screens started directly. Settings rows are read by position: 0 is boot positioning, 1
 * background positioning, 2 photo size, 3 account switch and 4 GPS. Each click is checked both on
 * the row and on what it changes, whether pgps_user.db, shared preferences, PgpsUserData or the
 * location manager's requests. Sign and state get a position whose address comes from a geocoder
 * prepared on the location service. Row helpers build the views afresh from the adapter, so each
 * check reads what the adapter holds after the click.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings opened from the function grid, and the screens opened by intent only. */
public class SettingAndInfoScreensTest extends AppTestBase {
	/**
	 * The address the prepared geocoder returns. It is expected on the sign and state screens and
	 * in every posted sign.
	 */
	private static final String ADDRESS = "广州市越秀区府前路1号";

	@Test
	public void bootPositioningTogglesTheStoredFlag() {
		ListView rows = openSettings(openFunctions(M1, P1)).findViewById(R.id.setListView);
		// Boot positioning starts checked, matching the stored flag 1.
		assertTrue(checked(rows, 0));
		assertEquals("1", storedUser().get("isBootUpLoadData"));

		// Each click flips both the check box and the stored flag.
		clickRow(rows, 0);
		assertFalse(checked(rows, 0));
		assertEquals("0", storedUser().get("isBootUpLoadData"));
		clickRow(rows, 0);
		assertTrue(checked(rows, 0));
		assertEquals("1", storedUser().get("isBootUpLoadData"));
	}

	@Test
	public void backgroundPositioningToggles() {
		ListView rows = openSettings(openFunctions(M1, P1)).findViewById(R.id.setListView);
		// Background positioning starts unchecked; a click turns on the nohup flag in
		// PgpsUserData.
		assertFalse(checked(rows, 1));

		clickRow(rows, 1);
		assertTrue(checked(rows, 1));
		assertTrue(PgpsUserData.getInstance().nohup);
	}

	@Test
	public void bootAndBackgroundRowsIgnoreClicksWithoutTheServersPermission() {
		// With both server permissions at 0, clicks on rows 0 and 1 change neither the boxes nor
		// the stored values.
		server.staff(M1).put("pmsPowerBoot", "0");
		server.staff(M1).put("pmsNohup", "0");
		ListView rows = openSettings(openFunctions(M1, P1)).findViewById(R.id.setListView);

		clickRow(rows, 0);
		clickRow(rows, 1);
		assertTrue(checked(rows, 0));
		assertEquals("1", storedUser().get("isBootUpLoadData"));
		assertFalse(checked(rows, 1));
		assertFalse(PgpsUserData.getInstance().nohup);
	}

	@Test
	public void thumbnailPhotoSizeMakesTheNextUploadSmaller() throws Exception {
		FuncActivity func = openFunctions(M1, P1);
		// A first upload at the default size serves as the baseline.
		uploadFromGallery(func);

		SettingActivity settings = openSettings(func);
		ListView rows = settings.findViewById(R.id.setListView);
		clickRow(rows, 2);
		// The size dialog opens with item 1 checked. Choosing item 0 stores pic_type 0 in
		// PGPS_MAP_TYPE and relabels the row.
		assertEquals(1, latestAlert().getListView().getCheckedItemPosition());
		chooseItem(0);
		assertEquals(0, app.getSharedPreferences("PGPS_MAP_TYPE", 0).getInt("pic_type", -1));
		assertEquals("缩略图", text(rows, 2, R.id.setItemContent));
		settings.findViewById(R.id.set_back_btn).performClick();
		uploadFromGallery(func);

		// Compares the two files the server received: the second is narrower and its reported size
		// is smaller.
		Bitmap original = BitmapFactory.decodeFile(server.photos.get(0).get("file"));
		Bitmap thumbnail = BitmapFactory.decodeFile(server.photos.get(1).get("file"));
		assertTrue(thumbnail.getWidth() < original.getWidth());
		assertTrue(Integer.parseInt(server.photos.get(1).get("size")) < Integer.parseInt(server.photos.get(0).get("size")));
	}

	@Test
	public void switchingAccountStopsTheServicesAndShowsTheLoginForm() {
		// no fix yet: the switch does not wait for a position
		login(M1, P1).findViewById(R.id.gmap_back_btn).performClick();
		// The map's back button leads to the function grid, from which the settings are opened.
		FuncActivity func = next(FuncActivity.class);
		SettingActivity settings = openSettings(func);

		// Row 3 switches account after a confirmation.
		clickRow(settings.findViewById(R.id.setListView), 3);
		assertEquals("确定切换账号吗?", alertMessage());
		clickPositive();
		// Both services have stopped as soon as the confirmation returns.
		assertFalse(isRunning(LocationService.class));
		assertFalse(isRunning(RecvService.class));
		// The settings screen returns RESULT_OK, finishes, and starts MainActivity with changeUser
		// set.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());
		Intent toLogin = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(toLogin.getBooleanExtra("changeUser", false));

		// Delivers the result to the function screen, which finishes on it.
		shadowOf(func).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
		assertTrue(func.isFinishing());
		MainActivity main = next(MainActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("changeUser", false));
		// Lets the login screen's queued AsyncTasks finish before the form is read.
		settleAsyncTasks();
		assertEquals(M1, ((EditText) main.findViewById(R.id.mobileEdt)).getText().toString());
		// With changeUser set, no login runs: RecvService stays stopped and no further screen
		// opens.
		assertFalse("no login by itself", isRunning(RecvService.class));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void gpsRowMovesPositioningToTheNetwork() {
		ListView rows = openSettings(openFunctions(M1, P1)).findViewById(R.id.setListView);
		// GPS starts checked with one GPS request; the click removes it and leaves one network
		// request.
		assertTrue(checked(rows, 4));
		assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());

		clickRow(rows, 4);
		assertFalse(checked(rows, 4));
		assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(1, shadowOf(locationManager()).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
	}

	@Test
	public void signScreenShowsTheStoredFixAndPostsSignInAndOut() {
		loginWithAddressAndFix();
		SignActivity sign = Robolectric.buildActivity(SignActivity.class, new Intent(app, SignActivity.class)).setup()
				.get();
		SimpleDateFormat day = new SimpleDateFormat("yyyy年M月d日");
		// The expected day is formatted in GMT+8 and must begin the screen's time text.
		day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		assertTrue(((TextView) sign.findViewById(R.id.time)).getText().toString().startsWith(day.format(new Date())));
		Button address = sign.findViewById(R.id.localtionaddress);
		// The address is filled in asynchronously from the stored position.
		waitFor("the stored address", () -> ADDRESS.equals(address.getText().toString()));

		// Sign-out first, then sign-in; the server keeps them in that order.
		sign.findViewById(R.id.signoutbtn).performClick();
		waitFor("sign-out stored", () -> server.signs.size() == 1);
		waitForToast("签退成功");
		sign.findViewById(R.id.signinbtn).performClick();
		waitFor("sign-in stored", () -> server.signs.size() == 2);
		waitForToast("签到成功");
		assertEquals(Arrays.asList("out", "in"), server.signs.stream().map(s -> s.get("type")).toList());
		for (Map<String, String> s : server.signs) {
			// Both signs went over HTTP with empId 1, the position to four decimals and the
			// geocoded address.
			assertEquals("http", s.get("via"));
			assertEquals("1", s.get("empId"));
			assertEquals("23.1291", s.get("lat"));
			assertEquals("113.2644", s.get("lng"));
			assertEquals(ADDRESS, s.get("pos"));
		}

		sign.findViewById(R.id.signdetailbtn).performClick();
		SignDetailActivity detail = next(SignDetailActivity.class);
		detail.findViewById(R.id.backbth).performClick();
		assertTrue(detail.isFinishing());
		// The address button opens the map.
		address.performClick();
		next(GridMapActivity.class);
	}

	@Test
	public void stateScreenShowsTheFixTheWindowAndTodaysSignsAndRefreshes() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Today's sign-in and sign-out are given to the server before login.
		server.signs.add(serverSign("in", today + " 08:25:00"));
		server.signs.add(serverSign("out", today + " 18:40:00"));
		loginWithAddressAndFix();
		StateActivity state = Robolectric.buildActivity(StateActivity.class, new Intent(app, StateActivity.class))
				.setup().get();

		// The state rows are keyed by their label text.
		Map<String, String> rows = stateRows(state);
		assertEquals("113.2644", rows.get("经度"));
		assertEquals("23.1291", rows.get("纬度"));
		assertTrue(rows.get("定位时间").startsWith(today));
		assertEquals("00:00", rows.get("起始定位时间"));
		assertEquals("23:59", rows.get("结束定位时间"));
		assertEquals(today + " 08:25:00", rows.get("签到时间"));
		assertEquals(today + " 18:40:00", rows.get("签退时间"));
		assertEquals(ADDRESS, rows.get("当前位置"));

		// the device's next fix comes a minute later
		Location later = new Location(LocationManager.GPS_PROVIDER);
		later.setLatitude(23.1325);
		later.setLongitude(113.3241);
		later.setTime(System.currentTimeMillis() + 60_000);
		// Makes the new position later on both clocks: wall time by 60 s, and elapsed realtime by
		// 3660 s, which is 3660_000_000_000 ns.
		later.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 3660_000_000_000L);
		shadowOf(locationManager()).simulateLocation(later);
		// Pumps so that the service receives the position before the refresh reads it.
		pump();
		state.findViewById(R.id.state_refresh_btn).performClick();
		assertEquals("113.3241", stateRows(state).get("经度"));
	}

	@Test
	public void conversationLeftWithTheBackButtonIsNoLongerHeld() {
		login(M1, P1);
		ActivityController<MSGBoxRelActivity> rel = Robolectric.buildActivity(MSGBoxRelActivity.class,
				new Intent(app, MSGBoxRelActivity.class).putExtra("msgId", "s1")).setup();
		// Back finishes the conversation. After destroy it must no longer be in MyApplication's
		// activity list or be its context.
		rel.get().findViewById(R.id.msg_back_btn).performClick();
		assertTrue(rel.get().isFinishing());
		rel.pause().stop().destroy();
		assertFalse(MyApplication.activitylist.contains(rel.get()));
		assertNotSame(rel.get(), MyApplication.context);
	}

	@Test
	public void debugScreenListsTheReceivedLines() {
		login(M1, P1);
		fix(23.1291, 113.2644);
		// Polls syslog.db, opening and closing the helper on each poll, until the app's
		// RECVED,MOVE line has been logged.
		waitFor("MOVE acknowledged", () -> {
			SysLogOpenHelper helper = new SysLogOpenHelper(app, "syslog.db", 1);
			boolean acknowledged = helper.query().stream()
					.anyMatch(l -> l.get("logContent").toString().contains("RECVED,MOVE"));
			helper.close();
			return acknowledged;
		});

		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, new Intent(app, DebugActivity.class))
				.setup().get();
		ListView list = debug.findViewById(R.id.debugViewList);
		List<String> shown = new ArrayList<>();
		// Collects the logContent text of every row in the debug list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(text(list, i, R.id.logContent));
		}
		// Both the LOGIN reply and the MOVE acknowledgement must be listed.
		assertTrue(shown.toString(), shown.contains("*EX," + M1 + ",LOGIN,TRUE#"));
		assertTrue(shown.toString(), shown.contains("*EX," + M1 + ",RECVED,MOVE#"));
	}

	/** Opens the settings with the grid's item 5, which asks for a result. */
	private SettingActivity openSettings(FuncActivity func) {
		// Grid item 5 opens the settings with request code 10000, and next returns the opened
		// screen.
		clickGridItem(func, 5);
		assertEquals(10000, shadowOf(func).getNextStartedActivityForResult().requestCode);
		return next(SettingActivity.class);
	}

	/** Logs in as M1 with the device's geocoder knowing the address of the fix that follows. */
	private void loginWithAddressAndFix() {
		login(M1, P1);
		// Reads the location service's private geocoder field and gives its shadow one address, so
		// the position reported next resolves to ADDRESS.
		Geocoder geocoder = ReflectionHelpers.getField(service(LocationService.class), "geocoder");
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, ADDRESS);
		shadowOf(geocoder).setFromLocation(Arrays.asList(address));
		fix(23.1291, 113.2644);
	}

	private View row(ListView list, int position) {
		// Builds a new view each time, without a convertView, so it shows the adapter's current
		// state.
		return list.getAdapter().getView(position, null, list);
	}

	private boolean checked(ListView rows, int position) {
		return ((CheckBox) row(rows, position).findViewById(R.id.setItemCheck)).isChecked();
	}

	private String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	private Map<String, Object> storedUser() {
		UserOpenHelper helper = new UserOpenHelper(app, "pgps_user.db", 1);
		// The first stored row for M1; the call fails if there is none.
		Map<String, Object> user = helper.query(M1).get(0);
		helper.close();
		return user;
	}

	private Map<String, String> stateRows(StateActivity state) {
		ListView list = state.findViewById(R.id.stateListView);
		Map<String, String> rows = new HashMap<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Maps each row's stateContent label to its stateTime value.
			rows.put(text(list, i, R.id.stateContent), text(list, i, R.id.stateTime));
		}
		return rows;
	}

	/** Picks a noisy 1200x1600 photo from the gallery with grid item 3 and uploads it. */
	private void uploadFromGallery(FuncActivity func) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picked = new File(app.getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
		// Seed 7 makes the same image on every run. A random opaque pixel on every fourth row and
		// column keeps the JPEG from compressing it to almost nothing.
		Random random = new Random(7);
		for (int y = 0; y < bitmap.getHeight(); y += 4) {
			for (int x = 0; x < bitmap.getWidth(); x += 4) {
				// ORing with Color.BLACK sets alpha to 0xFF, so every drawn pixel is opaque.
				bitmap.setPixel(x, y, random.nextInt() | Color.BLACK);
			}
		}
		try (OutputStream out = new FileOutputStream(picked)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Grid item 3, then choice 1 in its dialog, asks for a gallery pick, which the test
		// answers with the file's Uri.
		clickGridItem(func, 3);
		chooseItem(1);
		IntentForResult pick = shadowOf(func).getNextStartedActivityForResult();
		shadowOf(func).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		((EditText) latestAlert().findViewById(R.id.remarkEditText)).setText("货架");
		// Clears earlier toasts so that the wait sees this upload's success toast.
		ShadowToast.reset();
		clickPositive();
		waitForToast("上传照片成功.");
	}

	/**
	 * Runs the AsyncTasks the app queued (and those their results queue) to their end: a marker task
	 * on the same serial executor runs only after them.
	 */
	private void settleAsyncTasks() {
		// Two rounds: the first marker task runs after the queued tasks, and the second runs after
		// any tasks their results queued.
		for (int round = 0; round < 2; round++) {
			AtomicBoolean reached = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
			waitFor("queued tasks", reached::get);
			// Pumping lets the tasks' results, delivered on the main looper, take effect.
			pump();
		}
	}
}
