// Stand-in for the AMap 3D map SDK's BitmapDescriptor (the real SDK is Android-native only and
// needs the vendor's key and servers): holds a Bitmap or a drawable resource id.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) { this.bitmap = bitmap; this.resourceId = resourceId; }

	/** The bitmap, or null when made from a resource id (not decoded here). */
	public Bitmap getBitmap() { return bitmap; }
	/** The resource id, or 0 when made from a bitmap. */
	public int getResourceId() { return resourceId; }
}
