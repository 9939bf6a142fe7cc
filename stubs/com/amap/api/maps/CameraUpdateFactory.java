// Stand-in for the AMap 3D map SDK's CameraUpdateFactory (the real renderer is Android-native only
// and needs the vendor's key and servers).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(target, zoom); }
}
