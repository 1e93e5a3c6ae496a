/*
 * Tree-table group node that keeps its own name, enabled flag and value, and pushes value and
 * enabled changes down to its children. Each push mutes the child's listeners for that call and
 * then fires one change notice from the group. deriveFromChildren works the other way: it sets the
 * group's fields from its children and notifies no one.
 */
package bd.nexus.view.seqvarallelefreqtree;

import java.util.Iterator;

class SeqVarFreqFilterGroup extends SeqVarFreqFilterNode {

	private String name;
	private Boolean enabled;
	private Double value;

	SeqVarFreqFilterGroup(SeqVarFreqFilterNode parent, String name) {
		super(parent);
		this.name = name;
		this.enabled = false;
		this.value = null;
	}

	@Override
	String getName() {
		return name;
	}

	@Override
	Boolean isEnabled() {
		return enabled;
	}

	@Override
	Double getValue() {
		return value;
	}

	@Override
	void setValue(Double value) {
		this.value = value;
		// Muting each child means listeners hear one change from the group instead of one per
		// child.
		for (SeqVarFreqFilterNode child : children) {
			child.listenersEnabled = false;
			child.setValue(value);
			child.listenersEnabled = true;
		}
		fireChanged();
	}

	@Override
	void setEnabled(Boolean enabled) {
		this.enabled = enabled;
		for (SeqVarFreqFilterNode child : children) {
			child.listenersEnabled = false;
			child.setEnabled(enabled);
			child.listenersEnabled = true;
		}
		fireChanged();
	}

	/**
	 * Populate value/enabled status based on children values/enabled status.
	 * If any differ, no value will be set.
	 */
	void deriveFromChildren() {
		if (children.isEmpty()) {
			return;
		}
		// value
		Iterator<SeqVarFreqFilterNode> childIterator = children.iterator();
		Double consensusValue = childIterator.next().getValue();
		while (childIterator.hasNext()) {
			Double nextValue = childIterator.next().getValue();
			// Any mismatch clears the value. Children 2.0, 2.0 give 2.0, while 2.0, null or null,
			// 2.0 give null.
			if ((consensusValue == null && nextValue != null) || (consensusValue != null && !consensusValue.equals(nextValue))) {
				consensusValue = null;
				break;
			}
		}
		this.value = consensusValue;
		// enabled
		childIterator = children.iterator();
		// The group is enabled only when every child is enabled; a single disabled child disables
		// it.
		Boolean consensusEnabled = true;
		while (childIterator.hasNext()) {
			if (!childIterator.next().isEnabled()) {
				consensusEnabled = false;
				break;
			}
		}
		this.enabled = consensusEnabled;
	}

}
