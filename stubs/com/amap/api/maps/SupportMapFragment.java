// Stand-in for the AMap 3D map SDK's SupportMapFragment, whose renderer is Android-native only and
// needs the vendor's key and servers. Its view is a plain FrameLayout the AMap draws info windows on.
package com.amap.api.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private AMap map;

	public SupportMapFragment() {}

	public synchronized AMap getMap() {
		if (map == null) map = new AMap();
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFF2EFE9);
		getMap().attach(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		getMap().detach();
		super.onDestroyView();
	}
}
