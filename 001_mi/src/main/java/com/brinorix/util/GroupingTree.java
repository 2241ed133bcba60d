package com.brinorix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of groups and items, e.g. filters and the brackets around them. Group nodes hold child
 * nodes; leaf nodes hold an item.
 */
public class GroupingTree<T> {

	/** A node of the tree was not found where it was expected. */
	public static class TreeNodeNotFoundException extends Exception {
		private static final long serialVersionUID = 1L;

		public TreeNodeNotFoundException(String message) {
			super(message);
		}
	}

	/**
	 * A node: a group (with children) or a leaf (with an item).
	 */
	public static class TreeNode<T> {
		private TreeNode<T> parent;
		private final List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();
		private T item;
		private final boolean leaf;

		TreeNode(T item, boolean leaf) {
			this.item = item;
			this.leaf = leaf;
		}

		/** Adds a child node (a group made by createNode). */
		public void addNode(TreeNode<T> node) {
			node.parent = this;
			children.add(node);
		}

		/** Adds a leaf holding an item. */
		public void addItem(T item) {
			addNode(new TreeNode<T>(item, true));
		}

		public TreeNode<T> getParent() {
			return parent;
		}

		public List<TreeNode<T>> getChildren() {
			return children;
		}

		public T getItem() {
			return item;
		}

		public boolean isLeaf() {
			return leaf;
		}

		public boolean isGroup() {
			return !leaf;
		}

		/** Depth of the node: the root's children are at level 1. */
		public int getLevel() {
			int level = 0;
			for (TreeNode<T> p = parent; p != null; p = p.parent) {
				level++;
			}
			return level;
		}

		/**
		 * Removes groups without leaves, and replaces each group of one child (other than the
		 * root) by that child.
		 */
		public void prune() {
			for (int i = children.size() - 1; i >= 0; i--) {
				TreeNode<T> c = children.get(i);
				if (c.isGroup()) {
					c.prune();
					if (c.children.isEmpty()) {
						children.remove(i);
					} else if (c.children.size() == 1) {
						TreeNode<T> only = c.children.get(0);
						only.parent = this;
						children.set(i, only);
					}
				}
			}
		}

		/** The leaves below this node, in order. */
		public List<TreeNode<T>> getFlattened() {
			List<TreeNode<T>> list = new ArrayList<TreeNode<T>>();
			for (TreeNode<T> c : children) {
				if (c.isLeaf()) list.add(c);
				else list.addAll(c.getFlattened());
			}
			return list;
		}
	}

	private final TreeNode<T> root = new TreeNode<T>(null, false);

	public TreeNode<T> getRoot() {
		return root;
	}

	/** A new group node (not yet in the tree). */
	public TreeNode<T> createNode() {
		return new TreeNode<T>(null, false);
	}

	/**
	 * Swaps the places of two nodes of the tree.
	 */
	public void swapNodes(TreeNode<T> a, TreeNode<T> b) throws TreeNodeNotFoundException {
		if (a.parent == null || b.parent == null) throw new TreeNodeNotFoundException("Node is not in the tree");
		int ia = a.parent.children.indexOf(a);
		int ib = b.parent.children.indexOf(b);
		if (ia < 0 || ib < 0) throw new TreeNodeNotFoundException("Node is not a child of its parent");
		TreeNode<T> pa = a.parent;
		TreeNode<T> pb = b.parent;
		pa.children.set(ia, b);
		pb.children.set(ib, a);
		a.parent = pb;
		b.parent = pa;
	}
}
