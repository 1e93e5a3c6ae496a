/*
 * Base for the nodes of the filter tree table: it implements TreeTableNode navigation over a child
 * list and maps the three table columns to name, enabled flag and value through abstract accessors
 * that subclasses supply. Edits arrive through setValueAt, which converts the cell input and calls
 * setEnabled or setValue. Subclasses then call fireChanged, which notifies the registered
 * listeners unless listenersEnabled has been cleared.
 */
package bd.nexus.view.seqvarallelefreqtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import legacy.bd.util.CompletionException;

import org.jdesktop.swingx.treetable.TreeTableNode;

abstract class SeqVarFreqFilterNode implements TreeTableNode {

	/**
	 * Set only by the constructor, and add does not update it, so a child must be added to the
	 * same node it was constructed with.
	 */
	protected final SeqVarFreqFilterNode parent;
	protected final ArrayList<SeqVarFreqFilterNode> children;
	/**
	 * When false, fireChanged does nothing; a parent group clears it while pushing a value or
	 * enabled flag into this node.
	 */
	protected boolean listenersEnabled = true;
	protected List<SeqVarFreqQualNodeListener> nodeChangeListeners;

	/**
	 * base class implements TreeNode interface
	 */
	SeqVarFreqFilterNode(SeqVarFreqFilterNode parent) {
		this.parent = parent;
		this.children = new ArrayList<>();
		this.nodeChangeListeners = new ArrayList<>();
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public Enumeration<SeqVarFreqFilterNode> children() {
		return Collections.enumeration(this.children);
	}

	/**
	 * @param column 0-name; 1-enabled checkbox; 2-value
	 */
	public Object getValueAt(int column) {
		switch (column) {
			case 0:
				return getName();
			case 1:
				return isEnabled();
			case 2:
				return getValue();
			default:
				throw new IllegalArgumentException("Table only has 3 columns.");
		}
	}

	public void setValueAt(Object aValue, int column) {
		switch (column) {
			case 0:
				/// this should not be editable
				break;
			case 1:
				setEnabled((Boolean) aValue);
				break;
			// Text input: "0.5" sets 0.5 and "0" is accepted, "-1" or "abc" raise
			// CompletionException, and an empty string is ignored with no change. A non-String
			// value becomes UnsupportedOperationException.
			case 2:
				try {
					String strValue = (String) aValue;
					try {
						Double dValue = Double.parseDouble(strValue);
						if (dValue >= 0) {
							setValue(dValue);
						} else {
							throw new CompletionException("input must be a positive number.");
						}
					} catch (NumberFormatException e) {
						if (!strValue.isEmpty()) {
							throw new CompletionException("input " + strValue + " is not an accepted number.");
						}
					}
				} catch (ClassCastException e) {
					throw new UnsupportedOperationException("Could not accept input value to tree");
				}
				break;
			default:
				throw new IllegalArgumentException("Table only has 3 columns.");
		}
	}

	@Override
	public TreeTableNode getChildAt(int childIndex) {
		return this.children.get(childIndex);
	}

	/**
	 * Ask implementing classes for name of entry. Use null to signal no value.
	 */
	abstract String getName();

	public int getColumnCount() {
		// getValueAt and setValueAt handle columns 0 to 2 only and reject any other index.
		return SeqVarAlleleFreqFilterPanel.COLUMNS.length;
	}

	abstract Boolean isEnabled();

	/**
	 * Ask implementing classes for value. Use null to signal no value.
	 */
	abstract Double getValue();

	abstract void setValue(Double value);

	abstract void setEnabled(Boolean enabled);

	@Override
	public TreeTableNode getParent() {
		return this.parent;
	}

	public boolean isEditable(int column) {
		// Column 0 is the name, which setValueAt ignores.
		return column != 0;
	}

	/** not defined/supported for this class. */
	public Object getUserObject() {
		throw new UnsupportedOperationException("No support for user object");
	}

	/** not defined/supported for this class. */
	public void setUserObject(Object userObject) {
		throw new UnsupportedOperationException("No support for user object");
	}

	void add(SeqVarFreqFilterNode child) {
		children.add(child);
	}

	void addListener(SeqVarFreqQualNodeListener listener) {
		nodeChangeListeners.add(listener);
	}

	protected void fireChanged() {
		// Listeners run in the order they were added.
		if (listenersEnabled) {
			for (SeqVarFreqQualNodeListener lis : nodeChangeListeners) {
				lis.changed();
			}
		}
	}

}
