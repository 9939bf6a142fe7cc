package cn.lantaria.pgps.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvanor.lantaria.pgps.main.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the expanded part of a tree, root first. Checking a node checks its children.
 */
public class TreeAdapter extends BaseAdapter {
	private Context context;
	private Node root;
	private List<Node> shown = new ArrayList<Node>();
	private boolean hasCheckBox = false;
	private int expandedIcon = -1;
	private int collapsedIcon = -1;

	public TreeAdapter(Context context, Node root) {
		this.context = context;
		this.root = root;
		refresh();
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
		this.expandedIcon = expandedIcon;
		this.collapsedIcon = collapsedIcon;
	}

	/** Expands the nodes above that level and collapses the rest. */
	public void setExpandLevel(int level) {
		setExpand(root, level);
		refresh();
	}

	private void setExpand(Node node, int level) {
		node.setExpanded(node.getLevel() < level);
		for (Node child : node.getChildren()) {
			setExpand(child, level);
		}
	}

	public void ExpandOrCollapse(int position) {
		Node node = shown.get(position);
		if (!node.isLeaf()) {
			node.setExpanded(!node.isExpanded());
			refresh();
		}
	}

	/** Every checked node of the whole tree, shown or not. */
	public List<Node> getSeletedNodes() {
		List<Node> selected = new ArrayList<Node>();
		collect(root, selected);
		return selected;
	}

	private void collect(Node node, List<Node> selected) {
		if (node.isChecked()) {
			selected.add(node);
		}
		for (Node child : node.getChildren()) {
			collect(child, selected);
		}
	}

	private void check(Node node, boolean checked) {
		node.setChecked(checked);
		for (Node child : node.getChildren()) {
			check(child, checked);
		}
	}

	private void refresh() {
		shown.clear();
		if (root != null) {
			addShown(root);
		}
		notifyDataSetChanged();
	}

	private void addShown(Node node) {
		shown.add(node);
		if (node.isExpanded()) {
			for (Node child : node.getChildren()) {
				addShown(child);
			}
		}
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public Object getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.listview_item_tree, null);
		final Node node = shown.get(position);
		ImageView ivExEc = (ImageView) view.findViewById(R.id.ivExEc);
		CheckBox chbSelect = (CheckBox) view.findViewById(R.id.chbSelect);
		ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
		TextView tvText = (TextView) view.findViewById(R.id.tvText);
		view.setPadding(30 * node.getLevel(), 3, 3, 3);
		if (node.isLeaf() || expandedIcon == -1) {
			ivExEc.setVisibility(View.INVISIBLE);
		} else {
			ivExEc.setImageResource(node.isExpanded() ? expandedIcon : collapsedIcon);
		}
		chbSelect.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);
		chbSelect.setChecked(node.isChecked());
		chbSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				check(node, ((CheckBox) v).isChecked());
				notifyDataSetChanged();
			}
		});
		if (node.getIcon() != -1) {
			ivIcon.setImageResource(node.getIcon());
		} else {
			ivIcon.setVisibility(View.GONE);
		}
		tvText.setText(node.getText());
		return view;
	}
}
