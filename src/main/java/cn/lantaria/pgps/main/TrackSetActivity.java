/*
 * Lets the user pick a time window, requests an employee's track for it, and hands the result to
 * TrackActivity. onCreate fills the begin and end buttons with the current day's midnight and
 * 23:59:59; the three mode buttons reset only the begin time. Each date button opens a date and
 * time dialog that rewrites its own text, so the button labels are the only store of the chosen
 * window. The replay button passes both labels to getTrack. getTrack posts them with empId and, on
 * a non-empty JSON array reply, starts TrackActivity with the array as a string extra.
 */
package cn.lantaria.pgps.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.HelpUtil;
import cn.selvanor.lantaria.pgps.main.R;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

@SuppressLint("SimpleDateFormat")
public class TrackSetActivity extends Activity {

	private Context context;
	private Button backBtn;

	private Button mode_leftBtn;
	private Button mode_centerBtn;
	private Button mode_rightBtn;

	private Button date_beginBtn;
	private Button date_endBtn;

	private Button huifangBtn;
	private Button date_leftBtn;
	private Button date_rightBtn;
	
	/**
	 * Holds the array parsed from the latest successful reply; it is overwritten on every response
	 * and read only inside that callback.
	 */
	private JSONArray array = null;

	/**
	 * -1 marks that the launching intent carried no "empId" extra; getTrack then skips the
	 * request.
	 */
	private int empId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funclist_track);
		context = TrackSetActivity.this;

		empId = getIntent().getIntExtra("empId", -1);

		backBtn = (Button) findViewById(R.id.msg_back_btn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		huifangBtn = (Button) findViewById(R.id.huifangBtn);
		huifangBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The labels are sent as they stand, in the "yyyy-MM-dd HH:mm:ss" form that the
				// pickers and defaults produce, with no check that begin precedes end.
				getTrack(date_beginBtn.getText().toString(), date_endBtn
						.getText().toString());
			}
		});

		mode_leftBtn = (Button) findViewById(R.id.mode_leftBtn);
		mode_leftBtn.setSelected(true);
		mode_leftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each mode button highlights itself and rewrites only the begin label, while the
				// end label keeps what it held. These listeners read date_beginBtn, which is
				// assigned further down, but clicks can only arrive after onCreate has returned.
				switchBtnBackground(1);
				date_beginBtn.setText(HelpUtil.addCurrdateFormat(
						new Date(), 0, "yyyy-MM-dd") + " 00:00:00");
			}
		});
		mode_centerBtn = (Button) findViewById(R.id.mode_centerBtn);
		mode_centerBtn.setSelected(false);
		mode_centerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchBtnBackground(2);
				// Passes -1 to HelpUtil.addCurrdateFormat (the left button passes 0, the right -2)
				// and appends midnight.
				date_beginBtn.setText(HelpUtil.addCurrdateFormat(
						new Date(), -1, "yyyy-MM-dd") + " 00:00:00");
			}
		});
		mode_rightBtn = (Button) findViewById(R.id.mode_rightBtn);
		mode_rightBtn.setSelected(false);
		mode_rightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchBtnBackground(3);
				date_beginBtn.setText(HelpUtil.addCurrdateFormat(
						new Date(), -2, "yyyy-MM-dd") + " 00:00:00");
			}
		});

		// Both defaults come from one Date, so begin and end fall on the same day even if onCreate
		// runs across midnight.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date();
		date_beginBtn = (Button) findViewById(R.id.date_beginBtn);
		date_beginBtn.setText(format.format(curDate) + " 00:00:00");
		date_beginBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new Builder(TrackSetActivity.this);
				View view = View.inflate(TrackSetActivity.this, R.layout.date_time_dialog, null);

				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
				final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

				builder.setView(view);

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// Seeds the pickers from the current label; if it fails to parse, the stack
					// trace is printed and the calendar keeps the present time.
					cal.setTime(sformat.parse(date_beginBtn.getText().toString()));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Calendar.MONTH is zero-based, as DatePicker.init expects, so it is passed
				// unchanged; the +1 only happens when formatting the result.
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);

				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));


				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						StringBuffer sb = new StringBuffer();
						// Builds the label in the same pattern that is parsed above, so reopening
						// the dialog restores it. For year Y, month index 2, day 7, hour 9 and
						// minute 5 this gives "Y-03-07 09:05:00"; the pickers have no seconds, so
						// begin always ends in ":00".
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						sb.append(" ");
						// Hours and minutes below 10 get a leading "0" by string concatenation;
						// values of 10 or more are appended as numbers.
						sb.append((timePicker.getCurrentHour() >= 10 ? timePicker.getCurrentHour() : "0"+ timePicker.getCurrentHour())).append(":")
						.append(timePicker.getCurrentMinute() >= 10 ? timePicker.getCurrentMinute() : "0" + timePicker.getCurrentMinute())
						.append(":").append("00");
						date_beginBtn.setText(sb);
					}});
				Dialog dialog = builder.create();
				dialog.show();
			}
		});

		date_endBtn = (Button) findViewById(R.id.date_endBtn);
		date_endBtn.setText(format.format(curDate) + " 23:59:59");
		date_endBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new Builder(TrackSetActivity.this);
				View view = View.inflate(TrackSetActivity.this, R.layout.date_time_dialog, null);

				final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
				final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

				builder.setView(view);

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// Unlike the begin dialog, a parse failure here is ignored without output, and
					// the pickers show the current time.
					cal.setTime(sformat.parse(date_endBtn.getText().toString()));
				} catch (ParseException e) {
				}

				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
						cal.get(Calendar.DAY_OF_MONTH), null);

				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));


				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StringBuffer sb = new StringBuffer();
						sb.append(String.format("%d-%02d-%02d",
								datePicker.getYear(),
								datePicker.getMonth() + 1,
								datePicker.getDayOfMonth()));
						sb.append(" ");
						sb.append((timePicker.getCurrentHour() >= 10 ? timePicker.getCurrentHour() : "0"+ timePicker.getCurrentHour())).append(":")
						.append(timePicker.getCurrentMinute() >= 10 ? timePicker.getCurrentMinute() : "0" + timePicker.getCurrentMinute())
						.append(":").append( "59");

						date_endBtn.setText(sb);
					}});
				Dialog dialog = builder.create();
				dialog.show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	/**
	 * Indices 1 to 3 select one of the three mode buttons and unselect the other two, and 4 and 5
	 * do the same for the date pair; any other index changes nothing. Selected buttons take the
	 * white color, the rest the ex_login_ziti color.
	 */
	public void switchBtnBackground(int index) {
		Resources resources = getResources();
		int ex_selected = resources.getColor(R.color.white);
		int ex_unselect = resources.getColor(R.color.ex_login_ziti);

		if (index == 1) {
			mode_leftBtn.setSelected(true);
			mode_centerBtn.setSelected(false);
			mode_rightBtn.setSelected(false);

			mode_leftBtn.setTextColor(ex_selected);
			mode_centerBtn.setTextColor(ex_unselect);
			mode_rightBtn.setTextColor(ex_unselect);
		} else if (index == 2) {
			mode_leftBtn.setSelected(false);
			mode_centerBtn.setSelected(true);
			mode_rightBtn.setSelected(false);

			mode_leftBtn.setTextColor(ex_unselect);
			mode_centerBtn.setTextColor(ex_selected);
			mode_rightBtn.setTextColor(ex_unselect);
		} else if (index == 3) {
			mode_leftBtn.setSelected(false);
			mode_centerBtn.setSelected(false);
			mode_rightBtn.setSelected(true);

			mode_leftBtn.setTextColor(ex_unselect);
			mode_centerBtn.setTextColor(ex_unselect);
			mode_rightBtn.setTextColor(ex_selected);
		} else if (index == 4) {
			date_leftBtn.setSelected(true);
			date_rightBtn.setSelected(false);

			date_leftBtn.setTextColor(ex_selected);
			date_rightBtn.setTextColor(ex_unselect);
		} else if (index == 5) {
			date_leftBtn.setSelected(false);
			date_rightBtn.setSelected(true);

			date_leftBtn.setTextColor(ex_unselect);
			date_rightBtn.setTextColor(ex_selected);
		}
	}

	public void getTrack(String btime, String etime) {
		// Without an employee id no request is made, and the no-track-data notice is shown at
		// once.
		if (empId == -1) {
			HelpUtil.makeText(context, "提示:没有轨迹数据");
		} else {

			HelpUtil.makeText(context, "提示:正在请求数据...");

			HttpUtils http = new HttpUtils();
			// The host comes from PgpsUserData's userIP; port 89 and the action path are fixed.
			String url = "http://" + PgpsUserData.getInstance().userIP
					+ ":89/pgps/ps/psAction_EmpOrbitByDate.action";

			RequestParams params = new RequestParams();
			params.addBodyParameter("empId", empId + "");
			params.addBodyParameter("startdate", btime);
			params.addBodyParameter("enddate", etime);

			// A failed request shows the same no-track-data notice as an empty reply.
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							HelpUtil.makeText(context, "提示:没有轨迹数据");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							try {
								array = HelpUtil.getJSONArray(result);
								// A null result from HelpUtil.getJSONArray and an empty array are
								// both treated as no data.
								if (array == null || (array != null && array.length() == 0)) {
									HelpUtil.makeText(context, "提示:没有轨迹数据");
								} else {
									HelpUtil.makeText(context, "提示:正在解析数据...");
									Intent intent = new Intent(context, TrackActivity.class);
									// The array travels as its JSON text, so TrackActivity has to
									// parse it again; any exception in this block is caught and
									// nothing is shown.
									intent.putExtra("array", array.toString());
									startActivity(intent);
								}
							} catch (Exception e) {
							}
						}

					});
		}
	}

}
