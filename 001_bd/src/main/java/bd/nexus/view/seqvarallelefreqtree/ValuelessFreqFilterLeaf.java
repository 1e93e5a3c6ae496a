/*
 * Leaf filter node with no numeric value: its name and enabled flag are read from and written to
 * the model under its key. getValue always returns null and setValue does nothing, so a group's
 * value push leaves this leaf unchanged.
 */
package bd.nexus.view.seqvarallelefreqtree;

public class ValuelessFreqFilterLeaf extends SeqVarFreqFilterNode {

	private Object key;
	private SeqVarAlleleFreqFilterModel model;

	ValuelessFreqFilterLeaf(SeqVarFreqFilterNode parent, Object key, SeqVarAlleleFreqFilterModel model) {
		super(parent);
		this.model = model;
		this.key = key;
	}

	@Override
	String getName() {
		return model.getNameOrNull(key);
	}

	@Override
	Double getValue() {
		return null;
	}

	@Override
	Boolean isEnabled() {
		return model.getFilterEnabledOrFalse(key);
	}

	@Override
	void setValue(Double value) { }

	@Override
	void setEnabled(Boolean enabled) {
		model.setBooleanValue(key, enabled);
		fireChanged();
	}

}
