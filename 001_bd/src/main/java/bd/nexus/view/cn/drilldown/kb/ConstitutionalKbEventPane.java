/*
 * Creates the knowledge-base pane for an existing constitutional event. It supplies a CNV or AOH
 * basic form and a detailed form built with injectable delegates. Before any form connects to the
 * DTO's collections, it replaces them with observable versions.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ConstitutionalData;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalKbEventPane extends AbstractConstitutionalKbPane {

	private final BasicKbFormDelegator basicKbFormDelegator;
	private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
	private final GeneEditorDelegate geneEditorDelegate;

	public ConstitutionalKbEventPane(ConstitutionalDto dto, SampleTypeModel sampleTypeModel, OrganismInfo organismInfo,
			SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable, HPOAccessor hpoAccessor, PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
		// Supplies default basic-form and gene delegates, while the caller provides the PubMed
		// delegate.
		this(dto, sampleTypeModel, organismInfo, sampleLinkHandler, editable, hpoAccessor,
				new BasicKbFormDelegator(), pubMedInfoEditorDelegate, new GeneEditorDelegate());
	}

	public ConstitutionalKbEventPane(ConstitutionalDto dto, SampleTypeModel sampleTypeModel, OrganismInfo organismInfo, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
			boolean editable, HPOAccessor hpoAccessor, BasicKbFormDelegator basicKbFormDelegator, PubMedInfoEditorDelegate pubMedInfoEditorDelegate, GeneEditorDelegate geneEditorDelegate) {
		super(sampleTypeModel, organismInfo, sampleLinkHandler, editable, hpoAccessor, dto);
		this.basicKbFormDelegator = basicKbFormDelegator;
		this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
		this.geneEditorDelegate = geneEditorDelegate;
		// Must run before ConstitEventKbModelProperties is built for this DTO, because its getters
		// cast these collections to observable types. Each collection is replaced with the value
		// returned by asObservableList or asObservableSet.
		makeDtoObservable(dto);
	}

	@Override
	ConstitEventKbBasicForm createConstitutionalBasicForm() {
		// Derives the call type from the DTO's event kind. The form is always the CNV or AOH
		// variant.
		return new ConstitCnAohKbBasicForm(editableProperty, organism, CallDetails.CallType.valueOfEventKind(dto.getEventKind()), dto.getEvent(), sampleTypeModel, basicKbFormDelegator);
	}

	@Override
	AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm() {
		// Passes on the injected delegates, so the detailed form uses them in place of defaults.
		return new ConstitutionalCnAohKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism, pubMedInfoEditorDelegate, geneEditorDelegate);
	}

	@Override
	public String getWindowTitle() {
		return EVENT_WINDOW_TITLE;
	}

	private void makeDtoObservable(ConstitutionalDto dto) {
		ConstitutionalData data = dto.getData();
		data.setPubMedReferences(asObservableList(data.getPubMedReferences()));
		data.setExampleCases(asObservableList(data.getExampleCases()));
		data.setPhenotypes(asObservableSet(data.getPhenotypes()));
		data.setRelevantGenes(asObservableList(data.getRelevantGenes()));
		data.setInheritanceMode(asObservableList(data.getInheritanceMode()));
	}
}
