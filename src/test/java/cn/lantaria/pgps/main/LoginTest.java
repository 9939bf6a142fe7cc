/*
 * Tests the login screen against the test server that AppTestBase holds. They cover what a
 * successful login stores in the user and sign databases, the dialog shown for a wrong password,
 * the saved user logging in by itself, and what a boot broadcast starts for each value of the
 * stored boot-positioning flag. The exit tests check which confirmations end the process, and
 * whether the location and receive services keep running, based on the staff record's nohup value.
 * Each test changes the server's staff or sign data before logging in, because later checks read
 * the values the login stored locally.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.lantaria.pgps.sql.SignOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.selvanor.lantaria.pgps.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

	@Test
	public void loginStoresTheUserAndTodaysSignAndOpensTheMap() {
		// The sign-in time uses today's date because the local sign query below looks up today's
		// yyyyMMdd key. A row dated any other day would not be returned.
		String signedIn = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 08:25:00";
		Map<String, String> sign = new HashMap<>();
		sign.put("mobile", M1);
		sign.put("empId", "1");
		sign.put("type", "in");
		sign.put("time", signedIn);
		// The sign is added to the server before login so that the login can find today's sign and
		// keep it locally.
		server.signs.add(sign);

		login(M1, P1); // LOGIN over UDP, parameters over HTTP, LocationService started, map opened

		Map<String, Object> user = users(M1).get(0);
		// The address and port are stored as strings, exactly as they were typed into the form.
		// The interval is compared as the Integer 30, while the other fields are compared as
		// strings.
		assertEquals("127.0.0.1", user.get("userIP"));
		assertEquals(String.valueOf(UDP_PORT), user.get("userPort"));
		assertEquals(P1, user.get("userPwd"));
		assertEquals("1", user.get("userId"));
		assertEquals(30, user.get("reIntval"));
		assertEquals("1", user.get("isBootUpLoadData"));
		assertEquals("00:00", user.get("PositInTime"));
		assertEquals("23:59", user.get("PositOutTime"));
		// Reopens sign.db at version 1 just for this query and closes it before the assertions
		// run.
		SignOpenHelper signs = new SignOpenHelper(app, "sign.db", 1);
		List<Map<String, Object>> today = signs.query(M1, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		signs.close();
		assertEquals(1, today.size());
		assertEquals(signedIn, today.get(0).get("signInTime"));
		// Only a sign-in was added to the server, so the sign-out column is still null.
		assertNull(today.get(0).get("signOutTime"));
	}

	@Test
	public void wrongPasswordShowsTheFailureDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 000000 is a wrong password for M1.
		typeLogin(main, "127.0.0.1", String.valueOf(UDP_PORT), M1, "000000");
		waitFor("failure dialog", () -> "用户登录失败,用户名或密码错误.".equals(alertMessage()));
		// A failed login starts no activity and stores no user row.
		assertNull(shadowOf(app).peekNextStartedActivity());
		assertTrue(users(M1).isEmpty());
	}

	@Test
	public void savedUserLogsInByItselfUnlessChangingUser() {
		login(M1, P1);

		// With the changeUser extra, the form is filled from the saved user but no login is
		// started.
		MainActivity changing = Robolectric
				.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("changeUser", true))
				.setup().get();
		assertEquals(M1, ((EditText) changing.findViewById(R.id.mobileEdt)).getText().toString());
		assertEquals(P1, ((EditText) changing.findViewById(R.id.pwdEdt)).getText().toString());
		// a login round trip on this machine takes milliseconds; none may start within two seconds
		pumpFor(2000);
		assertNull(shadowOf(app).peekNextStartedActivity());

		// Without the extra, the same saved user logs in by itself and the map screen opens.
		Robolectric.buildActivity(MainActivity.class).setup();
		next(GridMapActivity.class);
	}

	@Test
	public void bootStartsPositioningWithTheStoredUserWhenBootPositioningIsOn() {
		login(M1, P1); // powerBoot 1
		// After the reboot, only the stored data can drive positioning.
		reboot();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper lets the boot receiver run, so its startService call is recorded
		// before it is peeked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		assertEquals(M1, started.getStringExtra("umobile"));
		assertEquals("127.0.0.1", started.getStringExtra("uip"));
		assertEquals(String.valueOf(UDP_PORT), started.getStringExtra("uport"));
		// Every value is passed as a string extra, including the 30-second interval.
		assertEquals("30", started.getStringExtra("ureIntval"));
		assertEquals("00:00", started.getStringExtra("uPositInTime"));
		assertEquals("23:59", started.getStringExtra("uPositOutTime"));
		// peekNextStartedService only records the request; pumping lets the service actually
		// start.
		pump();
		assertTrue(isRunning(LocationService.class));

		// with no login since the boot, the fix still reaches the server and leaves the queue
		int before = server.tracks.size();
		fix(23.1000, 113.3000);
		waitFor("fix on the server", () -> server.tracks.size() == before + 1);
		assertEquals(M1, server.tracks.get(before).get("mobile"));
		waitFor("queue emptied", () -> queued(M1).isEmpty());
	}

	@Test
	public void bootLeavesPositioningOffWhenBootPositioningIsOff() {
		// Turns boot positioning off in the staff record before the login stores it.
		server.staff(M1).put("powerBoot", "0");
		login(M1, P1);
		reboot();

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		pump();
		assertFalse(isRunning(LocationService.class));
	}

	@Test
	public void logoutButtonExitsAfterConfirmation() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.LogoutBtn).performClick();
		assertEquals("确定退出登陆吗?", alertMessage());
		// Confirming the logout dialog must make exitCalled return true and finish the screen.
		assertTrue(exitCalled(this::clickPositive));
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitItemOnlyFinishesScreensWhileBackgroundPositioningIsOn() {
		// With nohup at 1, positioning keeps running after the screens close.
		server.staff(M1).put("nohup", "1");
		FuncActivity func = openFunctions(M1, P1);
		chooseExit(func);
		// With nohup on, confirming only finishes the screens: no exit happens and both services
		// keep running.
		assertFalse(exitCalled(this::clickPositive));
		assertTrue(func.isFinishing());
		assertTrue(isRunning(LocationService.class));
		assertTrue(isRunning(RecvService.class));
	}

	@Test
	public void exitItemStopsTheServicesAndExitsWhileBackgroundPositioningIsOff() {
		FuncActivity func = openFunctions(M1, P1); // nohup 0
		chooseExit(func);
		// With nohup at 0, confirming exits, and once the main looper is pumped neither service is
		// running.
		assertTrue(exitCalled(this::clickPositive));
		assertTrue(func.isFinishing());
		pump();
		assertFalse(isRunning(LocationService.class));
		assertFalse(isRunning(RecvService.class));
	}

	/** Clicks the grid's exit item and checks its confirmation. */
	private void chooseExit(FuncActivity func) {
		// Position 8 in the function grid is the exit item.
		clickGridItem(func, 8);
		assertEquals("确定退出程序吗?", alertMessage());
	}

	private List<Map<String, Object>> users(String mobile) {
		// Opens pgps_user.db for each call and closes it once the rows are read, so every check
		// sees the current rows.
		UserOpenHelper helper = new UserOpenHelper(app, "pgps_user.db", 1);
		List<Map<String, Object>> rows = helper.query(mobile);
		helper.close();
		return rows;
	}

	/** Pumps for a while, for checks that something does not happen. */
	private void pumpFor(long ms) {
		// Uses wall-clock time so that work off the main thread gets real time. Each pass pumps
		// and then sleeps 20 ms, so 2000 ms is about 100 passes.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			sleep(20);
		}
	}
}
