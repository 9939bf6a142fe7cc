package cn.lantaria.pgps.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the contacts tree: a department or a staff member (a leaf, whose value is the
 * empId).
 */
public class Node {
	private String text;
	private String value;
	private int icon = -1;
	private boolean leaf;
	private boolean checked;
	private boolean expanded;
	private Node parent;
	/** Cursor that GridMapActivity.getTree keeps on the root: the department last added. */
	private Node parentnode;
	private List<Node> children = new ArrayList<Node>();

	public Node(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public void add(Node node) {
		if (!children.contains(node)) {
			children.add(node);
			node.parent = this;
		}
	}

	/** Depth below the root: 0 for the root. */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public String getText() { return text; }
	public String getValue() { return value; }
	public int getIcon() { return icon; }
	public void setIcon(int icon) { this.icon = icon; }
	public boolean isLeaf() { return leaf; }
	public void setLeaf(boolean leaf) { this.leaf = leaf; }
	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }
	public boolean isExpanded() { return expanded; }
	public void setExpanded(boolean expanded) { this.expanded = expanded; }
	public Node getParent() { return parent; }
	public void setParent(Node parent) { this.parent = parent; }
	public Node getParentnode() { return parentnode; }
	public void setParentnode(Node parentnode) { this.parentnode = parentnode; }
	public List<Node> getChildren() { return children; }
}
