/*
 * Holds values prepared ahead of time so later steps in the drilldown package can read them
 * through package-private getters. Instances come from the builder that Lombok's @Builder
 * generates, so any field the builder isn't given stays null. Only the temp-file getter wraps its
 * value in an Optional, making an unset path show up as empty; every other getter returns its
 * field exactly as stored.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.GuidelineVariantDbRow;
import bd.domainentities.core.Note;
import bd.domainentities.core.SvData;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import scala.collection.Iterator;

/**
 * A set of objects and precomputed data.
 */
@Builder
public class SampleUnstagePreconvertedData {
	private Path seqVarTempFile;
	private GenomeData seqVarNotesAndClassification;
	/**
	 * A Scala iterator, so whoever reads it consumes it once, as it advances.
	 */
	private Iterator<SvData.SvTuple> svExtensions;
	private String guidelineVariantsName;
	private List<GuidelineVariantDbRow> guidelineVariantsRows;
	private Note[] guidelineVariantsAudits;

	Optional<Path> getSeqVarTempFile() {
		return Optional.ofNullable(seqVarTempFile);
	}

	GenomeData getSeqVarNotesAndClassification() {
		return seqVarNotesAndClassification;
	}

	Iterator<SvData.SvTuple> getSvExtensions() {
		return svExtensions;
	}

	String getGuidelineVariantsName() {
		return guidelineVariantsName;
	}

	List<GuidelineVariantDbRow> getGuidelineVariantsRows() {
		return guidelineVariantsRows;
	}

	Note[] getGuidelineVariantsAudits() {
		return guidelineVariantsAudits;
	}
}
