/*
 * The detailed form for constitutional sequence-variant events. It places a SeqVarEventKbForm view
 * at the top-left of the layout of the superclass. It shows only the first relevant gene and
 * passes sequence-variant data to that form. Both connect methods need initComponents to have run
 * first, because the form is created there.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.kb.domain.SeqVarData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Detailed form that displays sequence variant-specific event information.
 */
class ConstitutionalSeqVarKbDetailedForm extends AbstractConstitutionalKbDetailedForm {

	/**
	 * Stays null until initComponents runs.
	 */
	private SeqVarEventKbForm seqVarForm;

	ConstitutionalSeqVarKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, HPOAccessor hpoAccessor, OrganismInfo organism) {
		super(editableProperty, sampleLinkHandler, hpoAccessor, organism, new PubMedInfoEditorDelegate());
	}

	ConstitutionalSeqVarKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, HPOAccessor hpoAccessor, OrganismInfo organism, PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
		super(editableProperty, sampleLinkHandler, hpoAccessor, organism, pubMedInfoEditorDelegate);
	}

	@Override
	void initComponents() {
		super.initComponents();
		// Adds a style class so stylesheets can size the phenotypes area for this form.
		phenotypesTextArea.getStyleClass().add("seq-var-phenotypes");

		// Builds the constitutional view at grid cell (0, 0) using gene data for the form's
		// organism.
		seqVarForm = new SeqVarEventKbForm(new ConstitutionalGeneBaseInfo(organism));
		pane.add(seqVarForm.buildConstitutionalView(), 0, 0);
	}

	@Override
	void connectRelevantGenes(ObservableList<GeneInfo> observableRelevantGenes) {
		// Only the first gene's name is shown, and an empty list passes null.
		String gene = observableRelevantGenes.isEmpty() ? null : observableRelevantGenes.get(0).getName();
		seqVarForm.setGene(gene);
	}

	void connectSeqVarData(SeqVarData seqVarData) {
		seqVarForm.setSeqVarData(seqVarData);
	}
}
