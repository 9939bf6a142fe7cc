// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory (the real SDK is Android-native only
// and needs the vendor's key and servers).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {}

	public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(null, resourceId); }
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(bitmap, 0); }
}
