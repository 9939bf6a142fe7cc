// Stand-in for the AMap 3D map SDK's PolylineOptions (the real SDK is Android-native only and needs
// the vendor's key and servers).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private boolean geodesic;
	private int color = 0xFF000000;
	private float width = 10;

	public PolylineOptions add(LatLng... pts) { points.addAll(Arrays.asList(pts)); return this; }
	public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
	public PolylineOptions color(int color) { this.color = color; return this; }
	public PolylineOptions width(float width) { this.width = width; return this; }

	public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
	public int getColor() { return color; }
	public float getWidth() { return width; }
}
