/*
 * A mutable node for a SwingX tree table. Column 0 holds display text and column 1 a selection
 * flag. Nodes built with the five-argument constructor also hold a transcript-detail flag in
 * column 2. The parent is fixed at construction, while children are appended with add, so a caller
 * creates a node naming its parent and then adds it to that parent. getValueAt and setValueAt
 * route by column index, and user objects are not supported.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

import org.jdesktop.swingx.treetable.TreeTableNode;

public class SeqVarAnnotationNode implements TreeTableNode {
	private final SeqVarAnnotationNode parent;
	private String text = null;
	private String raw = null;		// non-null if the text is HTML formatted, but we want to access the raw value
	private Boolean isSelected = false;
	private Boolean isTranscriptValShowing = null;
	private final ArrayList<SeqVarAnnotationNode> children = new ArrayList<SeqVarAnnotationNode>();
	
	/**
	 * The three-argument constructor sets this to 2 and the five-argument one to 3; the
	 * no-argument root constructor leaves it at 0.
	 */
	private int columns;

	
	// Hide constructor
	SeqVarAnnotationNode() {
		// Used for a root: no parent, null text, zero columns.
		parent = null;
	}
	
	SeqVarAnnotationNode(SeqVarAnnotationNode parent, String text, Boolean isSelected) {
		this.parent = parent;
		this.text = text;
		this.isSelected = isSelected;
		columns = 2;
	}
	SeqVarAnnotationNode(SeqVarAnnotationNode parent, String text, String raw, Boolean isSelected, Boolean showDetail) {
		this(parent, text, isSelected);
		this.isTranscriptValShowing = showDetail;
		this.raw = raw;
		columns = 3;
	}
	
	public boolean isEditable(int column) {
		// The selection column is editable on every node, and column 2 only on three-column nodes.
		// Text is never editable, so column 0 returns false and a two-column node also returns
		// false for column 2.
		return (column == 1 || (columns > 2 && column == 2));
	}
	
	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}
	public Boolean isSelected() {
		return isSelected;
	}
	public Boolean getIsTranscriptValShowing() {
		return isTranscriptValShowing;
	}

	String getText() {
		return text;
	}
	String getStrippedText() {
		// Removes the HTML tags from the display text; the separately stored raw value is returned
		// by getRawValue instead.
		return StringUtil.stripHtmlTags(text);
	}

	@Override
	public SeqVarAnnotationNode getChildAt(int childIndex) {
		return children.get(childIndex);
	}

	@Override
	public Enumeration<SeqVarAnnotationNode> children() {
		return Collections.enumeration(children);
	}

	@Override
	public SeqVarAnnotationNode getParent() {
		return parent;
	}

	@Override
	public Object getUserObject() {
		throw new UnsupportedOperationException("No support for user object");
	}

	@Override
	public int getIndex(TreeNode child) {
		// Uses ArrayList.indexOf with the equals inherited from Object, so it matches by reference
		// and gives -1 for a node that is not a direct child.
		return children.indexOf(child);
	}

	@Override
	public void setUserObject(Object userObject) {
		throw new UnsupportedOperationException("No support for user object");
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public int getColumnCount() {
		return columns;
	}

	@Override
	public void setValueAt(Object aValue, int column) {
		// Values are cast without checks, so a wrong type in column 0, 1 or 2 raises
		// ClassCastException.
		switch(column) {
		case 0:
			text = (String) aValue;
			break;
		case 1:
			isSelected = (Boolean) aValue;
			break;
		case 2:
			// Only a node created with a detail flag accepts a new one; on a two-column node the
			// value is silently ignored and the flag stays null.
			if (isTranscriptValShowing != null) {
				isTranscriptValShowing = (Boolean) aValue;
			}
			break;
		default:
			throw new IllegalArgumentException("SeqVarAnnotationNode only has 2 values ("+ column +")");
		}
	}

	public String getRawValue() {
		return raw;
	}
	@Override
	public Object getValueAt(int column) {
		switch(column) {
		case 0:
			return text;
		case 1:
			return isSelected;
		case 2:
			// Null for nodes built without a detail flag.
			return isTranscriptValShowing;
		default:
			throw new IllegalArgumentException("SeqVarAnnotationNode only has 2 values ("+ column +")");
		}
	}

	/**
	 * Does not link back to this node; the child must already have been constructed with this node
	 * as its parent.
	 */
	void add(SeqVarAnnotationNode child) {
		children.add(child);
	}
}
