/*
 * Runs the app's UDP link to its server: a background loop receives text lines while the service
 * runs, and each line becomes database writes, notifications or app broadcasts. Outgoing commands
 * reach it by broadcast and go out through SendAsyncTask. Server ip, port and mobile come from
 * PgpsUserData, then from the start intent, then from the first row of pgps_user.db. onStart
 * creates the shared UdpClientSocket and sets flag before starting RecvAsyncTask and registering
 * the two receivers; onDestroy clears flag, closes the client and unregisters both.
 */
package cn.lantaria.pgps.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import cn.lantaria.pgps.main.MSGBoxActivity;
import cn.lantaria.pgps.main.VisitCustBoxActivity;
import cn.lantaria.pgps.sql.LocOpenHelper;
import cn.lantaria.pgps.sql.MsgOpenHelper;
import cn.lantaria.pgps.sql.SysLogOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.sql.VisitCustDBHelp;
import cn.lantaria.pgps.staticdata.PgpsUserData;
import cn.lantaria.pgps.util.Base64;
import cn.lantaria.pgps.util.HelpUtil;
import cn.lantaria.pgps.util.UdpClientSocket;
import cn.selvanor.lantaria.pgps.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecvService extends Service {
	/**
	 * Shared by the receive loop and every SendAsyncTask; both read the field on each call, so a
	 * replacement made after a failed send is picked up by the loop too.
	 */
	private UdpClientSocket client;
	/**
	 * Loop condition for RecvAsyncTask, read on its worker thread; set true in onStart and false
	 * in onDestroy.
	 */
	private Boolean flag = false;
	private String ip;
	private String port;
	private String mobile;
	private NotificationManager mNotificationManager;
	private PendingIntent mPendingIntent;
	private Notification notification;
	private SendCmdBroadcastReceiver sendCmdBroadcastReceiver;
	private TotalLoginBroadcast totalLoginBroadcast;

	/**
	 * Binding is not supported; the service is driven only through start intents and broadcasts.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		ip = PgpsUserData.getInstance().userIP;
		port = PgpsUserData.getInstance().userPort;
		mobile = PgpsUserData.getInstance().userMobile;
		// Falls back to the stored user row when the shared profile lacks any of the three values.
		if (ip == null || ip.equals("") || port == null || port.equals("") || mobile == null || mobile.equals("")) {
			getUserIpPort();
		}
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	public void onDestroy() {
		System.out.println("onDestroy");
		// Cleared before the client is closed so the receive loop leaves at its next check of the
		// condition.
		flag = false;
		if (client != null)
			client.close();
		if (sendCmdBroadcastReceiver != null)
			unregisterReceiver(sendCmdBroadcastReceiver);
		if (totalLoginBroadcast != null)
			unregisterReceiver(totalLoginBroadcast);
		cancelNotification();
		super.onDestroy();
	}

	/**
	 * Each start builds a new client and starts another receive task; receivers from an earlier
	 * start are unregistered first, so only one of each stays registered.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// Intent extras are used only while the current values are incomplete, so a later
			// start intent cannot replace values already held.
			if (intent != null && (ip == null || ip.equals("") || port == null || port.equals("") || mobile == null || mobile.equals(""))) {
				ip = intent.getStringExtra("ip");
				port = intent.getStringExtra("port");
				mobile = intent.getStringExtra("mobile");
			}
			if (ip == null || ip.equals("") || port == null || port.equals("") || mobile == null || mobile.equals("")){
				getUserIpPort();
			}
			flag = true;
			client = new UdpClientSocket();
			// With a 5000 ms timeout an idle link makes receive throw about every five seconds;
			// RecvAsyncTask counts these failures.
			client.setSoTimeout(5000);
			String[] params = { ip, port, mobile };
			RecvAsyncTask recvAsyncTask = new RecvAsyncTask();
			// The loop does not return while flag is true, so it runs on the thread-pool executor;
			// on the default serial executor it would block every later SendAsyncTask.execute.
			recvAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.pgps.broadcast.SendCmdReceiver");
			if (sendCmdBroadcastReceiver != null)
				unregisterReceiver(sendCmdBroadcastReceiver);
			sendCmdBroadcastReceiver = new SendCmdBroadcastReceiver();
			HelpUtil.registerAppReceiver(this, sendCmdBroadcastReceiver, intentFilter);

			IntentFilter loginDataFilter = new IntentFilter();
			loginDataFilter.addAction("cn.pgps.broadcast.sendLogindata");
			if (totalLoginBroadcast != null)
				unregisterReceiver(totalLoginBroadcast);
			totalLoginBroadcast = new TotalLoginBroadcast();
			HelpUtil.registerAppReceiver(this, totalLoginBroadcast, loginDataFilter);

			// A "cmd" extra is sent at once, with params in the cmd, ip, port order SendAsyncTask
			// reads.
			if (intent != null && intent.getStringExtra("cmd") != null) {
				params = new String[3];
				params[0] = intent.getStringExtra("cmd");
				params[1] = ip;
				params[2] = port;
				SendAsyncTask sendAsyncTask = new SendAsyncTask();
				sendAsyncTask.execute(params);
			}
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		} catch (Exception e) {
		}
	}

	/**
	 * Receives lines on a worker thread and passes each non-null one to onProgressUpdate, which
	 * runs on the main thread and does all parsing, database work and broadcasting.
	 */
	class RecvAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String info = null;
			String ip = params[0];
			String port = params[1];
			String mobile = params[2];
			int count = 0;
			while (flag) {
				info = null;
				try {
					info = client.receive(ip, Integer.parseInt(port));
					System.out.println(info);
					count = 0;
				} catch (Exception e) {
					count++;
					// Example: ten failed receives in a row reset count to 0 and send
					// "*EX,<mobile>,LINK#" to the same ip and port; any successful receive also
					// resets the count.
					if (count >= 10) {
						count = 0;
						String[] lparams = new String[3];
						lparams[0] = "*EX," + mobile + ",LINK#";
						lparams[1] = ip;
						lparams[2] = port;
						SendAsyncTask sendAsyncTask = new SendAsyncTask();
						sendAsyncTask.execute(lparams);
					}
				}
				if (info != null) {
					publishProgress(info);
				}
			}
			return "";
		}

		/**
		 * Every line is logged to syslog.db first, then the first matching keyword picks one
		 * branch; the MSG and VISIT checks require the user's own mobile number, the others match
		 * anywhere in the line.
		 */
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			writeSysLog(values[0]);
			if (values[0].indexOf("*EX," + PgpsUserData.getInstance().userMobile + ",MSG") > -1) {
				String cmdno = "";
				String content = "";
				try {
					// Example: for "...,MSG,abc#7#" the tail after the last comma is "abc#7#",
					// which splits on # into ["abc","7"], giving cmdno "7" and content "abc".
					cmdno = values[0].substring(values[0].lastIndexOf(",") + 1);
					if (cmdno != "") {
						String[] no = cmdno.split("#");
						if (no != null && no.length > 1) {
							cmdno = no[no.length - 1];
							content = no[no.length - 2];
						} else {
							cmdno = cmdno.substring(cmdno.indexOf("#"));
							cmdno = cmdno.replaceAll("#", "");
							content = values[0].substring(values[0].lastIndexOf(",") + 1, values[0].indexOf("#"));
						}
					} else {
						cmdno = values[0].substring(values[0].indexOf(","));
						cmdno = cmdno.replaceAll("#", "");
						content = values[0].substring(values[0].lastIndexOf(",") + 1, values[0].indexOf("#"));

					}
					// The acknowledgement goes out through this service's own
					// SendCmdBroadcastReceiver before the content is processed.
					String cmd = "*EX," + PgpsUserData.getInstance().userMobile + ",RESPONSE,MSG," + cmdno + ",#";
					Intent cintent = new Intent();
					cintent.putExtra("cmd", cmd);
					cintent.putExtra("ip", PgpsUserData.getInstance().userIP);
					cintent.putExtra("port", PgpsUserData.getInstance().userPort);
					cintent.setAction("cn.pgps.broadcast.SendCmdReceiver");
					sendBroadcast(cintent);
					if (content == "") {
						return;
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					return;
				}
				try {
					// The decoded text splits on commas: cts[0] is the message with inner commas
					// escaped as %&&, cts[1] is the key for an existing row and cts[2] is passed
					// first to update or insert.
					String ct = new String(Base64.decode(content), "UTF-8");
					String[] cts = ct.split(",");
					MsgOpenHelper msgOpenHelper = new MsgOpenHelper(RecvService.this, "msg.db", 1);
					String cnt = cts[0].replaceAll("%&&", ",");
					List<Map<String, Object>> msglist = msgOpenHelper.queryByContent(PgpsUserData.getInstance().userMobile, cts[1]);
					// Blank text is not stored, but the notification and MSGReceiver broadcast
					// below still fire.
					if (cnt != "" && cnt.replace(" ", "").length() > 0) {
						// A row already found by cts[1] for this mobile is updated in place, so a
						// resent message does not add a second row.
						if (msglist != null && msglist.size() > 0) {
							msgOpenHelper.update(cts[2], "0", cts[1], cnt, 1, PgpsUserData.getInstance().userMobile);
						} else {
							msgOpenHelper.insert(cts[2], "0", cts[1], cnt, 1, PgpsUserData.getInstance().userMobile);
						}
					}
					if (msgOpenHelper != null) {
						msgOpenHelper.close();
					}
					Intent intent = new Intent();
					intent.setAction("cn.pgps.broadcast.MSGReceiver");
					showNotification(cnt, MSGBoxActivity.class);
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (values[0].indexOf("LOGIN,TRUE#") > -1 || values[0].indexOf("LOGIN,FALSE#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.pgps.broadcast.LoginReceiver");
				intent.putExtra("content", values[0]);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,MSG#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.pgps.broadcast.SendMSGReceiver");
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,BIGMSG#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.pgps.broadcast.LogBoxReceiver");
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,SIGNIN#") > -1 || values[0].indexOf("RECVED,SIGNOUT#") > -1) {
				Intent intent = new Intent();
				intent.setAction("cn.pgps.broadcast.SignReceiver");
				intent.putExtra("content", values[0]);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,MOVE") > -1) {
				// On a RECVED,MOVE reply all stored rows for this mobile are read and deleted, and
				// those from index 1 onward are each resent through SendCmdReceiver; the row at
				// index 0 is deleted without being resent.
				LocOpenHelper locOpenHelper = new LocOpenHelper(RecvService.this, "loc.db", 1);
				List<Map<String, Object>> list = locOpenHelper.query(PgpsUserData.getInstance().userMobile);
				locOpenHelper.delete(PgpsUserData.getInstance().userMobile);
				locOpenHelper.close();
				if (list.size() > 0) {
					for (int i = 1; i < list.size(); i++) {
						Intent intent = new Intent();
						intent.putExtra("cmd", list.get(i).get("locContent").toString());
						intent.putExtra("ip", PgpsUserData.getInstance().userIP);
						intent.putExtra("port", PgpsUserData.getInstance().userPort);
						intent.setAction("cn.pgps.broadcast.SendCmdReceiver");
						sendBroadcast(intent);
					}
				}
			} else if (values[0].indexOf("CMD,UPLOC#") > -1) {
				// Forwards the current ip, port and mobile under the android.alarm.pgps.action
				// action to whatever receiver handles it.
				Intent intent = new Intent("android.alarm.pgps.action");
				intent.putExtra("ip", PgpsUserData.getInstance().userIP);
				intent.putExtra("port", PgpsUserData.getInstance().userPort);
				intent.putExtra("mobile", PgpsUserData.getInstance().userMobile);
				sendBroadcast(intent);
			} else if (values[0].indexOf("RECVED,LINK#") > -1) {
				// link acknowledgement needs no handling
			} else if (values[0].indexOf("*EX," + PgpsUserData.getInstance().userMobile + ",VISIT") > -1) {
				// Example: "...VISIT,12|3|45|T|C|R" yields ["12","3","45","T","C","R"]: strs[0] is
				// the visit key, strs[1] is passed fourth to insert or update, strs[2] is matched
				// against custIds, and T, C and R are Base64 title, content and remark.
				String[] strs = values[0].toString().substring(values[0].toString().lastIndexOf(",") + 1).replace("|", ",").split(",");
				if (strs != null && strs.length > 0) {
					try {
						VisitCustDBHelp visitOpenHelper = new VisitCustDBHelp(RecvService.this, "visit_cust.db", 1);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// The first three fields are required; with fewer than three elements the
						// index throws and the outer catch drops the message without notice.
						if (visitOpenHelper != null && strs[0] != null && strs[0] != "" && strs[1] != null && strs[1] != "" && strs[2] != null
								&& strs[2] != "") {
							String title = "";
							String content = "";
							String remark = "";
							String cPhone = "";
							String cName = "";
							// Each optional field decodes on its own; a missing or undecodable one
							// becomes empty instead of rejecting the visit.
							if (strs.length >= 4) {
								try {
									title = new String(Base64.decode(strs[3]), "UTF-8");
									System.out.println(title);
								} catch (Exception e) {
									title = "";
								}
							}
							if (strs.length >= 5) {
								try {
									content = new String(Base64.decode(strs[4]), "UTF-8");
									System.out.println(content);
								} catch (Exception e) {
									content = "";
								}
							}
							if (strs.length >= 6) {
								try {
									remark = new String(Base64.decode(strs[5]), "UTF-8");
									System.out.println(remark);
								} catch (Exception e) {
									remark = "";
								}
							}
							List<String> cNames = PgpsUserData.getInstance().custNames;
							List<Integer> cIds = PgpsUserData.getInstance().custIds;
							List<String> cphones = PgpsUserData.getInstance().Phones;
							// The visit is stored only when all three customer lists are
							// non-empty; they are read at the same index, so they must stay
							// parallel. With no id matching strs[2] the name and phone stay empty,
							// and with duplicate ids the last match wins.
							if (cIds != null && cIds.size() > 0 && cNames != null && cNames.size() > 0 && cphones != null && cphones.size() > 0) {
								for (int i = 0; i < cIds.size(); i++) {
									if (cIds.get(i).toString().equals(strs[2].toString())) {
										cName = cNames.get(i);
										cPhone = cphones.get(i);
									}
								}
								List<Map<String, Object>> list = null;
								try {
									if (visitOpenHelper != null) {
										// The helper is closed after the lookup and a new one
										// opened for the write, on both the update and the insert
										// path.
										list = visitOpenHelper.query(strs[0].toString());
										visitOpenHelper.close();
									}
									if (list != null && list.size() > 0) {
										visitOpenHelper = new VisitCustDBHelp(RecvService.this, "visit_cust.db", 1);
										if (visitOpenHelper != null) {
											// Update and insert get the same values: the current
											// time, the parsed fields, the matched customer name
											// and phone, and a fixed status string.
											visitOpenHelper.update(sdf.format(new Date()), strs[0].toString(), strs[2].toString(), strs[1]
													.toString(), "0", "0", title, content, "", cPhone, "", remark, "未完成", cName,
													PgpsUserData.getInstance().userMobile);
											visitOpenHelper.close();
										}
									} else {
										visitOpenHelper = new VisitCustDBHelp(RecvService.this, "visit_cust.db", 1);
										visitOpenHelper.insert(sdf.format(new Date()), strs[0].toString(), strs[2].toString(), strs[1]
												.toString(), "0", "0", title, content, "", cPhone, "", remark, "未完成", cName,
												PgpsUserData.getInstance().userMobile);
										if (visitOpenHelper != null) {
											visitOpenHelper.close();
										}
									}
									// Reached on either path; the notification opens
									// VisitCustBoxActivity and ReceiveVisitReceiver tells
									// listeners to reload.
									showNotification(title, VisitCustBoxActivity.class);
									Intent intent = new Intent();
									intent.setAction("cn.pgps.broadcast.ReceiveVisitReceiver");
									sendBroadcast(intent);
								} catch (Exception e) {
									e.printStackTrace();
									if (visitOpenHelper != null) {
										visitOpenHelper.close();
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends params[0] as bytes in the platform default charset to host params[1] and port
	 * params[2]; any failure, including a non-numeric port, returns false.
	 */
	class SendAsyncTask extends AsyncTask<String, Boolean, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				client.send(params[1], Integer.parseInt(params[2]), params[0].getBytes());
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * After a failed send it shows a toast and replaces the shared client with a new one using
		 * the same 5000 ms timeout.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showMsg("网络断开");
				try {
					client.close();
					client = new UdpClientSocket();
					client.setSoTimeout(5000);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens and closes syslog.db per call, on the main thread when called from onProgressUpdate.
	 */
	private void writeSysLog(String logContent) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String logTime = sdf.format(new Date());
		SysLogOpenHelper sysLogOpenHelper = new SysLogOpenHelper(this, "syslog.db", 1);
		sysLogOpenHelper.insert(logTime, logContent);
		sysLogOpenHelper.close();
	}

	private void showMsg(String content) {
		Toast t = Toast.makeText(this, content, Toast.LENGTH_LONG);
		t.show();
	}

	/**
	 * Entry point for outgoing commands from other components and from this service itself, such
	 * as MSG acknowledgements and queued location resends; cmd, ip and port extras are passed on
	 * unchanged.
	 */
	public class SendCmdBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.pgps.broadcast.SendCmdReceiver")) {
				String[] params = new String[3];
				params[0] = intent.getStringExtra("cmd");
				params[1] = intent.getStringExtra("ip");
				params[2]= intent.getStringExtra("port");
				SendAsyncTask sendAsyncTask = new SendAsyncTask();
				sendAsyncTask.execute(params);
			}
		}
	}

	public class TotalLoginBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.pgps.broadcast.sendLogindata")) {
				try {
					String sip = intent.getStringExtra("tip");
					// tport is parsed only so that a non-numeric value throws and skips the send;
					// the value itself is not used.
					Integer.parseInt(intent.getStringExtra("tport"));
					int uid = Integer.parseInt(intent.getStringExtra("tid"));
					String str = "人员定位手机端";
					// Example: tip "A" and tid "5" give
					// {"sid":0,"sip":"A","uid":5,"vid":0,"type":1,"content":...}, sent to the host
					// in R.string.lip on port 16363, not to the user's server.
					String cmd = "{\"sid\":0,\"sip\":\"" + sip + "\",\"uid\":" + uid + ",\"vid\":0,\"type\":1,\"content\":\"" + str + "\"}";
					String[] params = new String[3];
					params[0] = cmd;
					params[1] = getString(R.string.lip);
					params[2]= "16363";
					SendAsyncTask sendAsyncTask = new SendAsyncTask();
					sendAsyncTask.execute(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 显示通知
	 */
	private void showNotification(String content, Class activityClass) {
		// Only one notification is kept: all are cancelled first and the new one reuses id 0 and
		// request code 0, so a newer message or visit replaces the older entry.
		cancelNotification();
		Intent intent = new Intent(this, activityClass);
		intent.addCategory("window");
		mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification = new Notification();
		notification.icon = R.drawable.msg;
		notification.tickerText = content;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(this, getString(R.string.win_title), content, mPendingIntent);
		mNotificationManager.notify(0, notification);
	}

	/**
	 * Copies the first row's userIP, userPort and userMobile into both these fields and
	 * PgpsUserData, so later reads of the shared profile see them; with no row the fields keep
	 * their previous values.
	 */
	public void getUserIpPort() {
		UserOpenHelper userOpenHelper = null;
		List<Map<String, Object>> list = null;
		try {
			userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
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
			Map<String, Object> map = list.get(0);
			if (map != null && map.size() > 0) {
				ip = map.get("userIP").toString();
				port = map.get("userPort").toString();
				mobile = map.get("userMobile").toString();
				PgpsUserData.getInstance().userIP = ip;
				PgpsUserData.getInstance().userPort = port;
				PgpsUserData.getInstance().userMobile = mobile;
			}
		}
	}

	/**
	 * cancelAll clears every notification this app has posted, not only the one set by
	 * showNotification.
	 */
	@SuppressWarnings("deprecation")
	private void cancelNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
	}
}
