package cn.lantaria.pgps.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selvanor.lantaria.pgps.main.R;

/**
 * Grid adapter of a toolbar's names. Only the given positions are active.
 */
public class ToolbarAdapter extends BaseAdapter {
	private Context context;
	private String[] names;
	private int[] icons;
	private int[] positions;

	public ToolbarAdapter(Context context, String[] names, int[] icons, int[] positions) {
		this.context = context;
		this.names = names;
		this.icons = icons;
		this.positions = positions;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (int p : positions) {
			if (p == position) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_toolbar, null);
		TextView text = (TextView) view.findViewById(R.id.item_text);
		text.setText(names[position]);
		if (icons != null && position < icons.length) {
			text.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
		}
		text.setEnabled(isEnabled(position));
		return view;
	}
}
