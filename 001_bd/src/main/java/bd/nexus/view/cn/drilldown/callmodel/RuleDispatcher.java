/*
 * Forwards data changes to the SampleCallModel's rule run, together with the knowledge base, the
 * HPO accessor and the phenotype panel's current SapProvider. setSampleCallModel must be called
 * before runRulesForDataChange, or that call throws a NullPointerException.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.kb.RemoteKb;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.SapProvider;

public class RuleDispatcher {
    private final RemoteKb remoteKb;
    private final HPOAccessor hpoAccessor;
    private final GenePhenotypeSignificancePanel phenotypePanel;
    private SampleCallModel callTableModel;

    public RuleDispatcher(RemoteKb remoteKb, HPOAccessor hpoAccessor, GenePhenotypeSignificancePanel phenotypePanel) {
        this.remoteKb = remoteKb;
        this.hpoAccessor = hpoAccessor;
        this.phenotypePanel = phenotypePanel;

    }
    
    public void setSampleCallModel(SampleCallModel callTableModel) {
        this.callTableModel = callTableModel;
    }

    public void runRulesForDataChange(SampleCallData.Change change) {
        // The provider is read on every call, so each run uses whatever the panel currently holds.
        SapProvider sapProvider = phenotypePanel.getSapProvider();
        callTableModel.runRulesForDataChange(change, hpoAccessor, remoteKb, sapProvider);
    }

}
