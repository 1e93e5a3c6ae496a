/*
 * Detailed knowledge-base form for sequence-variant events that adds one extra row to the base
 * oncology detailed form. The override of makeOptionalSeqVarRow creates a SeqVarEventKbForm from
 * the organism's gene info and returns that form's oncology view as the row. connectSeqVarData
 * later fills that same form, so the row must be built before any data is connected.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.nexus.view.OncologyGeneBaseInfo;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;

import legacy.bd.cgh.model.OrganismInfo;

class OncologySeqVarKbDetailedForm extends OncologyKbDetailedForm {
    private SeqVarEventKbForm seqVarForm;
    private final OrganismInfo organism;

    OncologySeqVarKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                                        OrganismInfo organism) {
        // Supplies new default PubMed and gene editor delegates; the second constructor lets
        // callers pass in their own.
        this(editableProperty, sampleLinkHandler, organism, new PubMedInfoEditorDelegate(), new GeneEditorDelegate());
    }

    OncologySeqVarKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                                        OrganismInfo organism, PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                                        GeneEditorDelegate geneEditorDelegate) {
        super(editableProperty, sampleLinkHandler, organism, pubMedInfoEditorDelegate, geneEditorDelegate);

        this.organism = organism;
    }

    @Override
    Optional<Node> makeOptionalSeqVarRow() {
        seqVarForm = new SeqVarEventKbForm(new OncologyGeneBaseInfo(organism));
        return Optional.of(seqVarForm.buildOncologyView());
    }

    /**
     * Throws NullPointerException if it is called before makeOptionalSeqVarRow has created
     * seqVarForm.
     */
    void connectSeqVarData(SeqVarData seqVarData) {
        seqVarForm.setSeqVarData(seqVarData);
    }
}
