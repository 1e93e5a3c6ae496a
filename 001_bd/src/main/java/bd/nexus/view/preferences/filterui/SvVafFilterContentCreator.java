/*
 * Sets up a structural-variant VAF range filter whose bounds come from the SV_VAF_LESS and
 * SV_VAF_GREATER preferences. makeContent first creates two linked DoubleModels and then defers to
 * the parent layout. The parent obtains a model for each double preference through
 * createDoubleModel. The override hands back the linked models, so each one can check the other's
 * current value before accepting a change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SvVafFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;

import java.awt.Container;

import legacy.bd.ui.DoubleModel;

public class SvVafFilterContentCreator extends FilterSettingsContentCreator<SvVafFilter> {

    private final DoubleFilterValue minPref;
    private final DoubleFilterValue maxPref;

    private DoubleModel minModel;
    private DoubleModel maxModel;


    SvVafFilterContentCreator(PrefTree prefTree, String nodeName, SvVafFilter unit, NodeBypassController bypassController) {
        super(prefTree, nodeName, unit, bypassController);

        minPref = (DoubleFilterValue) prefTree.getNamedFilterPreference("SV_VAF_LESS");
        maxPref = (DoubleFilterValue) prefTree.getNamedFilterPreference("SV_VAF_GREATER");
    }

    /**
     * Each model ignores a setValue that would not keep min strictly below max. For example, with
     * max at 0.5, setting min to 0.5 or 0.6 leaves min unchanged while 0.4 is accepted. Each check
     * reads the other field.
     */
    private void initModels(){
        minModel = new DoubleModel(minPref.getValue(), minPref.getLowerBound(), minPref.getUpperBound()){
            public void setValue(double newMin) {
                if (newMin < maxModel.getValue())
                    super.setValue(newMin);
            }
        };
        maxModel = new DoubleModel(maxPref.getValue(), maxPref.getLowerBound(), maxPref.getUpperBound()){
            public void setValue(double newMax) {
                if (minModel.getValue() < newMax)
                    super.setValue(newMax);
            }
        };
    }

    @Override
    public Container makeContent() {
        // This must run before super.makeContent so that createDoubleModel has models to return.
        initModels();
        return super.makeContent();
    }

    @Override
    protected DoubleModel createDoubleModel(DoubleFilterValue pref) {
        // Any other preference name throws IllegalArgumentException, so this filter's content may
        // only request these two models.
        if ("SV_VAF_LESS".equals(pref.getName())) {
            return minModel;    // keep reference so we can check when setting
        } else if ("SV_VAF_GREATER".equals(pref.getName())) {
            return maxModel;    // keep reference so we can check when setting
        }
        throw new IllegalArgumentException();
    }
}
