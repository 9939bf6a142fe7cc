// Stand-in for the AMap 3D map SDK's CameraUpdate (the real renderer is Android-native only and
// needs the vendor's key and servers): just holds the target and zoom.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) { this.target = target; this.zoom = zoom; }

	public LatLng getTarget() { return target; }
	public float getZoom() { return zoom; }
}
