/*
 * Pane for a sequence-variant oncology KB entry that fills the base oncology event pane's factory
 * hooks with seq-var basic and detailed forms. The delegates given to the constructor are kept in
 * fields so the factory methods can pass them on to the forms they create. connectModelToFormsView
 * reads the detailed form stored by createOncologyDetailedForm, so that factory has to run first,
 * or the call throws NullPointerException.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologySeqVarKbEventPane extends OncologyKbEventPane {
    private OncologySeqVarKbDetailedForm seqVarKbDetailedForm;

    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    public OncologySeqVarKbEventPane(OncologyDto dto, OrganismInfo organismInfo,
                                        SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable,
                                        PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        // Only the PubMed delegate comes from the caller; the basic-form and gene-editor delegates
        // are new defaults.
        this(dto, organismInfo, sampleLinkHandler, editable, new BasicKbFormDelegator(),
                pubMedInfoEditorDelegate, new GeneEditorDelegate());
    }

    public OncologySeqVarKbEventPane(OncologyDto dto, OrganismInfo organismInfo,
                                 SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable,
                                 BasicKbFormDelegator basicKbFormDelegator,
                                 PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                                 GeneEditorDelegate geneEditorDelegate) {
        super(dto, organismInfo, sampleLinkHandler, editable, pubMedInfoEditorDelegate);

        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        return new OncoSeqVarKbBasicForm(editableProperty, organism, basicKbFormDelegator);
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        // The form is stored as well as returned because connectModelToFormsView needs its
        // seq-var-specific type.
        seqVarKbDetailedForm = new OncologySeqVarKbDetailedForm(editableProperty, sampleLinkHandler,
                                    organism, pubMedInfoEditorDelegate, geneEditorDelegate);
        return seqVarKbDetailedForm;
    }

    @Override
    void connectModelToFormsView() {
        super.connectModelToFormsView();

        // The base call connects the shared model first; only the detailed form receives the
        // entry's seq-var data.
        SeqVarData seqVarData = dto.getData().getSeqVarData();
        seqVarKbDetailedForm.connectSeqVarData(seqVarData);
    }
}
