package cn.lantaria.pgps.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.widget.Toast;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens: toasts, receivers for the app's own broadcasts, JSON reading with defaults for missing keys, dates,
 * photo saving and map marker icons.
 */
public class HelpUtil {

	public static void makeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/** Registers a receiver that only broadcasts from this app reach. */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/** The object the text holds, or null when it is not a JSON object. */
	public static JSONObject getJSONObject(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** The array the text holds, or null when it is not a JSON array. */
	public static JSONArray getJSONArray(String text) {
		try {
			return new JSONArray(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** The value as text, "" when the key is missing or null. */
	public static String convertStrKey(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	public static Integer convertIntKey(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key, 0);
	}

	public static Double convertDoubleKey(JSONObject json, String key) {
		return json == null ? 0.0 : json.optDouble(key, 0.0);
	}

	public static boolean convertBooleanKey(JSONObject json, String key) {
		return json != null && json.optBoolean(key, false);
	}

	/** The array under the key, or null when there is none. */
	public static JSONArray convertJSONArrayKey(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static Double convertDoubleKey(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0.0;
		}
	}

	/** The value as text, "" when the key is missing or null. */
	public static String convertMapStrKey(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value == null ? "" : value.toString();
	}

	public static Integer convertMapIntKey(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The date moved by that many days, as "yyyy-MM-dd HH:mm:ss". */
	public static String addCurrdateDay(Date date, int days) {
		return addCurrdateFormat(date, days, "yyyy-MM-dd HH:mm:ss");
	}

	public static String addCurrdateFormat(Date date, int days, String pattern) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	/**
	 * Minutes passed since the time ("yyyy-MM-dd HH:mm:ss") less the given minutes: not above 0
	 * while the time lies within those minutes of now. A time that cannot be read counts as old.
	 */
	public static int compareToMinute(String time, int minutes) {
		try {
			Date then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			long passed = (System.currentTimeMillis() - then.getTime()) / 60000;
			return (int) (passed - minutes);
		} catch (Exception e) {
			return 1;
		}
	}

	/** Breaks a long text into lines of at most 16 characters. */
	public static String formatStrAutoLine(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i += 16) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(text.substring(i, Math.min(text.length(), i + 16)));
		}
		return sb.toString();
	}

	/** Writes the bitmap as a JPEG file at the path and returns the path. */
	public static String savephoto(Context context, Bitmap bitmap, String path) {
		try {
			File file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
		}
		return path;
	}

	public static void switchActivity(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	/** The marker icon from the drawable, with the label drawn under the shape. */
	public static BitmapDescriptor updateMarkerIcon(Context context, int resId, String label) {
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), resId);
		if (label == null || label.length() == 0) {
			return BitmapDescriptorFactory.fromBitmap(icon);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		int width = Math.max(icon.getWidth(), (int) paint.measureText(label) + 4);
		Bitmap bitmap = Bitmap.createBitmap(width, icon.getHeight() + 20, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(icon, (width - icon.getWidth()) / 2, 0, null);
		canvas.drawText(label, 2, icon.getHeight() + 16, paint);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	public static MarkerOptions updateMarkerOptions(Context context, MarkerOptions options, int resId, String label) {
		return options.icon(updateMarkerIcon(context, resId, label));
	}

	public static MarkerOptions updateMarkerOptions2(Context context, MarkerOptions options, int resId) {
		return options.icon(updateMarkerIcon(context, resId, null));
	}
}
