/*
 * End-to-end tests of the app's link to its server under Robolectric. Each test logs a user in,
 * then acts from the server side (pushing a message or visit, asking for a position) or feeds
 * location fixes, and polls with waitFor until the server's records, the app's SQLite tables or
 * its screens show the result. The private helpers open a database helper on each call and close
 * it right after the query, so every poll reads the rows the app has written by then.
 */
package cn.lantaria.pgps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.main.DebugActivity;
import cn.lantaria.pgps.main.GridMapActivity;
import cn.lantaria.pgps.main.MSGBoxActivity;
import cn.lantaria.pgps.main.MainActivity;
import cn.lantaria.pgps.main.VisitCustBoxActivity;
import cn.lantaria.pgps.sql.LocOpenHelper;
import cn.lantaria.pgps.sql.MsgOpenHelper;
import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends AppTestBase {

	@Test
	public void silentLinkSendsKeepAliveAndEveryReceivedLineIsLogged() {
		login(M1, P1);
		// ten receive timeouts of 5 s each, then LINK; the server's answer is logged like every line
		waitUpTo(75000, "RECVED,LINK logged", () -> logged("*EX," + M1 + ",RECVED,LINK#"));

		// The log is read back through DebugActivity's list, so the check covers what the screen's
		// adapter shows and not just the syslog table.
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		ListView list = (ListView) debug.findViewById(R.id.debugViewList);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map whose "logContent" entry holds one line; joining them
			// with newlines gives the assertion a readable failure message listing every shown
			// line.
			shown.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("logContent")).append('\n');
		}
		assertTrue(shown.toString(), shown.indexOf("*EX," + M1 + ",LOGIN,TRUE#") >= 0);
		assertTrue(shown.toString(), shown.indexOf("*EX," + M1 + ",RECVED,LINK#") >= 0);
	}

	@Test
	public void pushedMessageIsStoredNotifiedAndAcknowledged() {
		login(M1, P1);
		assertTrue(server.pushMessage(M1, "下午三点开会,带上报表"));
		// The last entry in server.pushed is the message just sent; the test waits until its
		// "delivered" entry reads "true".
		Map<String, String> pushed = server.pushed.get(server.pushed.size() - 1);
		waitFor("acknowledged", () -> "true".equals(pushed.get("delivered")));
		// The first acknowledgement must be of type MSG and carry the pushed command's cmdno, so
		// the reply is matched to this push.
		assertEquals("MSG", server.acks.get(0).get("type"));
		assertEquals(pushed.get("cmdno"), server.acks.get(0).get("cmdno"));

		waitFor("stored", () -> messages().size() == 1);
		assertEquals("下午三点开会,带上报表", messages().get(0).get("title"));
		assertEquals(pushed.get("msgId"), messages().get(0).get("msgId"));
		assertEquals(pushed.get("time"), messages().get(0).get("time"));
		openNotification(MSGBoxActivity.class);
	}

	@Test
	public void messageAtAStoredTimeUpdatesOnlyThisDevicesMessage() {
		login(M1, P1);
		// Stored times have one-second precision; starting in the first 300 ms of a second leaves
		// about 700 ms for the push to be stamped in the same second as the formatted time below.
		waitFor("the start of a second", () -> System.currentTimeMillis() % 1000 < 300);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		MsgOpenHelper helper = new MsgOpenHelper(app, "msg.db", 1);
		// Two rows share this time, one for each account; afterwards M1 must still have exactly
		// one row, now retitled, while M2's row keeps its old title.
		helper.insert("s0", "0", time, "三点开会", 1, M1);
		helper.insert("s0", "0", time, "另一账号的消息", 1, M2);
		assertTrue(server.pushMessage(M1, "改到四点开会"));

		waitFor("updated", () -> "改到四点开会".equals(messages().get(0).get("title")));
		assertEquals(1, messages().size());
		assertEquals("另一账号的消息", helper.query(M2).get(0).get("title"));
		helper.close();
	}

	@Test
	public void pushedVisitIsStoredWithTheCustomersPhoneAndNotified() {
		GridMapActivity map = login(M1, P1);
		// The stored visit must carry the customer's phone and name, so the test waits until the
		// customer list has reached the map before pushing the visit.
		waitFor("customers on the map", () -> markers(map).stream().anyMatch(m -> m.getTitle().startsWith("名称:天河贸易")));
		assertTrue(server.pushVisit(M1, "1", "回访天河贸易", "了解采购计划", "带样品"));
		String vId = server.visits.get(server.visits.size() - 1).get("vId");

		waitFor("visit stored", () -> visits().size() == 1);
		Map<String, Object> visit = visits().get(0);
		assertEquals(vId, visit.get("vid"));
		assertEquals("1", visit.get("custId"));
		assertEquals("1", visit.get("userId"));
		assertEquals("回访天河贸易", visit.get("title"));
		assertEquals("了解采购计划", visit.get("content"));
		assertEquals("带样品", visit.get("remark"));
		assertEquals("13900001111", visit.get("phone"));
		assertEquals("天河贸易", visit.get("custname"));
		assertEquals("未完成", visit.get("iscomplete"));
		openNotification(VisitCustBoxActivity.class);
	}

	@Test
	public void loginNoticeReachesTheNoticePortOnThisMachine() {
		login(M1, P1);
		waitFor("notice", () -> server.notices.size() == 1);
		// Compared as an exact string, so the field order, quoting and spacing of the JSON notice
		// all matter.
		assertEquals("{\"sid\":0,\"sip\":\"127.0.0.1\",\"uid\":1,\"vid\":0,\"type\":1,\"content\":\"人员定位手机端\"}",
				server.notices.get(0).get("text"));
	}

	@Test
	public void fixInsideTheWindowIsStoredSentAndShownOnTheMap() {
		GridMapActivity map = login(M1, P1);
		fix(23.1291, 113.2644);

		waitFor("track stored", () -> server.tracks.size() == 1);
		assertEquals(M1, server.tracks.get(0).get("mobile"));
		assertEquals(23.1291, Double.parseDouble(server.tracks.get(0).get("lat")), 1e-4);
		assertEquals(113.2644, Double.parseDouble(server.tracks.get(0).get("lng")), 1e-4);
		// The user row keeps the coordinates as strings, so they are compared as "23.1291" and not
		// as numbers.
		Map<String, Object> user = user(M1);
		assertEquals("23.1291", user.get("userLat"));
		assertEquals("113.2644", user.get("userLng"));
		waitFor("own marker", () -> markers(map).stream().anyMatch(m -> m.getTitle().startsWith("设备:" + M1)
				&& Math.abs(m.getPosition().latitude - 23.1291) < 1e-6 && Math.abs(m.getPosition().longitude - 113.2644) < 1e-6));
	}

	@Test
	public void fixWithFewMinutesIsSentAsDegreesAndZeroPaddedMinutes() {
		login(M1, P1);
		fix(23.125, 113.0); // 7.5 and 0 minutes: both need a leading zero in ddmm.mmmm

		waitFor("track stored", () -> server.tracks.size() == 1);
		// Worked example: 0.125 degrees × 60 = 7.5 minutes, so in ddmm.mmmm the latitude goes as
		// 2307.5000, and 113.0 has 0 minutes, padded to 00.0000.
		assertEquals(23.125, Double.parseDouble(server.tracks.get(0).get("lat")), 1e-4);
		assertEquals(113.0, Double.parseDouble(server.tracks.get(0).get("lng")), 1e-4);
	}

	@Test
	public void fixOutsideTheWindowIsNeitherStoredNorSent() {
		// The position window starts two hours and ends four hours from now, so the present time
		// lies outside it; at 10:15, for example, the window is 12:15 to 14:15. Both times are set
		// before login.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		String in = new SimpleDateFormat("HH:mm").format(later.getTime());
		later.add(Calendar.HOUR_OF_DAY, 2);
		server.staff(M1).put("PositInTime", in);
		server.staff(M1).put("PositOutTime", new SimpleDateFormat("HH:mm").format(later.getTime()));
		login(M1, P1);
		fix(23.1291, 113.2644);

		waitFor("toast", () -> ShadowToast.showedToast("不在定位时间段,程序停止定位!!!"));
		// Outside the window nothing is queued, no coordinates reach the user row and the server
		// gets no track.
		assertTrue(queued(M1).isEmpty());
		assertNull(user(M1).get("userLat"));
		assertTrue(server.tracks.isEmpty());
	}

	@Test
	public void uplocCommandReportsTheLatestFixAtOnce() {
		login(M1, P1);
		fix(23.1291, 113.2644);
		waitFor("first report", () -> server.tracks.size() == 1);

		// The second report comes without any new fix and must carry the latitude of the last one.
		assertTrue(server.requestPosition(M1));
		waitFor("report on request", () -> server.tracks.size() == 2);
		assertEquals(23.1291, Double.parseDouble(server.tracks.get(1).get("lat")), 1e-4);
	}

	@Test
	public void acknowledgedMoveResendsTheOlderQueuedReports() {
		login(M1, P1);
		app.stopService(PgpsUserData.getInstance().recvIntent); // the link goes down
		pump();
		fix(23.1000, 113.2000); // with no link the report stays queued
		assertEquals(1, queued(M1).size());
		String queuedAt = (String) queued(M1).get(0).get("locTime");
		// Waiting for a later second gives the second report a different locTime from the queued
		// one.
		waitFor("a later second", () -> !queuedAt.equals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));

		Robolectric.buildActivity(MainActivity.class).setup(); // the saved user logs in by itself
		next(GridMapActivity.class);
		fix(23.2000, 113.3000);

		waitFor("both reports", () -> server.tracks.size() == 2);
		// The fresh report arrives first; the older queued one (23.1) is sent after it.
		assertEquals(23.2, Double.parseDouble(server.tracks.get(0).get("lat")), 1e-4);
		assertEquals(23.1, Double.parseDouble(server.tracks.get(1).get("lat")), 1e-4);
		// The queued row is removed once it has been resent.
		waitFor("queue emptied", () -> queued(M1).isEmpty());
	}

	/** Opens the app's notification as the user does and checks the screen it leads to. */
	private void openNotification(Class<? extends android.app.Activity> screen) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Exactly one notification may exist; sending its contentIntent does what a tap on it
		// does.
		assertEquals(1, shown.size());
		try {
			shown.get(0).contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		next(screen);
	}

	private List<Marker> markers(GridMapActivity map) {
		// The map is reached through the fragment in R.id.map of the given activity.
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getMapScreenMarkers();
	}

	private boolean logged(String line) {
		SysLogOpenHelper helper = new SysLogOpenHelper(app, "syslog.db", 1);
		List<Map<String, Object>> rows = helper.query();
		helper.close();
		// Only an exact match of a whole stored line counts.
		return rows.stream().anyMatch(r -> line.equals(r.get("logContent")));
	}

	private List<Map<String, Object>> messages() {
		MsgOpenHelper helper = new MsgOpenHelper(app, "msg.db", 1);
		// Only M1's messages are read; other accounts' rows are checked through their own helper.
		List<Map<String, Object>> rows = helper.query(M1);
		helper.close();
		return rows;
	}

	private List<Map<String, Object>> visits() {
		VisitCustDBHelp helper = new VisitCustDBHelp(app, "visit_cust.db", 1);
		List<Map<String, Object>> rows = helper.queryByuserMobile(M1);
		helper.close();
		return rows;
	}

	private Map<String, Object> user(String mobile) {
		UserOpenHelper helper = new UserOpenHelper(app, "pgps_user.db", 1);
		List<Map<String, Object>> rows = helper.query(mobile);
		helper.close();
		// Throws IndexOutOfBoundsException when the mobile has no row.
		return rows.get(0);
	}

	/** waitFor with a longer limit, for the link's keep-alive. */
	private void waitUpTo(long ms, String what, BooleanSupplier condition) {
		// 75000 ms covers the ten 5 s receive timeouts (50 s) before LINK, with margin for the
		// round trip.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The deadline is checked only after a failed poll, so a condition that holds at once
			// never times out; fail throws and ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			pump();
			// Polls every 20 ms, processing pending work before each sleep.
			sleep(20);
		}
	}
}
