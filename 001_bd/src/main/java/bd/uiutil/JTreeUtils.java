/*
 * Supports checkbox trees built from DefaultMutableTreeNode nodes whose user objects are TreeItem.
 * CheckboxRenderer draws each item, and CheckboxEditor turns a click into a new selection state.
 * That state is pushed down to every descendant and up to ancestors. The static helpers walk the
 * tree breadth first and collect the slash-separated label paths of selected nodes. They throw
 * IllegalStateException when a node or user object has an unexpected type.
 */
package bd.uiutil;

import bd.common.util.Fun;
import bd.common.util.StringUtil;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Queue;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JTreeUtils {

	/**
	 * Model for one tree entry: a fixed label plus a mutable checked flag that the renderer reads
	 * and the editor writes.
	 */
	public static class TreeItem {
		protected final String name;
		private boolean selected;

		public TreeItem(String name) {
			this.name = name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean value) {
			selected = value;
		}

		public String getLabel() {
			return name;
		}

		/**
		 * Hook for subclasses to pick the label colour; by default it follows the tree's
		 * foreground.
		 */
		protected void setTextColor(CheckboxRenderer renderer, JTree tree) {
			renderer.setForeground(tree.getForeground());
		}
	}

	public static class CheckboxRenderer extends JCheckBox implements TreeCellRenderer {
		/**
		 * One checkbox instance is reused for every row, so each call resets enabled state,
		 * background, check state and text from the node. The selected, expanded and focus
		 * arguments are ignored.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			setEnabled(tree.isEnabled());
			setBackground(tree.getBackground());
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			Object userObject = node.getUserObject();

			// Nodes without a TreeItem keep whatever text and check state the previous row left on
			// the shared checkbox.
			if ( ! (userObject instanceof TreeItem)) {
				return this;
			}

			TreeItem treeItem = (TreeItem) userObject;
			setSelected(treeItem.isSelected());
			setText(treeItem.getLabel());
			treeItem.setTextColor(this, tree);
			return this;
		}
	}

	/**
	 * Edits use the renderer's own checkbox as the editor component, so an edited row looks
	 * identical to a rendered one.
	 */
	public static class CheckboxEditor extends AbstractCellEditor implements TreeCellEditor {
		private JTree tree;
		private CheckboxRenderer checkboxRenderer;
		private JCheckBox editorComponent;
		private ItemListener itemListener;

		public CheckboxEditor(JTree tree) {
			this.tree = tree;

			checkboxRenderer = new CheckboxRenderer();

			// When the checkbox toggles, the new state is first copied into the tree model and
			// editing then ends.
			itemListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateTreeItems();
					stopCellEditing();
				}
			};

			editorComponent = checkboxRenderer;
			editorComponent.addItemListener(itemListener);
			return;
		}

		/**
		 * Reads the node being edited. If it holds no TreeItem, nothing changes.
		 */
		private void updateTreeItems() {
			TreePath treePath = tree.getEditingPath();
			Object component = treePath == null ? null : treePath.getLastPathComponent();
			if ((component == null) || !(component instanceof DefaultMutableTreeNode)) {
				return;
			}
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) component;

			Object userObject = treeNode.getUserObject();
			if (userObject instanceof TreeItem) {
				TreeItem treeItem = (TreeItem) userObject;
				// The item's own state must be stored before setParentState runs, because
				// childrenAreUnchecked reads it among the parent's children.
				treeItem.setSelected(checkboxRenderer.isSelected());
				setChildrenState(treeNode, treeItem.isSelected());
				setParentState(treeNode, treeItem.isSelected());
				tree.repaint();
			}
		}

		/**
		 * Delegates to the renderer, so the editor shows the node's current label and check state.
		 */
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {

			return checkboxRenderer.getTreeCellRendererComponent(tree, value, true, expanded, leaf, row, true);
		}

		/**
		 * Returns the edited node's user object itself; the state change has already been written
		 * into it by the item listener.
		 */
		public Object getCellEditorValue() {
			TreePath treePath = tree.getEditingPath();
			Object component = treePath == null ? null : treePath.getLastPathComponent();
			if ((component == null) || !(component instanceof DefaultMutableTreeNode)) {
				return null;
			}
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) component;
			return treeNode.getUserObject();
		}

		/**
		 * Checking a node checks every ancestor in turn. Unchecking clears a parent only when none
		 * of its TreeItem children remain checked, and then continues upward. Example: parent P
		 * has checked children X and Y; unchecking Y leaves P checked because X still is.
		 */
		public static void setParentState(DefaultMutableTreeNode treeNode, boolean state) {
			TreeNode parentNode = treeNode.getParent();
			if ((parentNode == null) || !(parentNode instanceof DefaultMutableTreeNode)) {
				return;
			}
			DefaultMutableTreeNode parentTreeNode = (DefaultMutableTreeNode) parentNode;

			Object parentObject = parentTreeNode.getUserObject();
			if (parentObject instanceof TreeItem) {
				TreeItem parentItem = (TreeItem) parentObject;
				// Recursion stops at the first ancestor whose state already matches.
				if (parentItem.isSelected() != state) {
					if (state == true) {
						parentItem.setSelected(state);
						setParentState(parentTreeNode, state);
					} else {
						if (childrenAreUnchecked(parentTreeNode)) {
							parentItem.setSelected(state);
							setParentState(parentTreeNode, state);
						}
					}
				}
			}
		}

		/**
		 * Returns true when no TreeItem child is checked, including for a node without children.
		 * Children holding other user objects are ignored, and the loop stops at the first checked
		 * child.
		 */
		private static boolean childrenAreUnchecked(DefaultMutableTreeNode parentTreeNode) {
			boolean allChildrenUnchecked = true;
			Enumeration<DefaultMutableTreeNode> enumeration = (Enumeration) parentTreeNode.children();
			while (allChildrenUnchecked && enumeration.hasMoreElements()) {
				DefaultMutableTreeNode childNode = enumeration.nextElement();
				Object userObject = childNode.getUserObject();
				if ((userObject instanceof TreeItem) == false) {
					continue;
				}
				TreeItem treeItem = (TreeItem) userObject;
				if (treeItem.isSelected()) {
					allChildrenUnchecked = false;
				}
			}
			return (allChildrenUnchecked);
		}

		/**
		 * Sets every descendant depth first. It also recurses through nodes whose user object is
		 * not a TreeItem, so their subtrees are still updated.
		 */
		public static void setChildrenState(DefaultMutableTreeNode defaultMutableTreeNode, boolean state) {
			Enumeration<DefaultMutableTreeNode> enumeration = (Enumeration) defaultMutableTreeNode.children();
			while (enumeration.hasMoreElements()) {
				DefaultMutableTreeNode child = enumeration.nextElement();
				Object userObject = child.getUserObject();
				if (userObject instanceof TreeItem) {
					TreeItem treeItem = (TreeItem) userObject;
					treeItem.setSelected(state);
				}
				setChildrenState(child, state);
			}
		}

	}

	/**
	 * Collects the label path of each checked node. With leafOnly set, only checked leaves count;
	 * otherwise the root and inner nodes count too. Every visited node must hold a TreeItem, or
	 * getTreeItem throws. Paths come out in breadth-first order.
	 */
	public static List<String> getSelectedPaths(DefaultMutableTreeNode root, final boolean leafOnly) {
		final List<String> resultPaths = new ArrayList<String>();
		Fun<DefaultMutableTreeNode, Boolean> pathAccumulator = new Fun<DefaultMutableTreeNode, Boolean>() {
			public Boolean eval(DefaultMutableTreeNode val) {
				if (!leafOnly || val.isLeaf()) { // end point
					TreeItem item = getTreeItem(val);
					if (item.isSelected()) {
						resultPaths.add(getPathOfNode(val));
					}
				}
				// Returning false tells treeTraverseHelper to keep going, so the whole tree is
				// always visited.
				return false;
			}
		};

		treeTraverseHelper(root, pathAccumulator);
		return resultPaths;
	}

	/**
	 * Builds the path from the root down to n and passes each node's label to StringUtil.separate
	 * with "/" as separator. Every node on the way must be a DefaultMutableTreeNode holding a
	 * TreeItem.
	 */
	public static String getPathOfNode(DefaultMutableTreeNode n) {
		List<TreeNode> pathnodes = Arrays.asList(n.getPath());
		return StringUtil.separate(pathnodes, "/", new Fun<TreeNode, String>() {
			public String eval(TreeNode val) {
				TreeItem tItem = getTreeItem(asDefaultMutableTreeNode(val));
				return tItem.getLabel();
			}
		});
	}

	public static DefaultMutableTreeNode asDefaultMutableTreeNode(TreeNode n) {
		if (n instanceof DefaultMutableTreeNode) {
			return (DefaultMutableTreeNode) n;
		}

		throw new IllegalStateException("Panel update tree node was not the expected format");
	}

	public static TreeItem getTreeItem(DefaultMutableTreeNode n) {
		if (n.getUserObject() instanceof TreeItem) {
			return (TreeItem) n.getUserObject();
		}
		throw new IllegalStateException("Unexpected item value type in panel update tree");
	}

	/**
	 * Visits nodes breadth first, using a FIFO queue seeded with the root. If the delegate returns
	 * true, traversal stops at once. Every child must be a DefaultMutableTreeNode, or
	 * asDefaultMutableTreeNode throws. A null root makes ArrayDeque throw NullPointerException.
	 */
	public static void treeTraverseHelper(DefaultMutableTreeNode root, Fun<DefaultMutableTreeNode, Boolean> delegate) {
		Queue<DefaultMutableTreeNode> q = new ArrayDeque<DefaultMutableTreeNode>();
		q.add(root);

		while (!q.isEmpty()) {
			DefaultMutableTreeNode current = q.poll();
			if (delegate.eval(current)) { // if true is returned early termination is requested
				return;
			}
			if (!current.isLeaf()) {
				for (int i = 0; i < current.getChildCount(); i++) {
					q.add(asDefaultMutableTreeNode(current.getChildAt(i)));
				}
			}
		}
	}

}
