/*
 * Tests the map screen and the track replay against the test server. The map tests cover markers
 * for the own position, the customers, the marks and a checked colleague; the map type buttons;
 * the contacts popup and its mass message; and the minute refresh timer. A second UDP socket acts
 * as the colleague's device: it sends MOVE lines to the app's port and reads the replies. Most
 * waits poll marker lists or server collections, because results arrive asynchronously. The replay
 * tests get their points from trackSettingsAfterFixes, which reports positions one interval apart
 * so that each is stored as a separate point.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TimePicker;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.sql.LocOpenHelper;
import cn.lantaria.pgps.util.HelpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MapTest extends AppTestBase {

	@Test
	public void mapShowsTheOwnFixTheCustomersAndTheMarks() {
		// login returns the map screen that it opened.
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		AMap aMap = mapOf(map);
		// Waits for all four markers together because they are added asynchronously. The own
		// marker is found by its device title, the others by their name titles.
		waitFor("own marker, customers and mark", () -> marker(aMap, "设备:" + M1) != null
				&& marker(aMap, "名称:天河贸易") != null && marker(aMap, "名称:珠江电子") != null
				&& marker(aMap, "名称:公司总部") != null);
		assertAt(23.1000, 113.3000, marker(aMap, "设备:" + M1));
		assertAt(23.1325, 113.3241, marker(aMap, "名称:天河贸易"));
		assertAt(23.1192, 113.3215, marker(aMap, "名称:珠江电子"));
		assertAt(23.1291, 113.2644, marker(aMap, "名称:公司总部"));
		// There must be exactly four markers, so no marker is drawn twice.
		assertEquals(4, aMap.getMapScreenMarkers().size());
	}

	@Test
	public void mapTypeButtonsSwitchBetweenSatelliteAndPlain() {
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		// wxId switches to the satellite map and ptId switches back to the normal map; both take
		// effect at once, with no wait.
		map.findViewById(R.id.wxId).performClick();
		assertEquals(AMap.MAP_TYPE_SATELLITE, mapOf(map).getMapType());
		map.findViewById(R.id.ptId).performClick();
		assertEquals(AMap.MAP_TYPE_NORMAL, mapOf(map).getMapType());
	}

	@Test
	public void checkedColleagueIsShownOnlineThenGreyAndFollowedByRefreshAndTheMinuteTimer() throws Exception {
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		AMap aMap = mapOf(map);
		// A socket on an ephemeral port acts as the colleague's device; try-with-resources closes
		// it at the end.
		try (DatagramSocket colleague = new DatagramSocket()) {
			// move returns only after the server has stored the point and the app has replied
			// RECVED.
			move(colleague, M2, 23.1500, 113.3500);
			PopupWindow tree = openContacts(map);
			checkStaff(tree, "李四");
			// Tool position 0 confirms the selection and closes the popup.
			clickTool(tree, 0); // 确定
			assertFalse(tree.isShowing());
			waitFor("colleague's marker", () -> marker(aMap, "名称:李四") != null);
			assertAt(23.1500, 113.3500, marker(aMap, "名称:李四"));
			// A fresh point is drawn with the xjgps icon.
			assertIcon(map, R.drawable.xjgps, "李四", marker(aMap, "名称:李四"));

			// the point turns old: the refresh button asks again and shows it grey
			lastTrack(M2).put("time", "2020-01-01 08:00:00");
			// Kept to tell the refreshed marker apart: the refresh replaces the marker object
			// instead of moving the existing one.
			Marker online = marker(aMap, "名称:李四");
			map.findViewById(R.id.gmoLocation).performClick();
			waitFor("refreshed marker", () -> marker(aMap, "名称:李四") != null && marker(aMap, "名称:李四") != online);
			// The point's server time is old now, so the refresh draws it with the xjhuise icon.
			assertIcon(map, R.drawable.xjhuise, "李四", marker(aMap, "名称:李四"));

			// a new report: the minute timer asks again
			move(colleague, M2, 23.1600, 113.3600);
			// Sends message 1 straight to the map's handler, which makes it ask again without
			// waiting a minute.
			map.handler.sendEmptyMessage(1);
			// A latitude above 23.155 separates the new point (23.16) from the old one (23.15),
			// whose marker can still be shown while the request is pending.
			waitFor("moved marker", () -> marker(aMap, "名称:李四") != null
					&& marker(aMap, "名称:李四").getPosition().latitude > 23.155);
			assertAt(23.1600, 113.3600, marker(aMap, "名称:李四"));
			assertIcon(map, R.drawable.xjgps, "李四", marker(aMap, "名称:李四"));
		}
	}

	@Test
	public void cancelClosesTheContactsWithoutShowingAnyone() throws Exception {
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		try (DatagramSocket colleague = new DatagramSocket()) {
			move(colleague, M2, 23.1500, 113.3500);
			PopupWindow tree = openContacts(map);
			checkStaff(tree, "李四");
			// Tool position 3 cancels. The box ticked in the tree must not count, so the mass
			// message button still asks for a recipient.
			clickTool(tree, 3); // 取消
			assertFalse(tree.isShowing());
			map.findViewById(R.id.sendallempbtn).performClick();
			assertEquals("提示:请选择消息接收人", latestToast());
		}
	}

	@Test
	public void massMessageGoesToTheCheckedColleague() throws Exception {
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		try (DatagramSocket colleague = new DatagramSocket()) {
			move(colleague, M2, 23.1500, 113.3500);
			// Before any selection, the button only shows a toast asking for a recipient.
			map.findViewById(R.id.sendallempbtn).performClick();
			assertEquals("提示:请选择消息接收人", latestToast());

			PopupWindow tree = openContacts(map);
			checkStaff(tree, "李四");
			clickTool(tree, 0);
			map.findViewById(R.id.sendallempbtn).performClick();
			// Confirming with no content is refused on the device, so the server receives no mass
			// message.
			clickPositive();
			assertEquals("消息内容不能为空.", latestToast());
			assertTrue(server.massMessages.isEmpty());

			map.findViewById(R.id.sendallempbtn).performClick();
			((EditText) latestAlert().findViewById(R.id.msgEditText)).setText("下午三点开会");
			clickPositive();
			waitForToast("提示:发送成功!");
			assertEquals(1, server.massMessages.size());
			// The checked colleague has empId 2. The message is recorded as sent to M2, and the
			// colleague socket then receives an EX MSG line addressed to M2.
			assertEquals("2", server.massMessages.get(0).get("empIds"));
			assertEquals("下午三点开会", server.massMessages.get(0).get("content"));
			assertEquals(M2, server.massMessages.get(0).get("sentTo"));
			String datagram = receive(colleague);
			assertTrue(datagram, datagram.startsWith("*EX," + M2 + ",MSG,"));
		}
	}

	@Test
	public void closingTheMapStopsItsMinuteTimer() {
		login(M1, P1);
		// The threads are counted first because a map screen opened by login may already be
		// running its own timer.
		long before = minuteTimers();
		ActivityController<GridMapActivity> map = Robolectric.buildActivity(GridMapActivity.class).setup();
		// Building a new map screen must start exactly one more timer thread.
		waitFor("minute timer", () -> minuteTimers() == before + 1);
		// Pausing, stopping and destroying the screen must end that timer thread.
		map.pause().stop().destroy();
		waitFor("minute timer stopped", () -> minuteTimers() == before);
	}

	@Test
	public void backOpensTheFunctions() {
		GridMapActivity map = login(M1, P1);
		fix(23.1000, 113.3000);
		// The back button opens the function grid and finishes the map.
		map.findViewById(R.id.gmap_back_btn).performClick();
		next(FuncActivity.class);
		assertTrue(map.isFinishing());
	}

	// ------------------------------------------------------------- track replay

	@Test
	public void replayShowsTheReportedPointsJoinedByRedSegments() {
		TrackSetActivity set = trackSettingsAfterFixes(new double[][] { { 23.1000, 113.3000 }, { 23.1100, 113.3100 } });
		assertEquals(1, set.getIntent().getIntExtra("empId", -1)); // from the own marker's info window
		// The replay button opens the replay screen for the selected span.
		set.findViewById(R.id.huifangBtn).performClick();
		TrackActivity track = next(TrackActivity.class);
		AMap aMap = mapOf(track);
		// Two points give two markers and one segment joining them.
		waitFor("replay", () -> aMap.getMapScreenMarkers().size() == 2 && aMap.getPolylines().size() == 1);
		assertAt(23.1000, 113.3000, aMap.getMapScreenMarkers().get(0));
		assertAt(23.1100, 113.3100, aMap.getMapScreenMarkers().get(1));
		PolylineOptions segment = aMap.getPolylines().get(0);
		assertEquals(Color.RED, segment.getColor());
		// The segment's ends are exactly the two marker positions, in order.
		assertEquals(aMap.getMapScreenMarkers().get(0).getPosition(), segment.getPoints().get(0));
		assertEquals(aMap.getMapScreenMarkers().get(1).getPosition(), segment.getPoints().get(1));
	}

	@Test
	public void dateDialogsSetTheSpanAndASpanWithoutPointsSaysSo() {
		TrackSetActivity set = trackSettingsAfterFixes(new double[][] { { 23.1000, 113.3000 } });
		set.findViewById(R.id.date_beginBtn).performClick();
		// The month is passed 1-based; setDialogDateTime turns it into the 0-based month that
		// DatePicker expects.
		setDialogDateTime(2024, 5, 6, 8, 5);
		set.findViewById(R.id.date_endBtn).performClick();
		setDialogDateTime(2024, 5, 6, 18, 30);
		assertEquals("2024-05-06 08:05:00", text(set, R.id.date_beginBtn));
		// The begin time gets seconds 00 and the end time gets 59, so the span covers the whole
		// end minute: 18:30 becomes 18:30:59.
		assertEquals("2024-05-06 18:30:59", text(set, R.id.date_endBtn));

		set.findViewById(R.id.huifangBtn).performClick();
		// The reported points are dated today, so a span on 2024-05-06 finds none, a toast is
		// shown and no replay screen starts.
		waitForToast("提示:没有轨迹数据");
		assertTrue(shadowOf(app).peekNextStartedActivity() == null);
	}

	@Test
	public void dayButtonsSetTheBeginOfTheSpan() {
		TrackSetActivity set = trackSettingsAfterFixes(new double[][] { { 23.1000, 113.3000 } });
		set.findViewById(R.id.mode_centerBtn).performClick();
		// The center button gives yesterday, the right button two days ago and the left button
		// today, each from midnight. The end of the span is checked only for today, at 23:59:59.
		assertEquals(day(-1) + " 00:00:00", text(set, R.id.date_beginBtn));
		set.findViewById(R.id.mode_rightBtn).performClick();
		assertEquals(day(-2) + " 00:00:00", text(set, R.id.date_beginBtn));
		set.findViewById(R.id.mode_leftBtn).performClick();
		assertEquals(day(0) + " 00:00:00", text(set, R.id.date_beginBtn));
		assertEquals(day(0) + " 23:59:59", text(set, R.id.date_endBtn));
	}

	@Test
	public void speedBarQuickensTheReplay() {
		TrackSetActivity set = trackSettingsAfterFixes(tenPoints());
		set.findViewById(R.id.huifangBtn).performClick();
		TrackActivity track = next(TrackActivity.class);
		AMap aMap = mapOf(track);
		waitFor("replay started", () -> aMap.getMapScreenMarkers().size() >= 1);
		int shown = aMap.getMapScreenMarkers().size();
		sleep(1200); // the main thread is busy: the replay, which draws on it, waits
		// Nothing is drawn during the sleep, so the marker count stays the same.
		assertEquals(shown, aMap.getMapScreenMarkers().size());
		// the slowest pace (the start) is 500 ms a point, so nine more points take at least 4.5 s
		// unless the bar quickened it (the fastest is 50 ms)
		((SeekBar) track.findViewById(R.id.verticalSeekBar)).setProgress(0);
		// Timing starts only after the bar is set, so the points drawn before the change do not
		// count.
		long start = System.currentTimeMillis();
		waitFor("replay", () -> aMap.getMapScreenMarkers().size() == 10);
		assertTrue("took " + (System.currentTimeMillis() - start), System.currentTimeMillis() - start < 4500);
	}

	@Test
	public void replayingAgainFromTheSettingsShowsEveryPoint() {
		TrackSetActivity set = trackSettingsAfterFixes(new double[][] { { 23.1000, 113.3000 }, { 23.1100, 113.3100 } });
		set.findViewById(R.id.huifangBtn).performClick();
		TrackActivity first = next(TrackActivity.class);
		// One segment means both points have been drawn.
		waitFor("replay", () -> mapOf(first).getPolylines().size() == 1);
		// the replay ends two ticks after its last point; nothing on screen shows that moment
		sleep(1500);
		// Back from the finished replay returns to the settings, and a second replay from there
		// must start again at the first point.
		first.findViewById(R.id.msg_back_btn).performClick();

		set.findViewById(R.id.huifangBtn).performClick();
		AMap aMap = mapOf(next(TrackActivity.class));
		waitFor("second replay", () -> aMap.getPolylines().size() == 1);
		// Exactly two markers, so nothing from the first replay is left on the new map.
		assertEquals(2, aMap.getMapScreenMarkers().size());
		assertAt(23.1000, 113.3000, aMap.getMapScreenMarkers().get(0));
	}

	@Test
	public void replayButtonRestartsAFinishedReplayAndBackFinishes() {
		TrackSetActivity set = trackSettingsAfterFixes(new double[][] { { 23.1000, 113.3000 }, { 23.1100, 113.3100 } });
		set.findViewById(R.id.huifangBtn).performClick();
		TrackActivity track = next(TrackActivity.class);
		AMap aMap = mapOf(track);
		waitFor("replay", () -> aMap.getMapScreenMarkers().size() == 2 && aMap.getPolylines().size() == 1);
		// Kept to detect the restart: a new replay removes this marker before drawing again.
		Marker first = aMap.getMapScreenMarkers().get(0);
		// the button does nothing while the replay runs; once it has finished it starts anew
		waitFor("restart", () -> {
			// Clicked on every poll: the click is ignored while the replay runs, so polling
			// continues until a click lands after the end.
			track.findViewById(R.id.track).performClick();
			return !aMap.getMapScreenMarkers().contains(first);
		});
		waitFor("second replay", () -> aMap.getMapScreenMarkers().size() == 2 && aMap.getPolylines().size() == 1);

		track.findViewById(R.id.msg_back_btn).performClick();
		assertTrue(track.isFinishing());
		// Back finishes the screen and removes every marker from its map.
		assertTrue(aMap.getMapScreenMarkers().isEmpty());
	}

	@Test
	public void backDuringAReplayStopsItAndTheNextReplayStartsAtTheFirstPoint() {
		TrackSetActivity set = trackSettingsAfterFixes(tenPoints());
		set.findViewById(R.id.huifangBtn).performClick();
		TrackActivity first = next(TrackActivity.class);
		AMap firstMap = mapOf(first);
		waitFor("replay started", () -> firstMap.getMapScreenMarkers().size() >= 1);
		// Back is pressed while points are still being drawn.
		first.findViewById(R.id.msg_back_btn).performClick();
		// Sleeping past the 500 ms pace and then pumping gives any leftover replay tick a chance
		// to draw; none may.
		sleep(1200);
		pump();
		assertTrue(firstMap.getMapScreenMarkers().isEmpty());

		set.findViewById(R.id.huifangBtn).performClick();
		AMap aMap = mapOf(next(TrackActivity.class));
		waitFor("second replay", () -> aMap.getMapScreenMarkers().size() >= 1);
		// The new replay starts at the first of the ten points, not where the old one stopped.
		assertAt(23.1000, 113.3000, aMap.getMapScreenMarkers().get(0));
	}

	@Test
	public void destroyingTheTrackScreenStopsTheReplay() {
		TrackSetActivity set = trackSettingsAfterFixes(tenPoints());
		set.findViewById(R.id.huifangBtn).performClick();
		// The screen is built from the started intent so that the test holds its controller and
		// can destroy it.
		waitFor("track screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
		ActivityController<TrackActivity> track = Robolectric.buildActivity(TrackActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		AMap aMap = mapOf(track.get());
		waitFor("replay started", () -> aMap.getMapScreenMarkers().size() >= 1);
		int shown = aMap.getMapScreenMarkers().size();
		track.pause().stop().destroy(); // as the system back key or a rotation does
		sleep(1200);
		pump();
		// No marker may be added after the screen is destroyed.
		assertEquals(shown, aMap.getMapScreenMarkers().size());
	}

	// ------------------------------------------------------------- helpers

	private static double[][] tenPoints() {
		// Ten points 0.001 degrees of latitude apart on one longitude; the last is at 23.1090.
		double[][] points = new double[10][];
		for (int i = 0; i < points.length; i++) {
			points[i] = new double[] { 23.1000 + i * 0.001, 113.3000 };
		}
		return points;
	}

	/** The map's minute timers still running in this process. */
	private static long minuteTimers() {
		// Counts live threads whose stack is running the map's ThreadMobileEmpLatLng class. A
		// thread leaves the count once it stops running that code, so the count falls when a timer
		// stops.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().endsWith("GridMapActivity$ThreadMobileEmpLatLng"))).count();
	}

	/** Logs in, reports the fixes and opens the track settings from the own marker's info window. */
	private TrackSetActivity trackSettingsAfterFixes(double[][] fixes) {
		GridMapActivity map = login(M1, P1);
		for (int i = 0; i < fixes.length; i++) {
			// Before each point after the first, the main looper's clock is moved ahead 31 s, just
			// past the 30 s interval, so the service takes the next position.
			if (i > 0) {
				// the location service takes a fix once a reporting interval (30 s for this staff)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
			}
			fix(fixes[i][0], fixes[i][1]);
			// A final copy for the lambda: after point i+1 the server holds i+1 tracks.
			final int n = i + 1;
			// stored, and its receipt has emptied the app's queue of unsent reports
			waitFor("stored point " + n, () -> server.tracks.size() == n && unsentReports() == 0);
		}
		// The info window appears asynchronously after the own marker; its track button opens the
		// track settings.
		waitFor("info window", () -> map.findViewById(R.id.poptrackbtn) != null);
		map.findViewById(R.id.poptrackbtn).performClick();
		return next(TrackSetActivity.class);
	}

	private int unsentReports() {
		// Reads M1's queued reports from loc.db and closes the helper each time.
		LocOpenHelper queue = new LocOpenHelper(app, "loc.db", 1);
		int n = queue.query(M1).size();
		queue.close();
		return n;
	}

	private void setDialogDateTime(int year, int month, int day, int hour, int minute) {
		DatePicker date = latestAlert().findViewById(R.id.date_picker);
		TimePicker time = latestAlert().findViewById(R.id.time_picker);
		// DatePicker months are 0-based, so month 5 is passed as 4.
		date.updateDate(year, month - 1, day);
		time.setHour(hour);
		time.setMinute(minute);
		// Confirming the dialog writes the chosen date and time onto the button that opened it.
		clickPositive();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private static String day(int offset) {
		// Uses the default time zone and today's date; an offset of -1 gives yesterday in
		// yyyy-MM-dd form.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	private PopupWindow openContacts(GridMapActivity map) {
		// the map loads the tree at start and shows no sign of it; a click while it loads starts a
		// second load that races the first over the tree's root
		waitFor("contacts loaded", () -> ReflectionHelpers.getField(map, "ta") != null);
		// The contacts button shows the tree in a popup window.
		map.findViewById(R.id.lxrId).performClick();
		pump();
		// The most recently shown popup is taken to be the contacts tree.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	/** Expands the departments and ticks the staff member's check box. */
	private void checkStaff(PopupWindow tree, String name) {
		ListView list = tree.getContentView().findViewById(R.id.code_list);
		// The first pass expands each collapsed department. The loop reads getCount on every pass,
		// so rows revealed by an expansion are visited as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			cn.lantaria.pgps.tree.Node node = (cn.lantaria.pgps.tree.Node) list.getAdapter().getItem(i);
			if (!node.isLeaf() && !node.isExpanded()) {
				clickRow(list, i);
			}
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The second pass builds each row afresh and ticks the box on the first row whose text
			// matches exactly.
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((android.widget.TextView) row.findViewById(R.id.tvText)).getText().toString())) {
				row.findViewById(R.id.chbSelect).performClick();
				return;
			}
		}
		// Fails if no row, even after every department is expanded, shows the name.
		throw new AssertionError(name + " not in the contacts");
	}

	private void clickTool(PopupWindow tree, int position) {
		ViewGroup bar = tree.getContentView().findViewById(R.id.toolBar);
		GridView grid = (GridView) bar.getChildAt(0);
		// performItemClick needs a view, so one is built from the adapter for the position, with
		// the position also used as the id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		pump();
	}

	private static Map<String, String> lastTrack(String mobile) {
		// Returns the last matching track in server order, or null if the mobile has none.
		Map<String, String> last = null;
		for (Map<String, String> t : server.tracks) {
			if (mobile.equals(t.get("mobile"))) {
				last = t;
			}
		}
		return last;
	}

	/** Sends the MOVE line the app sends for a fix, from the colleague's "device". */
	private void move(DatagramSocket socket, String mobile, double lat, double lng) throws Exception {
		int before = server.tracks.size();
		Date now = new Date();
		// The HHmmss time and the ddMMyy date come from the same instant; both coordinates are
		// written through degMin.
		String line = "*EX," + mobile + ",MOVE," + new SimpleDateFormat("HHmmss").format(now) + ",A," + degMin(lat)
				+ ",N," + degMin(lng) + ",E,0.00,000," + new SimpleDateFormat("ddMMyy").format(now) + ",FBFFFFFF#";
		byte[] b = line.getBytes(StandardCharsets.UTF_8);
		// Sent to the app's UDP port on the loopback address.
		socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), UDP_PORT));
		waitFor("colleague's point", () -> server.tracks.size() > before);
		// The third comma-separated field of the app's reply must be RECVED.
		assertEquals("RECVED", receive(socket).split(",")[2]);
	}

	private static String receive(DatagramSocket socket) throws Exception {
		// A 10 s timeout makes a missing reply fail with SocketTimeoutException instead of
		// blocking the test.
		socket.setSoTimeout(10000);
		DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
		socket.receive(p);
		// Only the received length is decoded, not the whole 8192-byte buffer.
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}

	private static String degMin(double v) {
		// Writes whole degrees, then minutes to four decimals, zero-padded to width 7: 23.15 gives
		// 23 and 09.0000, which is 2309.0000.
		int d = (int) v;
		return String.format(Locale.US, "%d%07.4f", d, (v - d) * 60);
	}

	private static AMap mapOf(FragmentActivity activity) {
		// The map fragment with id map on either screen supplies the AMap.
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static Marker marker(AMap aMap, String titleStart) {
		for (Marker m : aMap.getMapScreenMarkers()) {
			// Returns the first marker whose title starts with the prefix, or null; markers
			// without a title are skipped.
			if (m.getTitle() != null && m.getTitle().startsWith(titleStart)) {
				return m;
			}
		}
		return null;
	}

	private static void assertAt(double lat, double lng, Marker m) {
		assertNotNull(m);
		assertEquals(lat, m.getPosition().latitude, 1e-5); // minutes travel with four decimals
		assertEquals(lng, m.getPosition().longitude, 1e-5);
	}

	private static void assertIcon(GridMapActivity map, int drawable, String label, Marker m) {
		// Renders the expected icon with HelpUtil for the same drawable and label, then compares
		// the bitmaps with sameAs.
		assertTrue("icon " + map.getResources().getResourceEntryName(drawable),
				HelpUtil.updateMarkerIcon(map, drawable, label).getBitmap().sameAs(m.getIcon().getBitmap()));
	}
}
