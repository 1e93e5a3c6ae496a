/*
 * A profile aggregate built from an organism, a sample collection and a progress handle that also
 * carries a list of sample names, with the missing, any-loss and imbalance tests switched off:
 * each of the three predicate hooks answers false for every index.
 */
package bd.nexus.view.profileview.loading;

import java.util.Collection;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.SampleData;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.util.Fun;

public class QueryProfileAggregate extends ProfileAggregate {
    private final List<String> sampleNames;

    QueryProfileAggregate(OrganismInfo org, Collection<SampleData> allprofiles, Progress prog, List<String> sampleNames) {
        super(org, allprofiles, prog);
        this.sampleNames = sampleNames;
    }

    @Override
    protected Fun<Integer, Boolean> missingPredicate() {
        return i -> false;
    }
    @Override
    protected Fun<Integer, Boolean> anyLossPredicate() {
        return i -> false;
    }
    @Override
    protected Fun<Integer, Boolean> imbalancePredicate() {
        return i -> false;
    }

    /**
     * Returns the same list given to the constructor, so changes made through either reference are
     * shared.
     */
    public List<String> getSampleNames() {
        return sampleNames;
    }
}
