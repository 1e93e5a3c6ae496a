/*
 * Presents an OncologyData record as a KBRow. The label, classification and relevant genes are
 * passed straight through, while the diagnostic, therapeutic and prognostic flags are derived by
 * scanning the record's PubMed entries. Subclasses supply the WHO and OncoTree cancer type lists.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.OncologyData;

import java.util.Collection;

abstract class AbstractOncologyKBRow implements KBRow {
    OncologyData data;

    AbstractOncologyKBRow(OncologyData data) {
        this.data = data;
    }

    @Override
    public String getLabel() {
        return data.getLabel();
    }


    String getClinicalSignificance() {
        return data.getClassification();
    }


    Collection<OncoGeneInfo> getRelevantGenes() {
        return data.getRelevantGenes();
    }

    /**
     * Stops at the first diagnostic entry. For example, with entries [non-diagnostic, diagnostic]
     * it returns true on the second entry, and with no entries it returns false. The boxed result
     * is never null.
     */
    Boolean getIsDiagnostic() {
        for (OncoPubMedInfo info : data.getPubMedInfos()) {
            if (info.isDiagnostic()) {
                return true;
            }
        }
        return false;
    }

    Boolean getIsTherapeutic() {
        for (OncoPubMedInfo info : data.getPubMedInfos()) {
            if (info.isTherapeutic()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either outcome counts: a single entry with only a bad prognostic outcome gives true.
     */
    Boolean getIsPrognostic() {
        for (OncoPubMedInfo info : data.getPubMedInfos()) {
            if (info.isHasBadPrognosticOutcome() || info.isHasGoodPrognosticOutcome()) {
                return true;
            }
        }
        return false;
    }

    abstract Collection<String> getWHOCancerTypes();

    abstract Collection<String> getOncoTreeCancerTypes();

    public OncologyData getData() {
        return data;
    }
}
