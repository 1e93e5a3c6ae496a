/*
 * The detailed form for constitutional CNV or AOH events. It adds a relevant-gene editor pane to
 * the layout of the superclass and forwards editability to that pane. The pane exists only after
 * initComponents, so connectRelevantGenes and setEditable must not run before it.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Detailed form that displays CNV or AOH-specific event information.
 */
class ConstitutionalCnAohKbDetailedForm extends AbstractConstitutionalKbDetailedForm {

	private final GeneEditorDelegate geneEditorPaneDelegate;
	/**
	 * Stays null until initComponents creates it through the delegate.
	 */
	private ConstitGeneEditorPane geneEditorPane;

	ConstitutionalCnAohKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, HPOAccessor hpoAccessor, OrganismInfo organism) {
		// Uses fresh default delegates; the other constructor lets callers inject their own.
		this(editableProperty, sampleLinkHandler, hpoAccessor, organism, new PubMedInfoEditorDelegate(), new GeneEditorDelegate());
	}

	ConstitutionalCnAohKbDetailedForm(BooleanProperty editableProperty, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, HPOAccessor hpoAccessor, OrganismInfo organism,
			PubMedInfoEditorDelegate pubMedInfoEditorDelegate, GeneEditorDelegate geneEditorDelegate) {
		super(editableProperty, sampleLinkHandler, hpoAccessor, organism, pubMedInfoEditorDelegate);
		geneEditorPaneDelegate = geneEditorDelegate;
	}

	@Override
	void connectRelevantGenes(ObservableList<GeneInfo> observableRelevantGenes) {
		// Hands the model's list straight to the gene editor, so the pane shows that list's
		// contents.
		geneEditorPane.setItems(observableRelevantGenes);
	}

	@Override
	void initComponents() {
		super.initComponents();
		// Reads editability once at creation; later changes arrive through setEditable.
		geneEditorPane = geneEditorPaneDelegate.createConstitutionalGeneEditorPane(editableProperty.get(), organism);
		pane.add(geneEditorPane, 0, 0);
	}

	@Override
	void setEditable(boolean editable) {
		super.setEditable(editable);
		geneEditorPane.setEditable(editable);
	}
}
