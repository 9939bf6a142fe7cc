/*
 * Exercises the function grid: where each position leads, sign-in and sign-out timing, photos from
 * camera and gallery, the mark and feedback forms, and one-key dialing. Tests set the server's
 * staff record or stored signs before openFunctions, so the screen starts from that state. They
 * then click positions by index and read the outcome from toasts, dialogs, started intents and the
 * server's recorded lists. Positions are fixed: 0 map, 1 messages, 2 reports, 3 photo, 4 sign, 5
 * settings, 6 mark, 7 feedback, 8 exit and 9 dial. The photo checks decode each uploaded file and
 * look for yellow pixels, since the source images are plain black.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;
import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The function grid that the map's back button opens, with its forms, photos and sign-in. */
public class FuncTest extends AppTestBase {

	@Test
	public void everyGridItemOpensItsScreenOrDialog() {
		// External storage is reported as mounted for the whole test, before position 3 is opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FuncActivity func = openFunctions(M1, P1);
		// The number that position 9 dials arrives over HTTP, so the answers are awaited before
		// the grid is clicked.
		waitForHttpAnswers();

		clickGridItem(func, 0);
		assertEquals(GridMapActivity.class.getName(), nextStarted().getComponent().getClassName());
		clickGridItem(func, 1);
		assertEquals(MSGBoxActivity.class.getName(), nextStarted().getComponent().getClassName());
		clickGridItem(func, 2);
		assertEquals(LogBoxActivity.class.getName(), nextStarted().getComponent().getClassName());
		clickGridItem(func, 3);
		assertArrayEquals(new CharSequence[] { "拍照", "本地照片" }, shadowOf(latestAlert()).getItems());
		clickGridItem(func, 4);
		assertEquals("是否签到?", alertMessage());
		clickGridItem(func, 5);
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Settings is started for a result with request code 10000, and it also appears in the
		// application's queue checked just above.
		assertEquals(10000, shadowOf(func).getNextStartedActivityForResult().requestCode);
		clickGridItem(func, 6);
		assertEquals("增加新标注", shadowOf(latestAlert()).getTitle().toString());
		clickGridItem(func, 7);
		assertEquals("增加用户意见", shadowOf(latestAlert()).getTitle().toString());
		clickGridItem(func, 9);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02088886666", call.getDataString());

		// Exit comes last because confirming it ends the app and stops both services.
		clickGridItem(func, 8);
		assertEquals("确定退出程序吗?", alertMessage());
		assertTrue("the app ends itself", exitCalled(this::clickPositive));
		assertFalse(isRunning(LocationService.class));
		assertFalse(isRunning(RecvService.class));
	}

	@Test
	public void signInAndOutOverUdpTellTheMinutesAgainstTheSignTimes() {
		// sign-in and sign-out fall in the minute the sign times are set to
		waitFor("the start of a minute", () -> LocalTime.now().getSecond() < 45);
		// Both sign times are set to the current minute, so each difference is 0 minutes. For
		// example, at 09:30:50 the wait above holds until 09:31:00, which leaves at least 15
		// seconds before the minute can change.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		server.staff(M1).put("SITR", now);
		server.staff(M1).put("SOTR", now);
		FuncActivity func = openFunctions(M1, P1);

		clickGridItem(func, 4);
		assertEquals("是否签到?", alertMessage());
		clickPositive();
		waitForToast("早到0分钟.");
		assertEquals("已签到/未签退", label(func, 4));

		clickGridItem(func, 4);
		assertEquals("是否签退?", alertMessage());
		clickPositive();
		waitForToast("加班0分钟.");
		assertEquals("已签到/已签退", label(func, 4));
		// The server got exactly one sign-in and then one sign-out, in that order.
		assertEquals(Arrays.asList("in", "out"), server.signs.stream().map(s -> s.get("type")).toList());
	}

	@Test
	public void signingIsRefusedOnADayTheWeekLeavesOut() {
		char[] week = "1111111".toCharArray();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives an index from 0 to
		// 6. For example, Wednesday is 4, which gives index 3 and the week "1110111", marking
		// today as a day off.
		week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = '0';
		server.staff(M1).put("week", new String(week));
		FuncActivity func = openFunctions(M1, P1);

		clickGridItem(func, 4);
		assertEquals("非工作日不能考勤!", latestToast());
		// No confirmation dialog opens on a refused day.
		assertNotEquals("是否签到?", alertMessage());
	}

