/*
 * Oncology KB pane for an existing event. It stores the delegators so that its two form factories
 * can hand them to the basic and detailed forms; the shorter constructor creates default
 * basic-form and gene delegators. The constructor then swaps the dto's lists for observable ones,
 * which OncolEventKbModelProperties needs because its getters cast them to ObservableList.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyDto;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologyKbEventPane extends AbstractOncologyKbPane {

    private final BasicKbFormDelegator basicKbFormDelegator;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
    private final GeneEditorDelegate geneEditorDelegate;

    public OncologyKbEventPane(OncologyDto dto,
                               OrganismInfo organismInfo,
                               SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                               boolean editable,
                               PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        this(dto, organismInfo, sampleLinkHandler, editable, new BasicKbFormDelegator(), pubMedInfoEditorDelegate, new GeneEditorDelegate());
    }

    public OncologyKbEventPane(OncologyDto dto,
                               OrganismInfo organismInfo,
                               SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
                               boolean editable,
                               BasicKbFormDelegator basicKbFormDelegator,
                               PubMedInfoEditorDelegate pubMedInfoEditorDelegate,
                               GeneEditorDelegate geneEditorDelegate) {
        super(organismInfo, sampleLinkHandler, editable, dto);
        this.basicKbFormDelegator = basicKbFormDelegator;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        this.geneEditorDelegate = geneEditorDelegate;
        // The conversion runs after super returns, so the superclass constructor sees the dto's
        // lists before they are made observable.
        makeDtoObservable(dto);
    }

    @Override
    OncoEventKbBasicForm createOncologyBasicForm() {
        // The call type is derived from the dto's event kind, and the stored basic-form delegator
        // is passed on.
        return new OncoCnAohKbBasicForm(editableProperty,
                organism,
                CallDetails.CallType.valueOfEventKind(dto.getEventKind()),
                dto.getEvent(),
                basicKbFormDelegator);
    }

    @Override
    OncologyKbDetailedForm createOncologyDetailedForm() {
        return new OncologyKbDetailedForm(editableProperty, sampleLinkHandler, organism,
                pubMedInfoEditorDelegate, geneEditorDelegate);
    }

    @Override
    public String getWindowTitle() {
        return EVENT_WINDOW_TITLE;
    }

    /**
     * Only the PubMed, example-case and gene lists and the WHO and ONCOTREE cancer-type entries
     * are replaced. The cancer-type map is written with put, so it must be mutable.
     */
    private void makeDtoObservable(OncologyDto dto) {
        OncologyData data = dto.getData();
        data.setPubMedInfos(asObservableList(data.getPubMedInfos()));
        data.setExampleCases(asObservableList(data.getExampleCases()));
        data.setRelevantGenes(asObservableList(data.getRelevantGenes()));
        Map<CancerTypeSource, List<String>> cancerTypes = dto.getCancerTypes();
        cancerTypes.put(CancerTypeSource.WHO, asObservableList(cancerTypes.get(CancerTypeSource.WHO)));
        cancerTypes.put(CancerTypeSource.ONCOTREE, asObservableList(cancerTypes.get(CancerTypeSource.ONCOTREE)));
    }
}
