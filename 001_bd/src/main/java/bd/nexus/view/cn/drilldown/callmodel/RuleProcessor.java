package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.admin.SampleTypeModel;

import java.util.List;
import java.util.UUID;

/**
 * Interface for retrieving and requesting data from RuleNoteColumn and RuleDataColumn table models
 */
public interface RuleProcessor {

    /**
     * Classification and note lists are indexed by model row. SV results are keyed by event id.
     */
    SampleTypeModel.Rule getRule();

    void setSampleCallModel(SampleCallModel model);
    
    void evaluateRule();

    List<String> getClassifications(); 
    
    List<String> getNotes();

    /**
     * The value passed as refresh decides whether existing results are recomputed.
     */
    void requestData(boolean refresh);
    
    void addColumn(AbstractRuleDataColumn column);

    String getSvClassification(UUID uid);

    String getSvNotes(UUID uuid);
}