	@Test
	public void theSignLabelComesFromTheServerAtStart() {
		// A sign-in at 08:20 today is already stored on the server, so the screen must start in
		// the signed-in state.
		server.signs.add(serverSign("in", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 08:20:00"));
		FuncActivity func = openFunctions(M1, P1);

		// The label is polled because the sign state arrives only after the screen has opened.
		waitFor("the sign state", () -> "已签到/未签退".equals(label(func, 4)));
		clickGridItem(func, 4);
		assertEquals("是否签退?", alertMessage());
	}

	@Test
	public void photosFromCameraAndGalleryAreWatermarkedAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FuncActivity func = openFunctions(M1, P1);

		clickGridItem(func, 3);
		chooseItem(0);
		IntentForResult capture = shadowOf(func).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The black picture is written to the output path the app asked for, standing in for the
		// camera.
		writeBlackJpeg(new File(output.getPath()));
		shadowOf(func).receiveResult(capture.intent, Activity.RESULT_OK, null);
		upload("门店照片");

		clickGridItem(func, 3);
		chooseItem(1);
		IntentForResult pick = shadowOf(func).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The gallery pick is answered with a file URI in the app's cache directory.
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeBlackJpeg(picked);
		shadowOf(func).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		upload("货架陈列");

		// The remarks arrive in upload order.
		assertEquals(Arrays.asList("门店照片", "货架陈列"), server.photos.stream().map(p -> p.get("remark")).toList());
		for (Map<String, String> photo : server.photos) {
			assertEquals("23.1291", photo.get("lat"));
			// The source pictures are pure black, so any yellow pixel must come from the watermark
			// text.
			assertTrue("the watermark's yellow text is on " + photo.get("file"), hasYellow(photo.get("file")));
		}
	}

	@Test
	public void addedMarkIsStoredAndShownAtTheMapsNextLoad() {
		FuncActivity func = openFunctions(M1, P1);
		// The count is taken first because the server may already hold marks before this test adds
		// one.
		int marks = server.marks.size();

		clickGridItem(func, 6);
		// Confirming with an empty name is refused.
		clickPositive();
		waitForToast("提示:标注名称不能为空!");

		clickGridItem(func, 6);
		type(R.id.funcMarkNameEditText, "城北仓库");
		type(R.id.funcMarkRemarkEditText, "每周三补货");
		clickPositive();
		waitForToast("提示:添加标注成功!");
		assertEquals(marks + 1, server.marks.size());
		// The new mark is at the index equal to the earlier count.
		Map<String, String> mark = server.marks.get(marks);
		assertEquals("城北仓库", mark.get("name"));
		assertEquals("每周三补货", mark.get("remark"));
		assertEquals("23.1291", mark.get("lat"));
		assertEquals("2", mark.get("dept"));

		clickGridItem(func, 0);
		GridMapActivity map = next(GridMapActivity.class);
		// The map object is taken from the map screen's fragment, so the markers it currently
		// shows can be read.
		AMap aMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The marker title starts with the name line followed by a newline; the lines after it are
		// not checked.
		waitFor("the new mark on the map", () -> aMap.getMapScreenMarkers().stream()
				.anyMatch(m -> m.getTitle() != null && m.getTitle().startsWith("名称:城北仓库\n")));
	}

	@Test
	public void feedbackNeedsTitleAndContentAndIsStored() {
		FuncActivity func = openFunctions(M1, P1);

		clickGridItem(func, 7);
		type(R.id.funcyijianEditText, "内容");
		clickPositive();
		// With only content filled in, the title error comes first.
		waitForToast("提示:意见名称不能为空!");
		clickGridItem(func, 7);
		type(R.id.funcyijiantitleEditText, "地图");
		clickPositive();
		waitForToast("提示:意见内容不能为空!");
		assertTrue(server.feedback.isEmpty());

		clickGridItem(func, 7);
		// The ampersand in this title and the equals sign in the content must reach the server
		// unchanged.
		type(R.id.funcyijiantitleEditText, "地图 & 定位慢");
		type(R.id.funcyijianEditText, "早上打开地图要等十秒=太久");
		clickPositive();
		waitForToast("提示:添加意见成功,谢谢您的宝贵意见,我们会尽快处理...");
		assertEquals(1, server.feedback.size());
		Map<String, String> feedback = server.feedback.get(0);
		assertEquals("地图 & 定位慢", feedback.get("title"));
		assertEquals("早上打开地图要等十秒=太久", feedback.get("content"));
		assertEquals(M1, feedback.get("phone"));
		assertEquals("1", feedback.get("userId"));
	}

	@Test
	public void oneKeyDialWithoutADepartmentPhoneOnlyHints() {
		// With these credentials the server gives no department phone, so dialing only shows a
		// hint.
		FuncActivity func = openFunctions(M3, P3);
		waitForHttpAnswers();

		clickGridItem(func, 9);
		assertEquals("提示:没有获取到电话号码,请在后台添加号码", latestToast());
		// A null means no activity was started at all.
		assertNull(nextStarted());
	}

	private String label(FuncActivity func, int position) {
		GridView grid = (GridView) func.findViewById(R.id.funcGrid);
		// Position 4's text is read by asking the adapter for a new view of that grid item.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.funcName)).getText()
				.toString();
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Types into a field of the latest dialog. */
	private void type(int id, String text) {
		((EditText) latestAlert().findViewById(id)).setText(text);
	}

	/** Pumps until the requests the app sent with xUtils (the stand-in's "HttpUtils" threads) are answered. */
	private void waitForHttpAnswers() {
		// The wait ends once no thread named "HttpUtils" is alive, and the pump after it runs the
		// callbacks posted to the main looper.
		waitFor("HTTP answers", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("HttpUtils")));
		pump();
	}

	/** Describes the photo in the dialog the app shows and uploads it. */
	private void upload(String remark) {
		AlertDialog dialog = latestAlert();
		// The photo-description dialog must be the latest alert before anything is typed.
		assertEquals("照片描述", shadowOf(dialog).getTitle().toString());
		type(R.id.remarkEditText, remark);
		// Toasts are reset so that the success toast of an earlier upload cannot satisfy this
		// wait.
		ShadowToast.reset();
		clickPositive();
		waitForToast("上传照片成功.");
	}

	private static void writeBlackJpeg(File file) throws Exception {
		// A 480×640 black JPEG has no pixel near yellow, which keeps the hasYellow check
		// meaningful.
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static boolean hasYellow(String file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				// A pixel counts as yellow when red and green are above 180 and blue is below 100.
				// Pure yellow (255, 255, 0) passes, while black and white both fail.
				if (Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) < 100) {
					return true;
				}
			}
		}
		// The method returns false only after every pixel of the decoded image has been scanned.
		return false;
	}
}
