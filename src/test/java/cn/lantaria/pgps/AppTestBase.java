package cn.lantaria.pgps;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import cn.lantaria.pgps.main.FuncActivity;
import cn.lantaria.pgps.main.GridMapActivity;
import cn.lantaria.pgps.main.MainActivity;
import cn.lantaria.pgps.main.MyApplication;
import cn.lantaria.pgps.sql.LocOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PgpsServer;

/**
 * Runs the app as Android would join it under Robolectric: started services are created and
 * started, the main looper is pumped while background threads work, and the stand-in server in
 * stubs/server is the backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	public static final int UDP_PORT = 17700;
	// seeded staff (stubs/server/seed.txt)
	public static final String M1 = "13800000001", P1 = "123456";
	public static final String M2 = "13800000002", P2 = "654321";
	public static final String M3 = "13800000003", P3 = "abc123";

	protected static PgpsServer server;
	private static final Map<String, Map<String, String>> seedStaff = new HashMap<>();
	private static final List<Map<String, String>> seedMarks = new java.util.ArrayList<>();

	protected Application app;
	protected final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = PgpsServer.start(UDP_PORT, 89, 80, 16363, new File("stubs/server/seed.txt"),
					Files.createTempDirectory("pgps-server").toFile());
			for (String m : new String[] { M1, M2, M3 }) {
				seedStaff.put(m, new HashMap<>(server.staff(m)));
			}
			seedMarks.addAll(server.marks);
		}
		for (String m : seedStaff.keySet()) {
			// every staff member works and is positioned all day in these runs, whatever the hour
			server.staff(m).putAll(seedStaff.get(m));
			server.staff(m).put("week", "1111111");
			server.staff(m).put("PositInTime", "00:00");
			server.staff(m).put("PositOutTime", "23:59");
		}
		for (List<?> list : java.util.Arrays.asList(server.tracks, server.signs, server.messages,
				server.reports, server.photos, server.visits, server.feedback, server.notices,
				server.massMessages, server.acks, server.pushed, server.marks)) {
			list.clear();
		}
		server.marks.addAll(seedMarks);
		PgpsUserData.pgpsUserData = null;
		MyApplication.activitylist.clear();
		MyApplication.globalapplication = null;
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void stopServices() {
		for (ServiceController<? extends Service> controller : services.values()) {
			try {
				controller.destroy();
			} catch (Exception e) {
			}
		}
		services.clear();
	}

	/**
	 * The device's media scanner: a camera intent with a file as EXTRA_OUTPUT has the file scanned
	 * (for apps targeting old SDKs), which asks this provider for the file's Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs what is queued on the main looper and the services the app started or stopped. */
	protected void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		while ((intent = shadowApp.getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		while ((intent = shadowApp.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					@SuppressWarnings("unchecked")
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
					controller = Robolectric.buildService(cls, intent).create();
					services.put(name, controller);
				}
				controller.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, failing after 20 seconds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected boolean isRunning(Class<?> service) {
		return services.containsKey(service.getName());
	}

	protected Service service(Class<?> service) {
		return services.get(service.getName()).get();
	}

	protected LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The next activity the app started, created and resumed, after checking its class. */
	protected <T extends Activity> T next(Class<T> cls) {
		waitFor(cls.getSimpleName() + " started", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types the login form and presses the login button, as a user does. */
	protected MainActivity typeLogin(MainActivity main, String ip, String port, String mobile, String pwd) {
		((EditText) main.findViewById(R.id.ipEdt)).setText(ip);
		((EditText) main.findViewById(R.id.portEdt)).setText(port);
		((EditText) main.findViewById(R.id.mobileEdt)).setText(mobile);
		((EditText) main.findViewById(R.id.pwdEdt)).setText(pwd);
		main.findViewById(R.id.LoginBtn).performClick();
		return main;
	}

	/** Logs in through MainActivity and returns the map it opens. */
	protected GridMapActivity login(String mobile, String pwd) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		typeLogin(main, "127.0.0.1", String.valueOf(UDP_PORT), mobile, pwd);
		GridMapActivity map = next(GridMapActivity.class);
		waitFor("location service", () -> isRunning(cn.lantaria.pgps.service.LocationService.class));
		return map;
	}

	/** Logs in, has a fix stored and opens the function grid with the map's back button. */
	protected FuncActivity openFunctions(String mobile, String pwd) {
		GridMapActivity map = login(mobile, pwd);
		fix(23.1291, 113.2644);
		map.findViewById(R.id.gmap_back_btn).performClick();
		assertTrue(map.isFinishing());
		return next(FuncActivity.class);
	}

	/** Clicks an item of the function grid. */
	protected void clickGridItem(FuncActivity func, int position) {
		GridView grid = (GridView) func.findViewById(R.id.funcGrid);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		pump();
	}

	/** A sign of the first staff member as the server records it. */
	protected static Map<String, String> serverSign(String type, String time) {
		Map<String, String> sign = new HashMap<>();
		sign.put("mobile", M1);
		sign.put("empId", "1");
		sign.put("type", type);
		sign.put("time", time);
		return sign;
	}

	/** The position reports still queued in loc.db for the device. */
	protected List<Map<String, Object>> queued(String mobile) {
		LocOpenHelper helper = new LocOpenHelper(app, "loc.db", 1);
		List<Map<String, Object>> rows = helper.query(mobile);
		helper.close();
		return rows;
	}

	/** The phone restarts: services and in-memory state are gone, the databases stay. */
	protected void reboot() {
		stopServices();
		PgpsUserData.pgpsUserData = null;
		MyApplication.activitylist.clear();
	}

	/** A device fix from the GPS provider, delivered through the location manager. */
	protected void fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 3600_000_000_000L);
		shadowOf(locationManager()).simulateLocation(location);
		pump();
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected String alertMessage() {
		AlertDialog dialog = latestAlert();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		pump();
	}

	protected void clickPositive() {
		clickButton(latestAlert(), DialogInterface.BUTTON_POSITIVE);
	}

	/** Chooses an item of the latest list dialog (setItems). */
	protected void chooseItem(int index) {
		shadowOf(latestAlert()).clickOnItem(index);
		pump();
	}

	/**
	 * Runs the action with System.exit trapped (it would end the test JVM) and tells whether the app
	 * called it.
	 */
	protected boolean exitCalled(Runnable action) {
		final boolean[] called = { false };
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				called[0] = true;
				throw new SecurityException("System.exit(" + status + ") trapped");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			if (!called[0]) {
				throw e;
			}
		} finally {
			System.setSecurityManager(old);
		}
		return called[0];
	}

	/** Clicks a list row as a user does. */
	protected void clickRow(ListView list, int position) {
		shadowOf(list).populateItems();
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		pump();
	}
}
