package bd.nexus.view.cn.preftree;

import bd.nexus.admin.SampleTypeModel;

/**
 * This class represents our Rule category editors.  It allows preference ID lookup maps to look it up,
 * and must act in accordance with Rules defined by the sample type model.
 *
 */
class RuleColumnPreference extends ColumnPreferenceValue {

    final SampleTypeModel.Rule rule;

    RuleColumnPreference(SampleTypeModel.Rule rule, PrefTree prefTree) {
        super(rule.getRuleName(), prefTree);
        this.rule = rule;
    }

    private SampleTypeModel.Rule getRule() {
        return rule;
    }

    @Override
    public String getFullName() {
        return PrefTree.getRulePreferenceId(rule);
    }

    @Override
    public String getColumnName() {
        return rule.getRuleName();
    }

    private ColumnPreferenceValue explanation;

    /**
     * Cached after the first call, but the description is set again on every call.
     */
    ColumnPreferenceValue getExplanation() {
        if (explanation == null) {
            explanation = new ColumnPreferenceValue(getColumnName() + " Explanation", prefTree) {
                @Override
                public String getFullName() {
                    return PrefTree.getRuleExplanationPreferenceId(rule);
                }
            };
        }
        explanation.setDescription("Explanation of " + rule.getRuleName());
        return explanation;
    }
}
