/*
 * Tests that an empty IP field on the login form brings up its dialog, and that each of sixteen
 * activities, built directly after a login and a reported position, shows a layout containing a
 * known view.
 */
package cn.lantaria.pgps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import cn.lantaria.pgps.AppTestBase;
import cn.selvanor.lantaria.pgps.main.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTestBase {

	@Test
	public void loginWithEmptyIpAsksForTheIp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The IP field is empty, while the port, mobile and password are all valid.
		typeLogin(main, "", String.valueOf(UDP_PORT), M1, P1);
		waitFor("dialog", () -> "IP不能为空.".equals(alertMessage()));
	}

	@Test
	public void everyActivityOpensWithItsLayout() {
		login(M1, P1);
		// A position is reported first so that screens reading the stored position have one.
		fix(23.1291, 113.2644);
		// Pairs each activity with a view id that its layout must contain.
		Object[][] screens = {
				{ MainActivity.class, R.id.LoginBtn }, { GridMapActivity.class, R.id.lxrId },
				{ FuncActivity.class, R.id.funcGrid }, { TrackSetActivity.class, R.id.huifangBtn },
				{ TrackActivity.class, R.id.verticalSeekBar }, { MSGBoxActivity.class, R.id.msgsListView },
				{ MSGBoxRelActivity.class, R.id.msgsListView }, { LogBoxActivity.class, R.id.logsListView },
				{ SettingActivity.class, R.id.setListView }, { VisitCustBoxActivity.class, R.id.visitListView },
				{ VisitCustActivity.class, R.id.custspinner }, { VisitCustInfoActivity.class, R.id.bddh },
				{ SignActivity.class, R.id.signinbtn }, { SignDetailActivity.class, R.id.backbth },
				{ StateActivity.class, R.id.stateListView }, { DebugActivity.class, R.id.debugViewList } };
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) screen[0];
			// the extras the screens are opened with
			Intent intent = new Intent(app, cls).putExtra("msgId", "1_20261216").putExtra("vId", "1")
					.putExtra("empId", 1).putExtra("array", "[]");
			// setup runs create, start and resume, so the layout is in place before the view is
			// looked up.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			assertNotNull(screen[0] + " shows its layout", activity.findViewById((Integer) screen[1]));
		}
		// Checks the table's length so that rows dropped from it are noticed.
		assertEquals(16, screens.length);
	}
}
