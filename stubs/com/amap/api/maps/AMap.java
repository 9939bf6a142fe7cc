// Stand-in for the AMap 3D map SDK (AMap), whose renderer is Android-native only and needs the
// vendor's key and servers. Markers and polylines are kept as plain data; info windows are shown
// as ordinary views over the map's FrameLayout.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
	public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }
	public interface OnMapLoadedListener { void onMapLoaded(); }

	private final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
	private final List<PolylineOptions> polylines = new CopyOnWriteArrayList<PolylineOptions>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile OnMarkerClickListener markerClickListener;
	private volatile OnInfoWindowClickListener infoWindowClickListener;
	private volatile InfoWindowAdapter infoWindowAdapter;
	private OnMapLoadedListener mapLoadedListener;
	private boolean mapLoadedPending;
	private volatile int mapType = MAP_TYPE_NORMAL;
	private FrameLayout container; // the map's view, set by SupportMapFragment
	private Marker infoMarker;     // marker whose info window is shown
	private View infoView;         // main thread only

	AMap() {}

	public void clear() {
		markers.clear();
		polylines.clear();
		Marker old;
		synchronized (this) { old = infoMarker; infoMarker = null; }
		if (old != null) old.markHidden();
		onMain(this::refreshInfoWindow);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
	public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

	public synchronized void setOnMapLoadedListener(OnMapLoadedListener l) {
		mapLoadedListener = l;
		mapLoadedPending = container == null;
		if (l != null && container != null) main.post(l::onMapLoaded);
	}

	/**
	 * moveCamera does nothing in this stub, unlike AMap, which moves the camera to the update's
	 * target and zoom.
	 */
	public void moveCamera(CameraUpdate update) {}
	public void setMapType(int type) { mapType = type; }
	public int getMapType() { return mapType; }
	/**
	 * Ignored in this stub, unlike AMap, which shows or hides its live traffic layer.
	 */
	public void setTrafficEnabled(boolean enabled) {}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(this, options);
		markers.add(m);
		return m;
	}

	public PolylineOptions addPolyline(PolylineOptions options) {
		polylines.add(options);
		return options;
	}

	/**
	 * Gives every added marker, wherever it lies, unlike AMap, which returns only the markers
	 * inside the visible area.
	 */
	public List<Marker> getMapScreenMarkers() { return new ArrayList<Marker>(markers); }
	public List<PolylineOptions> getPolylines() { return new ArrayList<PolylineOptions>(polylines); }

	// ---- used by SupportMapFragment ----

	/** Main thread: the fragment's view now exists. */
	void attach(FrameLayout view) {
		OnMapLoadedListener l;
		synchronized (this) {
			container = view;
			l = mapLoadedPending ? mapLoadedListener : null;
			mapLoadedPending = false;
		}
		refreshInfoWindow();
		if (l != null) main.post(l::onMapLoaded);
	}

	/** Main thread: the fragment's view is gone. */
	void detach() {
		if (infoView != null && container != null) container.removeView(infoView);
		infoView = null;
		synchronized (this) { container = null; }
	}

	// ---- used by Marker (it lives in another package) ----

	public void removeMarker(Marker m) {
		markers.remove(m);
		hideInfoWindow(m);
	}

	public void showInfoWindow(Marker m) {
		Marker old;
		synchronized (this) { old = infoMarker; infoMarker = m; }
		if (old != null && old != m) old.markHidden();
		onMain(this::refreshInfoWindow);
	}

	public void hideInfoWindow(Marker m) {
		synchronized (this) {
			if (infoMarker != m) return;
			infoMarker = null;
		}
		onMain(this::refreshInfoWindow);
	}

	/** Main thread: puts the current marker's info window (if any) over the map. */
	private void refreshInfoWindow() {
		Marker m;
		FrameLayout c;
		synchronized (this) { m = infoMarker; c = container; }
		if (infoView != null && infoView.getParent() instanceof ViewGroup) ((ViewGroup) infoView.getParent()).removeView(infoView);
		infoView = null;
		InfoWindowAdapter a = infoWindowAdapter;
		if (m == null || c == null || a == null) return;
		View v = a.getInfoWindow(m);
		if (v == null) v = a.getInfoContents(m);
		if (v == null) return;
		if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
		final Marker shown = m;
		v.setOnClickListener(view -> {
			OnInfoWindowClickListener l = infoWindowClickListener;
			if (l != null) l.onInfoWindowClick(shown);
		});
		c.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoView = v;
	}

	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else main.post(r);
	}
}
