/*
 * Wraps a constitutional DTO for the knowledge-base forms, exposing the evidence rating and audit
 * as properties and the data's collections in observable form. Each collection getter casts what
 * the data object returns. That cast only works after the collections have been replaced by
 * observable ones, as ConstitutionalKbEventPane.makeDtoObservable does before forms connect to
 * them.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.Audit;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.GeneInfo;
import bd.kb.domain.Phenotype;
import bd.kb.domain.PubMedInfo;
import bd.kb.dto.ConstitutionalDto;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

public class ConstitEventKbModelProperties extends EventKbModelProperties<ConstitutionalDto, ConstitutionalData> {

	private final IntegerProperty evidenceRating;
	private final ReadOnlyObjectProperty<Audit> auditProperty;

	ConstitEventKbModelProperties(ConstitutionalDto dto) throws NoSuchMethodException {
		super(dto);
		// The rating is read from the data object, while the audit comes from the DTO itself and
		// is exposed read-only.
		evidenceRating = createIntegerProperty(data, "evidenceRating");
		auditProperty = createReadOnlyObjectProperty(dto, "audit");
	}

	@Override
	ConstitutionalData getData(ConstitutionalDto model) {
		return model.getData();
	}

	ObservableList<String> getInheritanceMode() {
		// Fails with ClassCastException if the data still holds a plain list.
		return (ObservableList<String>) data.getInheritanceMode();
	}

	ObservableList<PubMedInfo> getPubMedReferences() {
		return (ObservableList<PubMedInfo>) data.getPubMedReferences();
	}

	public ObservableList<ExampleCaseInfo> getExampleCases() {
		return (ObservableList<ExampleCaseInfo>) data.getExampleCases();
	}

	ObservableSet<Phenotype> getPhenotypes() {
		return (ObservableSet<Phenotype>) data.getPhenotypes();
	}

	ObservableList<GeneInfo> getRelevantGenes() {
		return (ObservableList<GeneInfo>) data.getRelevantGenes();
	}

	public IntegerProperty getEvidenceRating() {
		return evidenceRating;
	}

	public ReadOnlyObjectProperty<Audit> getAuditProperty() {
		return auditProperty;
	}
}
