package cn.lantaria.pgps.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import cn.lantaria.pgps.sql.LocOpenHelper;
import cn.lantaria.pgps.sql.UserOpenHelper;
import cn.lantaria.pgps.staticdata.PgpsUserData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Takes positions from the device every reIntval seconds (GPS while PgpsUserData.isgps, else the
 * network provider). Each fix inside the PositInTime-PositOutTime window is stored on the user's
 * row, queued in loc.db and sent to the server as a MOVE command through RecvService; outside the
 * window the screens are told that positioning has stopped.
 */
public class LocationService extends Service {
	private LocationManager locationManager;
	private String ip;
	private String port;
	private String mobile;
	private int reIntval = 30;
	private String positInTime;
	private String positOutTime;
	private Location lastLocation;
	private ServiceReceiver serviceReceiver;
	private Geocoder geocoder;

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			lastLocation = location;
			report(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(this);
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		PgpsUserData data = PgpsUserData.getInstance();
		ip = extra(intent, "uip", data.userIP);
		port = extra(intent, "uport", data.userPort);
		mobile = extra(intent, "umobile", data.userMobile);
		positInTime = extra(intent, "uPositInTime", data.PositInTime);
		positOutTime = extra(intent, "uPositOutTime", data.PositOutTime);
		data.staticdate = extra(intent, "ustaticdate", data.staticdate);
		try {
			reIntval = Integer.parseInt(extra(intent, "ureIntval", data.reIntval));
		} catch (Exception e) {
		}
		// After boot no link is up yet: start one as a login does, so the fixes reach the server.
		if (data.recvIntent == null) {
			data.recvIntent = new Intent(this, RecvService.class).putExtra("ip", ip).putExtra("port", port)
					.putExtra("mobile", mobile);
			startService(data.recvIntent);
		}
		getSharedPreferences("PGPS_MAP_TYPE", MODE_PRIVATE).edit().putString("PositInTime", positInTime)
				.putString("PositOutTime", positOutTime).commit();
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.alarm.pgps.action");
			filter.addAction("cn.pgps.broadcast.SendCmdReceiver");
			serviceReceiver = new ServiceReceiver();
			registerReceiver(serviceReceiver, filter);
		}
		requestUpdates();
	}

	public void onDestroy() {
		locationManager.removeUpdates(locationListener);
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
		}
		super.onDestroy();
	}

	private String extra(Intent intent, String name, String fallback) {
		String value = intent == null ? null : intent.getStringExtra(name);
		return value == null ? fallback : value;
	}

	private void requestUpdates() {
		locationManager.removeUpdates(locationListener);
		String provider = PgpsUserData.getInstance().isgps ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		try {
			locationManager.requestLocationUpdates(provider, reIntval * 1000L, 0, locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True while now (HH:mm) lies in the positioning window; an unreadable window counts as open. */
	private boolean inWindow() {
		try {
			int now = minutes(new SimpleDateFormat("HH:mm").format(new Date()));
			int in = minutes(positInTime);
			int out = minutes(positOutTime);
			return in <= out ? (now >= in && now <= out) : (now >= in || now <= out);
		} catch (Exception e) {
			return true;
		}
	}

	private int minutes(String hhmm) {
		String[] parts = hhmm.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private void report(Location location) {
		if (!inWindow()) {
			sendBroadcast(new Intent("cn.pgps.broadcast.PostionTimeReceiver"));
			return;
		}
		Date fixTime = new Date(location.getTime());
		String lat = String.valueOf(location.getLatitude());
		String lng = String.valueOf(location.getLongitude());
		String gpsTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fixTime);
		String provider = location.getProvider();
		String posinfo = address(location);
		String sateCount = String.valueOf(location.getExtras() == null ? 0
				: location.getExtras().getInt("satellites"));

		UserOpenHelper userOpenHelper = new UserOpenHelper(this, "pgps_user.db", 1);
		userOpenHelper.update(mobile, lat, lng, gpsTime, posinfo, sateCount);
		userOpenHelper.update(mobile, posinfo, provider);
		userOpenHelper.close();
		PgpsUserData.getInstance().provider = provider;
		PgpsUserData.getInstance().address = posinfo;
		PgpsUserData.getInstance().gpstime = gpsTime;

		String cmd = "*EX," + mobile + ",MOVE,"
				+ new SimpleDateFormat("HHmmss").format(fixTime) + ",A,"
				+ degreesMinutes(location.getLatitude()) + ",N,"
				+ degreesMinutes(location.getLongitude()) + ",E,"
				+ String.format(Locale.US, "%.2f", location.getSpeed()) + ","
				+ String.format(Locale.US, "%03d", (int) location.getBearing()) + ","
				+ new SimpleDateFormat("ddMMyy").format(fixTime) + ",FBFFFFFF#";
		LocOpenHelper locOpenHelper = new LocOpenHelper(this, "loc.db", 1);
		locOpenHelper.insert(cmd, mobile);
		locOpenHelper.close();

		Intent cmdIntent = new Intent("cn.pgps.broadcast.SendCmdReceiver");
		cmdIntent.putExtra("cmd", cmd);
		cmdIntent.putExtra("ip", ip);
		cmdIntent.putExtra("port", port);
		cmdIntent.setPackage(getPackageName());
		sendBroadcast(cmdIntent);

		Intent updateIntent = new Intent("cn.pgps.broadcast.UpdateLocReceiver");
		updateIntent.putExtra("provider", provider);
		sendBroadcast(updateIntent);
	}

	/** The device's address for the fix, or "" when it has none. */
	private String address(Location location) {
		try {
			List<Address> list = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
		}
		return "";
	}

	// degrees followed by decimal minutes, written as FuncActivity writes them for SIGNIN
	private String degreesMinutes(double value) {
		int degrees = (int) value;
		return degrees + String.format(Locale.US, "%07.4f", 60 * (value - degrees));
	}

	/**
	 * android.alarm.pgps.action (RecvService on CMD,UPLOC#) reports the latest fix at once; the
	 * settings' GPS row sends the boolean extra boo, the GPS state before its toggle.
	 */
	class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.alarm.pgps.action".equals(intent.getAction())) {
				Location location = lastLocation;
				if (location == null) {
					location = locationManager.getLastKnownLocation(PgpsUserData.getInstance().isgps
							? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
				}
				if (location != null) {
					report(location);
				}
			} else if (intent.hasExtra("boo")) {
				PgpsUserData.getInstance().isgps = !intent.getBooleanExtra("boo", false);
				requestUpdates();
			}
		}
	}
}
