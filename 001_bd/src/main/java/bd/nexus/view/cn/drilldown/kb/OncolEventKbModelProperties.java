/*
 * Gives the knowledge-base view an OncologyDto's publications, example cases, relevant genes and
 * WHO/OncoTree cancer types as observable lists, plus a read-only audit property. Each list getter
 * casts the stored list to ObservableList, so the dto must already hold observable lists, as
 * OncologyKbEventPane.makeDtoObservable arranges; a plain list would fail the cast with
 * ClassCastException.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.Audit;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyDto;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;

public class OncolEventKbModelProperties extends EventKbModelProperties<OncologyDto, OncologyData> {

    private final ReadOnlyObjectProperty<Audit> auditProperty;

    OncolEventKbModelProperties(OncologyDto dto) throws NoSuchMethodException {
        super(dto);
        // The audit property is looked up by the name "audit"; the constructor declares
        // NoSuchMethodException.
        auditProperty = createReadOnlyObjectProperty(dto, "audit");
    }

    @Override
    OncologyData getData(OncologyDto model) {
        return model.getData();
    }

    ObservableList<OncoPubMedInfo> getPubMedInfos() {
        return (ObservableList<OncoPubMedInfo>) data.getPubMedInfos();
    }

    public ObservableList<ExampleCaseInfo> getExampleCases() {
        return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
    }

    ObservableList<OncoGeneInfo> getRelevantGenes() {
        return (ObservableList<OncoGeneInfo>) data.getRelevantGenes();
    }

    /**
     * Map.get returns null when the dto has no WHO entry, and the cast passes that null through.
     */
    ObservableList<String> getWhoCancerTypes() {
        return (ObservableList<String>) model.getCancerTypes().get(CancerTypeSource.WHO);
    }

    ObservableList<String> getOncoTreeCancerTypes() {
        return (ObservableList<String>) model.getCancerTypes().get(CancerTypeSource.ONCOTREE);
    }

    public ReadOnlyObjectProperty<Audit> getAuditProperty() {
        return auditProperty;
    }
}
