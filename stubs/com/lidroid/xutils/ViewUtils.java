// Stand-in for xUtils 2's ViewUtils (xUtils 2 is not served by any registry): binds @ViewInject
// fields and @OnClick methods of an Activity by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
	private ViewUtils() {}

	public static void inject(final Activity activity) {
		try {
			for (Field f : activity.getClass().getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) continue;
				f.setAccessible(true);
				f.set(activity, activity.findViewById(vi.value()));
			}
			for (final Method m : activity.getClass().getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				if (oc == null) continue;
				m.setAccessible(true);
				for (int id : oc.value()) {
					View v = activity.findViewById(id);
					if (v == null) continue;
					v.setOnClickListener(view -> {
						try {
							m.invoke(activity, view);
						} catch (ReflectiveOperationException e) {
							throw new RuntimeException(e);
						}
					});
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
