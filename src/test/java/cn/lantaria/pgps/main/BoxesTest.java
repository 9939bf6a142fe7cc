/*
 * Drives the message, daily-report and visit screens under Robolectric, checking both what the
 * test server records and what each list shows afterwards. Each test logs in and sets a position
 * through inherited helpers, then builds a screen. It clicks through the screen's dialogs with
 * clickRow, chooseItem and clickPositive, and waits on the server's recorded messages, reports or
 * visits before asserting. Lists are read back by asking each adapter for every row's view, so
 * assertions see the texts a user would. The visit tests first wait until the shared PgpsUserData
 * singleton holds two customer ids, which keeps spinner positions 0 and 1 valid.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.lantaria.pgps.AppTestBase;
import cn.lantaria.pgps.sql.MsgOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.selvanor.lantaria.pgps.main.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class BoxesTest extends AppTestBase {

	// ------------------------------------------------------------- messages

	@Test
	public void newMessageGoesOverUdpAndIsListedAfterTheReceipt() {
		MSGBoxActivity box = messageBox();
		box.findViewById(R.id.msg_new_btn).performClick();
		send(R.id.msgEditText, "明天九点,天河见");
		// The send runs asynchronously, so the toast is awaited before the server list or the rows
		// are read.
		waitForToast("消息已发送.");
		assertEquals(1, server.messages.size());
		assertEquals("明天九点,天河见", server.messages.get(0).get("content"));
		// Only the "1_" prefix of the id is pinned; the rest of it is left free.
		assertTrue(server.messages.get(0).get("msgId").startsWith("1_"));
		assertEquals(List.of("明天九点,天河见"), rows(box.msgsListView, R.id.msg_title));
	}

	@Test
	public void replyKeepsTheMessageIdAndViewShowsTheConversation() {
		MSGBoxActivity box = messageBox();
		box.findViewById(R.id.msg_new_btn).performClick();
		send(R.id.msgEditText, "今天拜访几家?");
		waitForToast("消息已发送.");
		String msgId = server.messages.get(0).get("msgId");

		// Row 0 is the message just sent; clicking it opens a choice dialog in which item 1 is
		// reply.
		clickRow(box.msgsListView, 0);
		chooseItem(1); // 回复
		send(R.id.msgEditText, "三家");
		// Both counts must reach two: the reply becomes a second row of its own and a second
		// server record, and is not merged into the first.
		waitFor("reply stored", () -> server.messages.size() == 2 && box.msgsListView.getAdapter().getCount() == 2);
		assertEquals("三家", server.messages.get(1).get("content"));
		// The reply carries the original msgId, and the thread screen opened below is checked to
		// receive that same id.
		assertEquals(msgId, server.messages.get(1).get("msgId"));

		clickRow(box.msgsListView, 0);
		chooseItem(0); // 查看
		// next builds the activity that the last click started, so its intent holds the extras the
		// box put there.
		MSGBoxRelActivity thread = next(MSGBoxRelActivity.class);
		assertEquals(msgId, thread.getIntent().getStringExtra("msgId"));
		List<String> shown = rows(thread.msgsListView, R.id.msg_title);
		assertEquals(2, shown.size());
		// containsAll is used because the order of the two entries in the thread is not fixed by
		// this test.
		assertTrue(shown.containsAll(List.of("今天拜访几家?", "三家")));
	}

	@Test
	public void pushedMessageIsListedAndCanBeDeleted() {
		MSGBoxActivity box = messageBox();
		assertTrue(server.pushMessage(M1, "请回公司,客户已到"));
		waitFor("pushed message listed", () -> box.msgsListView.getAdapter().getCount() == 1);
		assertEquals(List.of("请回公司,客户已到"), rows(box.msgsListView, R.id.msg_title));
		// The newest pushed record must get delivered set to "true"; reading the last entry
		// assumes this push is the newest one.
		waitFor("receipt", () -> "true".equals(server.pushed.get(server.pushed.size() - 1).get("delivered")));

		clickRow(box.msgsListView, 0);
		chooseItem(2); // 删除
		assertEquals(0, box.msgsListView.getAdapter().getCount());
		// Deletion must reach the database as well, so a new helper on msg.db is queried for the
		// user's rows and then closed.
		MsgOpenHelper helper = new MsgOpenHelper(app, "msg.db", 1);
		assertTrue(helper.query(M1).isEmpty());
		helper.close();
	}

	@Test
	public void emptyMessageIsRefused() {
		MSGBoxActivity box = messageBox();
		box.findViewById(R.id.msg_new_btn).performClick();
		send(R.id.msgEditText, "   ");
		assertEquals("消息内容不能为空.", latestToast());
		// A ProgressDialog as the latest alert would mean sending had begun; whitespace-only text
		// must stop before that point.
		assertFalse(latestAlert() instanceof android.app.ProgressDialog);
		assertEquals(0, box.msgsListView.getAdapter().getCount());
	}

	// ------------------------------------------------------------- daily reports

	@Test
	public void reportGoesOverUdpIsListedAfterTheReceiptAndCanBeDeleted() {
		login(M1, P1);
		fix(23.1000, 113.3000);
		// a reports screen opened before, whose form was never shown, gets the receipt too
		Robolectric.buildActivity(LogBoxActivity.class).setup();
		// Only this second instance is clicked and asserted on.
		LogBoxActivity box = Robolectric.buildActivity(LogBoxActivity.class).setup().get();
		box.findViewById(R.id.log_new_btn).performClick();
		((EditText) latestAlert().findViewById(R.id.logTitleEditText)).setText("周一日报");
		((EditText) latestAlert().findViewById(R.id.logContentEditText)).setText("拜访天河贸易,签约一单");
		clickPositive();
		waitForToast("日报已发送.");
		assertEquals(1, server.reports.size());
		assertEquals("周一日报", server.reports.get(0).get("title"));
		assertEquals("拜访天河贸易,签约一单", server.reports.get(0).get("content"));
		// Title and content appear in separate views of the same row, and both are checked.
		assertEquals(List.of("周一日报"), rows(box.listView, R.id.logBoxTitle));
		assertEquals(List.of("拜访天河贸易,签约一单"), rows(box.listView, R.id.logBoxContent));

		clickRow(box.listView, 0);
		// In this menu item 0 is delete, unlike the message menu, where delete is item 2.
		chooseItem(0); // 删除
		assertEquals(0, box.listView.getAdapter().getCount());
	}

	@Test
	public void reportWithoutTitleIsRefused() {
		login(M1, P1);
		fix(23.1000, 113.3000);
		LogBoxActivity box = Robolectric.buildActivity(LogBoxActivity.class).setup().get();
		box.findViewById(R.id.log_new_btn).performClick();
		((EditText) latestAlert().findViewById(R.id.logContentEditText)).setText("内容");
		clickPositive();
		assertEquals("日报标题不能为空.", latestToast());
		// The refusal happens before any progress dialog opens.
		assertFalse(latestAlert() instanceof android.app.ProgressDialog);
	}

	// ------------------------------------------------------------- visits

	@Test
	public void pushedVisitIsListedShownAndItsCustomerCalled() {
		VisitCustBoxActivity box = visitBoxWithPushedVisit("1");
		assertEquals(List.of("回访天河贸易"), rows(box.visitsListView, R.id.visit_title));
		// A pushed visit is listed as not yet done (未完成).
		assertEquals(List.of("未完成"), rows(box.visitsListView, R.id.visit_complate));

		clickRow(box.visitsListView, 0);
		chooseItem(0); // 查看
		VisitCustInfoActivity info = next(VisitCustInfoActivity.class);
		assertEquals("回访天河贸易", text(info, R.id.bfzt_text));
		assertEquals("了解新需求", text(info, R.id.bfnr_text));
		assertEquals("天河贸易", text(info, R.id.khmc_text));
		assertEquals("13900001111", text(info, R.id.khdh_text));

		info.findViewById(R.id.bddh).performClick();
		// The call intent is taken from the application's queue of started activities.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:13900001111"), call.getData());
	}

	@Test
	public void deletedVisitLeavesTheList() {
		VisitCustBoxActivity box = visitBoxWithPushedVisit("1");
		clickRow(box.visitsListView, 0);
		chooseItem(1); // 删除
		assertEquals(0, box.visitsListView.getAdapter().getCount());
	}

	@Test
	public void completedVisitIsUploadedAndMarkedDone() {
		VisitCustBoxActivity box = visitBoxWithPushedVisit("2"); // 珠江电子, not the first customer
		// The vId the push created is read from the server's first record, so the later update can
		// be matched against it.
		String vId = server.visits.get(0).get("vId");
		clickRow(box.visitsListView, 0);
		chooseItem(2); // 完成
		VisitCustActivity visit = next(VisitCustActivity.class);
		assertEquals("完成拜访", text(visit, R.id.add_vcust_title));
		assertEquals("回访天河贸易", text(visit, R.id.edbfzt));
		((EditText) visit.findViewById(R.id.edbfzj)).setText("客户要报价");
		visit.findViewById(R.id.bfjlbt).performClick();
		waitForToast("拜访数据修改成功");
		// After a successful save the visit screen finishes itself.
		assertTrue(visit.isFinishing());

		// Index 0 holds the pushed visit, so the update is the second record.
		Map<String, String> update = server.visits.get(1);
		assertEquals("update", update.get("kind"));
		assertEquals(vId, update.get("vId"));
		// The update keeps the customer of the pushed visit, "2", and does not fall back to the
		// first customer in the list.
		assertEquals("2", update.get("custId"));
		assertEquals("回访天河贸易", update.get("title"));
		assertEquals("了解新需求", update.get("content"));
		assertEquals("客户要报价", update.get("remark"));
		assertEquals(List.of("已完成"), rows(box.visitsListView, R.id.visit_complate));

		clickRow(box.visitsListView, 0);
		chooseItem(0); // 查看
		VisitCustInfoActivity info = next(VisitCustInfoActivity.class);
		// The info screen now shows the second customer's name and phone, which proves the lookup
		// goes by custId.
		assertEquals("珠江电子", text(info, R.id.khmc_text));
		assertEquals("13900002222", text(info, R.id.khdh_text));
	}

	@Test
	public void newVisitWithAPhotoIsUploadedAndListed() throws Exception {
		VisitCustBoxActivity box = visitBox();
		// The visit box's new-visit button uses the msg_new_btn id.
		box.findViewById(R.id.msg_new_btn).performClick();
		VisitCustActivity visit = next(VisitCustActivity.class);
		// Spinner position 1 is the second customer, whose id is "2", as asserted below.
		chooseCustomer(visit, 1); // 珠江电子
		visit.findViewById(R.id.pzbt).performClick();
		chooseItem(0); // 拍照
		takePhoto(visit);
		// Once the camera result is handled, the photo path field is filled and ends in ".png".
		assertTrue(text(visit, R.id.edzpdz).endsWith(".png"));
		fill(visit, "新品介绍", "演示了新款设备");
		visit.findViewById(R.id.bfjlbt).performClick();
		waitForToast("拜访数据添加成功");

		Map<String, String> added = server.visits.get(0);
		assertEquals("add", added.get("kind"));
		assertEquals("2", added.get("custId"));
		assertEquals("新品介绍", added.get("title"));
		assertEquals("演示了新款设备", added.get("content"));
		// The path the server received must point to a non-empty file.
		assertTrue(new File(added.get("photo")).length() > 0);
		assertEquals(List.of("新品介绍"), rows(box.visitsListView, R.id.visit_title));
	}

	@Test
	public void newVisitWithoutAPhotoIsUploaded() {
		VisitCustBoxActivity box = visitBox();
		box.findViewById(R.id.msg_new_btn).performClick();
		VisitCustActivity visit = next(VisitCustActivity.class);
		fill(visit, "电话回访", "确认到货");
		visit.findViewById(R.id.bfjlbt).performClick();
		waitForToast("拜访数据添加成功");
		Map<String, String> added = server.visits.get(0);
		assertEquals("add", added.get("kind"));
		// Without a spinner change, position 0 is used, which is customer "1".
		assertEquals("1", added.get("custId"));
		assertEquals("电话回访", added.get("title"));
		// With no photo, the photo field is sent as an empty string.
		assertEquals("", added.get("photo"));
	}

	@Test
	public void visitWithoutTitleOrContentIsRefused() {
		VisitCustBoxActivity box = visitBox();
		box.findViewById(R.id.msg_new_btn).performClick();
		VisitCustActivity visit = next(VisitCustActivity.class);
		// A title of one space counts as empty.
		fill(visit, " ", "确认到货");
		visit.findViewById(R.id.bfjlbt).performClick();
		assertEquals("提示:拜访标题不能为空", latestToast());
		fill(visit, "电话回访", "");
		visit.findViewById(R.id.bfjlbt).performClick();
		assertEquals("提示:拜访内容不能为空", latestToast());
		// Neither refused attempt reached the server.
		assertTrue(server.visits.isEmpty());

		// mended input goes through, and only its own outcome is told
		ShadowToast.reset();
		fill(visit, "电话回访", "确认到货");
		visit.findViewById(R.id.bfjlbt).performClick();
		waitForToast("拜访数据添加成功");
		assertEquals(1, server.visits.size());
		// The toasts were reset, so this error appearing again would mean the successful save also
		// reported it.
		assertFalse(ShadowToast.showedToast("提示:拜访内容不能为空"));
	}

	@Test
	public void visitWithoutAStoredPositionIsRefused() {
		VisitCustBoxActivity box = visitBox();
		// The user database is opened directly so that the stored position can be blanked before
		// the form is used.
		UserOpenHelper users = new UserOpenHelper(app, "pgps_user.db", 1);
		users.update(M1, "", "", "", "", "0"); // a position row with empty coordinates
		users.close();
		box.findViewById(R.id.msg_new_btn).performClick();
		VisitCustActivity visit = next(VisitCustActivity.class);
		fill(visit, "电话回访", "确认到货");
		visit.findViewById(R.id.bfjlbt).performClick();
		assertEquals("添加失败,原因:可能未获取到当前位置", latestToast());
		assertTrue(server.visits.isEmpty());
	}

	// ------------------------------------------------------------- helpers

	private MSGBoxActivity messageBox() {
		// A position is set before the screen is built so that sends have coordinates to use.
		login(M1, P1);
		fix(23.1000, 113.3000);
		return Robolectric.buildActivity(MSGBoxActivity.class).setup().get();
	}

	/** Logs in and lets the map load the customers. */
	private void loginWithCustomers() {
		login(M1, P1);
		fix(23.1000, 113.3000);
		// The customers load asynchronously; exactly two ids must be present before any visit
		// screen is built.
		waitFor("customers", () -> PgpsUserData.getInstance().custIds.size() == 2);
	}

	private VisitCustBoxActivity visitBox() {
		loginWithCustomers();
		return Robolectric.buildActivity(VisitCustBoxActivity.class).setup().get();
	}

	/** The server pushes a visit task for the customer; then the user opens the visit box. */
	private VisitCustBoxActivity visitBoxWithPushedVisit(String custId) {
		loginWithCustomers();
		// The title and content pushed here are the values the visit tests later assert on screen
		// and on the server.
		assertTrue(server.pushVisit(M1, custId, "回访天河贸易", "了解新需求", "带样品"));
		// Each poll opens visit_cust.db, counts the user's rows and closes the helper again; the
		// wait ends once one visit is stored.
		waitFor("visit received", () -> {
			VisitCustDBHelp visits = new VisitCustDBHelp(app, "visit_cust.db", 1);
			int n = visits.queryByuserMobile(M1).size();
			visits.close();
			return n == 1;
		});
		return Robolectric.buildActivity(VisitCustBoxActivity.class).setup().get();
	}

	/** Types the text into the latest dialog's field and presses 发送. */
	private void send(int field, String text) {
		((EditText) latestAlert().findViewById(field)).setText(text);
		// clickPositive presses the latest dialog's positive button, which sends the typed text.
		clickPositive();
	}

	private void fill(VisitCustActivity visit, String title, String content) {
		((EditText) visit.findViewById(R.id.edbfzt)).setText(title);
		((EditText) visit.findViewById(R.id.edbfnr)).setText(content);
	}

	private void chooseCustomer(VisitCustActivity visit, int position) {
		Spinner spinner = visit.findViewById(R.id.custspinner);
		spinner.setSelection(position);
		// pump runs pending main-looper work so the selection listener sees the new position.
		pump();
	}

	/** Answers the camera request as the camera does: writes the picture where asked, RESULT_OK. */
	private void takePhoto(Activity activity) throws Exception {
		// The camera request is taken from the activity's own queue of activities started for a
		// result.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		shadowOf(app).getNextStartedActivity(); // the same request, as the application saw it
		// The app chooses where the picture goes; writing to that path is what a real camera does.
		Uri out = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 640×480 picture filled with one colour and saved as JPEG at quality 90 gives a
		// non-empty file.
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// The result carries no data intent, because the picture is already at the requested
		// output path.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		// The pump lets the activity handle the result before the test reads the path field.
		pump();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts a list shows in that view of each row. */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// getView(i, null, list) builds a new view for each row, so the texts come from the
		// adapter and not from what is on screen; an empty adapter yields an empty list.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}
}
