/*
 * Call data for a sample's deleted calls: initVGs loads the deleted copy-number and SNP calls,
 * with their notes, interpretations and audit logs, from the sample's genome data, and gives each
 * other per-region attribute an empty mutable genome for the organism. addDetail puts a call back
 * into these tables, attaches an audit note and reports the insertion as a Change. Updates to
 * overlapping AOH regions are turned off.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.collections.genome.GenomeData;
import bd.domainentities.core.Sample;
import bd.nexus.VcfFilterTag;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionLists;

public class DeletedCallData extends SampleCallData {

	/**
	 * Only the sample, organism, version and genome data are passed on; every other superclass
	 * input is null or false.
	 */
	public DeletedCallData(Sample sample, OrganismInfo organism, String verNo, SampleVGs vgs) {
		super(sample, organism, verNo, vgs, null, null, null, false, null, null);
	}

	@Override
	protected void initVGs(SampleVGs vgs) {
		calls = vgs.getDeletedCalls();
		snpCalls = vgs.getDeletedSnpCalls();

		// Sequence variants are not kept for deleted calls, so both sequence variant fields stay
		// null.
		seqVarEvents = null;
		seqVarList = null;
		
		// Attributes that are not stored for deleted calls get new empty genomes built from the
		// organism, so they start with no regions instead of being null.
		aberrantCellFractions = new ValuedGenome(organism, ValuedRegionLists.<Number> createEmpty(organism)).asMutable();
		mosaicCalls = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		confidenceScores = new ValuedGenome(organism, ValuedRegionLists.<Number> createEmpty(organism)).asMutable();
		notes = vgs.getDeletedNotes();
		variantInterp = vgs.getDeletedVariantInterp();
		cnAuditLogs = vgs.getDeletedAuditLogs();
		cnMarkedEvents = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		classifications = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		preclassifications = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		acmgScoreValues = new ValuedGenome(organism, ValuedRegionLists.<Number[]> createEmpty(organism)).asMutable();
		relevantGenes = new ValuedGenome(organism, ValuedRegionLists.<String> createEmpty(organism)).asMutable();
		cnVcfFilterTags = new ValuedGenome(organism, ValuedRegionLists.<VcfFilterTag[]> createEmpty(organism)).asMutable();
		snpAberrantCellFractions = new ValuedGenome(organism, ValuedRegionLists.<Number> createEmpty(organism)).asMutable();
		snpMosaicCalls = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		snpNotes = vgs.getDeletedSnpNotes();
		snpVariantInterp = vgs.getDeletedSnpVariantInterp();
		snpAuditLogs = vgs.getDeletedSnpAuditLogs();
		snpMarkedEvents = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		snpClassifications = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		snpPreclassifications = new ValuedGenome(organism, ValuedRegionLists.<Boolean> createEmpty(organism)).asMutable();
		snpRelevantGenes = new ValuedGenome(organism, ValuedRegionLists.<String> createEmpty(organism)).asMutable();

		// Sequence Annotations / Comments
		seqVarNotesAndClassifications = GenomeData.empty();
	}
	
	@Override
	protected Change updateOverlappingAOH(ChromosomeRegion reg) { return Change.EMPTY_CHANGE; }
	
	@SuppressWarnings("UnusedDeclaration")
	public Change addDetail(int index, CallDetails cd, String actionName) {
		allDetails.add(index, cd);

		ValuedRegion<Integer> reg = (ValuedRegion) new IntRegion(cd.region, cd.value);
		int callIndex = -1;

		switch (cd.callType) {
		case CN:
			callIndex = calls.get(cd.region.chromosome()).size();
			cd.callIndex = callIndex;
			// Accepted and unused filter tags are passed together as one serialized value.
			insertVG(cd.callType, callIndex, reg, cd.notes, cd.variantInterpretation, cd.audit, cd.eventMarked, cd.mosaic, cd.classifier,
					cd.preclassification, cd.acmgInterpretation, cd.relevantGenes, VcfFilterTag.serializeSetWithAddition(cd.acceptedVcfFilterTags, cd.unusedVcfFilterTags));
			updateOverlappingAOH(reg.getRegion());
			break;
		case SNP:
			callIndex = snpCalls.get(cd.region.chromosome()).size();
			cd.callIndex = callIndex;
			insertVG(cd.callType, callIndex, reg, cd.notes, cd.variantInterpretation, cd.audit, cd.eventMarked, cd.mosaic, cd.classifier,
					cd.preclassification, cd.acmgInterpretation, cd.relevantGenes, VcfFilterTag.serializeSetWithAddition(cd.acceptedVcfFilterTags, cd.unusedVcfFilterTags));
			break;
		// Sequence-variant details are rejected, and any other unknown type raises an
		// IllegalStateException that names the type.
		case SEQVAR:
			// SEQ-VAR-TBC: seqVar event addition
			throw new UnsupportedOperationException("SEQ-VAR-TBC: addDetail() not yet implemented for SeqVar");
		default:
			throw new IllegalStateException("" + cd.callType);
		}
		// Add an audit message about the add:
		NoteElement n = NoteElement.createNoteElement(String.format("%s call region at %s removed %s", cd.strValue(), cd.region, actionName));
		cd.addAudit(n);
		updateAudits(cd);

		// Reports the display index, not the per-chromosome call index.
		return Change.addedIndex(index);

	}


}
