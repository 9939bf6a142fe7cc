package cn.lantaria.pgps.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.selvanor.lantaria.pgps.main.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the stored system log rows, showing "logContent" and "logTime" of each map.
 */
public class DebugActivity extends Activity {

	ListView listView;
	ArrayList<Map<String, Object>> debuglist;
	SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.debuglist);

		listView = (ListView) findViewById(R.id.debugViewList);

		debuglist = new ArrayList<Map<String, Object>>();

		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this,
				"syslog.db", 1);
		// Rows are copied once at creation, so the list does not refresh while the screen is open.
		debuglist.addAll(sysLogOpenHelper.query());
		sysLogOpenHelper.close();

		adapter = new SimpleAdapter(this, debuglist,
				R.layout.debug_list_item, new String[] { "logContent",
						"logTime" }, new int[] { R.id.logContent,
						R.id.logTime });
		listView.setAdapter(adapter);

		MyApplication.getInstance(this);
		MyApplication.activitylist.add(this);
	}

	@Override
	protected void onDestroy() {
		MyApplication.removeActivity(this);
		super.onDestroy();
	}
}
