/*
 * Model properties for an aggregate oncology profile that hand out the profile's collections as
 * JavaFX observable types so forms can listen to them. Each getter is an unchecked cast, so the
 * profile must already hold observable lists and an observable kind-count map, as
 * ProfileKbEventPane.makeObservable arranges. Otherwise the getter throws ClassCastException when
 * it is called.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.OncologyData;
import bd.kb.dto.OncologyProfile;

import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class ProfileKbModelProperties extends KbModelProperties<OncologyProfile, OncologyData> {
    ProfileKbModelProperties(OncologyProfile oncologyProfile) throws NoSuchMethodException {
        super(oncologyProfile);
    }

    @Override
    OncologyData getData(OncologyProfile model) {
        return model.getData();
    }

    ObservableMap<EventKind, Integer> getKindSampleCounts() {
        return (ObservableMap<EventKind, Integer>) model.getKindSampleCounts();
    }

    ObservableList<OncoPubMedInfo> getPubMedInfos() {
        return (ObservableList<OncoPubMedInfo>) data.getPubMedInfos();
    }

    ObservableList<ExampleCaseInfo> getExampleCases() {
        return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
    }

    ObservableList<OncoGeneInfo> getRelevantGenes() {
        return (ObservableList<OncoGeneInfo>) data.getRelevantGenes();
    }

    ObservableList<String> getWhoCancerTypes() {
        // Returns null when the profile's cancer-type map has no WHO entry, since casting null
        // succeeds.
        return (ObservableList<String>) model.getCancerTypes().get(CancerTypeSource.WHO);
    }

    ObservableList<String> getOncoTreeCancerTypes() {
        return (ObservableList<String>) model.getCancerTypes().get(CancerTypeSource.ONCOTREE);
    }
}
