/*
 * A tree leaf that keeps only a key and reads its name, value and enabled state from the shared
 * filter model on every call, so it holds no filter state of its own.
 */
package bd.nexus.view.seqvarallelefreqtree;

public class AlleleFreqFilterLeaf extends SeqVarFreqFilterNode {
    private Object freqKey;
    private SeqVarAlleleFreqFilterModel model;

    AlleleFreqFilterLeaf(SeqVarFreqFilterNode parent, Object key, SeqVarAlleleFreqFilterModel model) {
        super(parent);
        this.model = model;
        this.freqKey = key;
    }

    @Override
    String getName() {
        return model.getNameOrNull(this.freqKey);
    }

    @Override
    Double getValue() {
        return model.getFilterValueOrNull(this.freqKey);
    }

    @Override
    Boolean isEnabled() {
        return model.getFilterEnabledOrFalse(this.freqKey);
    }

    /**
     * The model is written before fireChanged, so anything notified already sees the new value.
     */
    @Override
    void setValue(Double value) {
        model.setFilterValue(this.freqKey, value);
        fireChanged();
    }

    @Override
    void setEnabled(Boolean enabled) {
        model.setFilterEnabled(this.freqKey, enabled);
        fireChanged();
    }

    @Override
    public boolean isLeaf() {
        return true;
    }
}
