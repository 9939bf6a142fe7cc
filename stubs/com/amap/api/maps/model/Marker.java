// Stand-in for the AMap 3D map SDK's Marker (the real renderer is Android-native only and needs the
// vendor's key and servers): plain data; its info window is a view put over the map by AMap.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap map;
	private volatile LatLng position;
	private volatile String title;
	private volatile BitmapDescriptor icon;
	private volatile Object object;
	private volatile boolean infoWindowShown;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public void setObject(Object object) { this.object = object; }
	public Object getObject() { return object; }
	public void setTitle(String title) { this.title = title; }
	public String getTitle() { return title; }
	public void setPosition(LatLng position) { this.position = position; }
	public LatLng getPosition() { return position; }
	public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
	public BitmapDescriptor getIcon() { return icon; }

	public boolean isInfoWindowShown() { return infoWindowShown; }

	public void showInfoWindow() {
		infoWindowShown = true;
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		map.hideInfoWindow(this);
	}

	public void remove() {
		infoWindowShown = false;
		map.removeMarker(this);
	}

	/** Called by the map when another marker's info window replaces this one's. */
	public void markHidden() { infoWindowShown = false; }
}
