package cn.lantaria.pgps.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;

import java.util.List;
import java.util.Map;

/**
 * On any received broadcast, loads the first stored user row into PgpsUserData and, if boot upload
 * is enabled, starts LocationService with those values.
 */
public class BootReceiver extends BroadcastReceiver {

	UserOpenHelper userOpenHelper;
	private Context context;

	String USER_DATA = "user_data";
	private String mobile;
	private String ip;
	private String port;
	private String reIntval;
	public String PositInTime;
	public String PositOutTime;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
		getUserIpPort();

	}

	public void getUserIpPort() {

		List<Map<String, Object>> list = null;

		UserOpenHelper userOpenHelper = null;

		// The helper is closed on both the success and the exception path. On failure list stays
		// null and nothing below runs.
		try { // 加载用户信息
			userOpenHelper = new UserOpenHelper(context, "pgps_user.db", 1);
			if (userOpenHelper != null) {
				list = userOpenHelper.query();
				userOpenHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (userOpenHelper != null) {
				userOpenHelper.close();
			}
		}

		if (list != null && list.size() > 0) {
			// Only the first stored user is used. Every key read below must be present, since each
			// value is converted with toString().
			Map<String, Object> map = list.get(0);
			if (map != null && map.size() > 0) {

				ip = map.get("userIP").toString();
				port = map.get("userPort").toString();
				mobile = map.get("userMobile").toString();
				reIntval = map.get("reIntval").toString();

				PositInTime = map.get("PositInTime").toString();
				PositOutTime = map.get("PositOutTime").toString();

				PgpsUserData.getInstance().userIP = ip;
				PgpsUserData.getInstance().userPort = port;
				PgpsUserData.getInstance().userMobile = mobile;
				PgpsUserData.getInstance().reIntval = reIntval;
				
				PgpsUserData.getInstance().PositInTime = PositInTime;
				PgpsUserData.getInstance().PositOutTime = PositOutTime;

				// Only the stored value 1 turns boot upload on. Any other integer leaves the
				// service unstarted, and a non-numeric value throws NumberFormatException.
				Boolean isBootUpLoadData = Integer.parseInt(map.get(
						"isBootUpLoadData").toString()) == 1 ? true : false;

				// is boot up load data
				if (isBootUpLoadData) {
					Intent intent = new Intent(context, LocationService.class);

					// Extras are read back from PgpsUserData, which was just filled from the same
					// row.
					intent.putExtra("uip", PgpsUserData.getInstance().userIP);
					intent.putExtra("uport",
							PgpsUserData.getInstance().userPort);
					intent.putExtra("umobile",
							PgpsUserData.getInstance().userMobile);
					intent.putExtra("ureIntval",
							PgpsUserData.getInstance().reIntval);
					intent.putExtra("uPositInTime",
							PgpsUserData.getInstance().PositInTime);
					intent.putExtra("uPositOutTime",
							PgpsUserData.getInstance().PositOutTime);

					context.startService(intent);
				}
			}
		}
	}
}
