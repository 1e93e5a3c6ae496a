/*
 * Builds the cell values for the in silico columns of a sequence-variant drilldown table, choosing
 * a value class by column id. Score columns get only the numeric display score, which may be null,
 * while prediction columns get the cell value object itself. Each cell value keeps a list of
 * predictor entries, orders itself against other cells by its first entry, and renders all entries
 * as one HTML line coloured by interest level. Transcript-based predictors take their entries from
 * the call's primary transcript list and rank them by a number that combines interest or
 * prediction rank with the raw score.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.MutationAssessorHelper;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.InSilicoKeys;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels.InterestLevel;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarInSilicoCellRenderer extends SeqVarPopupCellRenderer {
	/**
	 * Shared by all cell values here; formats scores to three decimals, so 0.5 becomes "0.500".
	 */
	private static DecimalFormat numFormat = new DecimalFormat("0.000");
	
	/**
	 * Score columns return the Double from getDisplayScore, which is null when the transcript has
	 * no score, so callers must accept a null cell value; any column not listed throws.
	 */
	public static Object newCellValue(CallDetails call, ColumnIdentifier colId, OrganismInfo org) {
		IAEVariant variant = call.sequenceVariant;
		Object cellValue;
		switch (colId) {
			case SV_INSILICO_MUT_ASSESSOR: cellValue = new MutAssessorCellValue(call, variant, org); break;
			case SV_INSILICO_METASVM: cellValue = new MetaSVMCellValue(variant); break;
			case SV_INSILICO_METALR: cellValue = new MetaLRCellValue(variant); break;
			case SV_TRANSCRIPTS_POLYPHEN_SCORE: cellValue=new PolyPhenCellValue(call, org).getDisplayScore(); break;
			case SV_TRANSCRIPTS_POLYPHEN_PREDICTION: cellValue = new PolyPhenCellValue(call, org); break;
			case SV_TRANSCRIPTS_SIFT_SCORE: cellValue = new SIFTCellValue(call, org).getDisplayScore(); break;
			case SV_TRANSCRIPTS_SIFT_PREDICTION: cellValue = new SIFTCellValue(call, org); break;  
			case SV_INSILICO_FATHMM_PREDICTION:  cellValue = new FATHMMCellValue(call, org); break;
			case SV_INSILICO_FATHMM_SCORE:		 cellValue = new FATHMMCellValue(call, org).getDisplayScore(); break;
			default:
				throw new IllegalArgumentException("Unexpected SeqVar column (" + colId.getName() + ")");
		}
		return cellValue;
	}
	

	/**
	 * Subclasses must assign vals in their constructor, because compareTo, toString and
	 * getCellText all read it without a null check.
	 */
	public abstract static class InSilicoCellValue<T> extends CellValue {
		protected List<T> vals;

		InSilicoCellValue(IAEVariant variant) {
			super(variant);
		}
		
		protected abstract Comparator<T> getComparator();

		public abstract String getValText(T val);
		public abstract InterestLevel getValInterest(T val);

		@Override
		Color getForegroundColor(boolean isSelected, Color defaultColor) { // for in silico scores & predictions 
			return defaultColor; 
		}							  
		
		@Override
		public int compareTo(CellValue other) {
			// Cells with no entries sort before cells with entries; otherwise only the first entry
			// of each list is compared, so the list order chosen by each subclass decides the
			// result.
			if (other instanceof InSilicoCellValue<?>) {
				InSilicoCellValue<T> that = (InSilicoCellValue<T>) other;
				if (vals.isEmpty() && that.vals.isEmpty()) return 0;
				if (vals.isEmpty() && !that.vals.isEmpty()) return -1;
				if (!vals.isEmpty() && that.vals.isEmpty()) return 1;
				// TODO should probably sort by all, not just first one i.e. sort two same entries by first then equal scores are differentiate by second etc.  
				return getComparator().compare(vals.get(0), that.vals.get(0));
			} else {
				// Any other kind of cell value is treated as greater than this one.
				return -1;
			}
		}
				
		@Override
		public String toString() {
			// Equal texts are listed once, so two entries both giving "X(0.500)" show a single
			// "X(0.500)".
			return vals.stream().map(this::getValText).distinct().collect(Collectors.joining(", "));
		}

		@Override
		String getCellText(boolean isSelected) {
			if (!vals.isEmpty()) {
				StringBuilder builder = new StringBuilder();
				builder.append("<html><nobr>");
				builder.append(
					vals.stream().map(val -> {
						StringBuilder subBuilder = new StringBuilder();
						InterestLevel interest = getValInterest(val);
						String hexstr = isSelected ? SeqVarPopupCellRenderer.hexLightColorOf(interest) 
								                   : SeqVarPopupCellRenderer.hexColorOf(interest);
						subBuilder.append("<font color="); subBuilder.append(hexstr); subBuilder.append(">");
						subBuilder.append(getValText(val));
						subBuilder.append("</font>");
						return subBuilder.toString();
					}).distinct().collect(Collectors.joining(", "))
				);
				// The nobr tag keeps all entries on a single line in the cell.
				builder.append("</nobr></html>");
				return builder.toString();
			} else {
				return "";
			}
		}
	}

	public static class MutAssessorCellValue extends InSilicoCellValue<BDIMutAssessor> {
		MutAssessorCellValue(CallDetails det, IAEVariant variant, OrganismInfo org) { 
			super(variant);
			// The list is used in the order the helper returns and is not sorted here.
			this.vals = MutationAssessorHelper.getMutationAssessorsToShow(det, org);
		}
		
		public List<BDIMutAssessor> getVals() { return vals; }
		
		@Override
		public String getValText(BDIMutAssessor val) {
			String label = InSilicoKeys.getMutAssessorLabel(val.getPrediction());
			String transLabel = "";
			if (val.getAssociatedTranscript() != null) {
				transLabel = ": " + val.getAssociatedTranscript().getTranscript();
			}
			// With a transcript this reads like "label(0.123: T1)", and without one like
			// "label(0.123)".
			return label + "(" + numFormat.format(val.getScore()) + transLabel + ")";
		}

		@Override
		public InterestLevel getValInterest(BDIMutAssessor val) { 
			return InSilicoKeys.getMutAssessorInterest(val.getPrediction());
		}

		@Override
		protected Comparator<BDIMutAssessor> getComparator() {
			return MutationAssessorHelper.comparator;
		}
	}

	public static class MetaSVMCellValue extends InSilicoCellValue<BDIMetaSVM> {
		private static Comparator<BDIMetaSVM> comparator = new Comparator<BDIMetaSVM>() {
			@Override
			public int compare(BDIMetaSVM o1, BDIMetaSVM o2) {
				return Double.compare(o1.getScore(), o2.getScore());
			}
		};
		
		MetaSVMCellValue(IAEVariant variant) {
			super(variant);
			// The list is copied before sorting so the variant's own list keeps its order; after
			// sorting by ascending score, the lowest score is first and drives compareTo.
			this.vals = new ArrayList<>(variant.getInSilico().getMetaSVMs());
			Collections.sort(this.vals, getComparator());
		}
		
		@Override
		protected Comparator<BDIMetaSVM> getComparator() { return comparator; }

		@Override
		public String getValText(BDIMetaSVM val) {
			String label = InSilicoKeys.getMetaSVMLabel(val.getPrediction());
			return label + "(" + numFormat.format(val.getScore()) + ")";
		}

		@Override
		public InterestLevel getValInterest(BDIMetaSVM val) {
			return InSilicoKeys.getMetaSVMInterest(val.getPrediction());
		}
		
	}		

	public static class MetaLRCellValue extends InSilicoCellValue<BDIMetaLR> {
		private static Comparator<BDIMetaLR> comparator = new Comparator<BDIMetaLR>() {
			@Override
			public int compare(BDIMetaLR o1, BDIMetaLR o2) {
				return Double.compare(o1.getScore(), o2.getScore());
			}
		};

		MetaLRCellValue(IAEVariant variant) {
			super(variant);
			// Same as for MetaSVM: copied, then sorted ascending by score so the lowest score is
			// compared first.
			this.vals = new ArrayList<>(variant.getInSilico().getMetaLRs());
			Collections.sort(this.vals, getComparator());
		}

		@Override
		protected Comparator<BDIMetaLR> getComparator() { return comparator; }

		@Override
		public String getValText(BDIMetaLR val) {
			String predStr = InSilicoKeys.getMetaLRLabel(val.getPrediction());
			return predStr + "(" + numFormat.format(val.getScore()) + ")";
		}

		@Override
		public InterestLevel getValInterest(BDIMetaLR val) { 
			return InSilicoKeys.getMetaLRInterest(val.getPrediction());
		}
		
	}

	/**
	 * Base for in silico predictors whose scores and predictions are read from the call's primary transcript.
	 */
	public static abstract class TranscriptBasedScoredPredictorCellValue extends InSilicoCellValue<IAETranscript> {
		/**
		 * Multiplies an ordinal so it outweighs the raw score: ordinal 2 with score 0.8 gives
		 * 20.8, above ordinal 1 with score 0.99 at 10.99, provided scores stay under 10.
		 */
		protected static final float INTEREST_WEIGHT = 10;
		
		TranscriptBasedScoredPredictorCellValue(CallDetails det, IAEVariant v, OrganismInfo org) {
			super(v);
			// The first entry of this list is what getMostImportantTranscript, getDisplayScore and
			// compareTo use.
			this.vals = det.getPrimaryTranscriptAsList();
		}
		
		@Override
		protected Comparator<IAETranscript> getComparator() {
			// Ascending order by ranking score, so an entry with a higher combined number compares
			// as greater.
			return Comparator.comparingDouble(this::getRankingScore);
		}
		
		Double getRankingScore(IAETranscript t) {
			// Entries without a score fall back to getDefaultScore, -1.0 unless overridden, which
			// places them below any entry whose ranking is zero or more.
			return hasRawScore(t) ? getRawScore(t) : getDefaultScore();
		}
		
		abstract boolean hasRawScore(IAETranscript transcript);
		abstract Double getRawScore(IAETranscript transcript);
		
		/** Value returned by getRankingScore when there is no in-silico score for the given transcript - default implementation is -1.0 but override if more appropriate */   
		protected double getDefaultScore() { return -1.0; }
		
		/** Score shown to the user: the raw score of the most important transcript, or null if it has none. */
		public Double getDisplayScore() {
			// When vals is empty this is IAETranscript.EMPTY, whose score check then decides
			// whether null is returned.
			IAETranscript t = getMostImportantTranscript();
			return hasRawScore(t) ? getRawScore(t) : null;
		}

		public InterestLevel getMostInterest() {
			// Same transcript as getDisplayScore, so colour and shown score always come from one
			// entry.
			return getValInterest(getMostImportantTranscript());
		}
		
		public IAETranscript getMostImportantTranscript() {
			if (!vals.isEmpty()) {
				return vals.get(0);
			} else {
				return IAETranscript.EMPTY;
			}
		}
		
	}
	
	public static class PolyPhenCellValue extends TranscriptBasedScoredPredictorCellValue {
		PolyPhenCellValue(CallDetails call, OrganismInfo organismInfo) {
			super(call, call.sequenceVariant, organismInfo);
		}

		@Override 
		Double getRawScore(IAETranscript t) {
			return t.getPolyPhenScore(); 
		}
		
		@Override
		boolean hasRawScore(IAETranscript t) {
			return t.hasPolyPhenScore();
		}

		@Override 
		public String getValText(IAETranscript val) { 
			return val.hasPolyPhenPrediction() ? SeqVarInterestLevels.predictionOrConsequenceName(val.getPolyPhenPrediction(), false) + "(" + val.getTranscript() + ")" : "";
		}

		@Override 
		public InterestLevel getValInterest(IAETranscript val) { 
			// Without a prediction the level is NOT_INTERESTING, and getRankingScore then uses
			// that level's ordinal.
			return val.hasPolyPhenPrediction() ? SeqVarInterestLevels.calcInterestLevelOfPolyPhenPrediction(val.getPolyPhenPrediction()) : InterestLevel.NOT_INTERESTING;
		}

		@Override 
		Double getRankingScore(IAETranscript t) {
			// Adds the interest level of the prediction to the raw score, e.g. ordinal 1 and score
			// 0.6 give 10 + 0.6 = 10.6; without a score it is -1.0.
			return hasRawScore(t) ? getValInterest(t).ordinal() * INTEREST_WEIGHT + getRawScore(t) : getDefaultScore();
		}		
	}

	public static class SIFTCellValue extends TranscriptBasedScoredPredictorCellValue {
		SIFTCellValue(CallDetails call, OrganismInfo organismInfo) {
			super(call, call.sequenceVariant, organismInfo);
		}
		
		@Override 
		Double getRankingScore(IAETranscript t) {
			// Uses the prediction rank rather than the interest level, and inverts the score, so a
			// lower raw score ranks higher: rank 1 with score 0.02 gives 10 + 0.98 = 10.98.
			return hasRawScore(t) ? getRankOrdinal(t) * INTEREST_WEIGHT + (1 - getRawScore(t)) : getDefaultScore();
		}
		
		private int getRankOrdinal(IAETranscript t) {
			// Without a prediction the rank is -1, so a scored entry lands near -10, e.g. score
			// 0.3 gives -10 + 0.7 = -9.3, below the -1.0 used for unscored entries.
			return t.hasSiftPrediction() ? SeqVarInterestLevels.getPredictionRankOrdinal(t.getSiftPrediction()) : -1;
		}
		
		@Override
		Double getRawScore(IAETranscript t) {
			return t.getSiftScore();
		}

		@Override boolean hasRawScore(IAETranscript t) {
			return t.hasSiftScore();
		}

		@Override
		public String getValText(IAETranscript val) { 
			// Returns an empty string without a prediction, so the cell shows an empty coloured
			// span for that entry.
			return val.hasSiftPrediction() ? SeqVarInterestLevels.predictionOrConsequenceName(val.getSiftPrediction(), false) + "(" + val.getTranscript() + ")" : "";
		}

		@Override
		public InterestLevel getValInterest(IAETranscript val) {
			return val.hasSiftPrediction() ? SeqVarInterestLevels.calcInterestLevelOfSiftPrediction(val.getSiftPrediction()) : InterestLevel.NOT_INTERESTING;
		}
		
	}	

	public static class FATHMMCellValue extends TranscriptBasedScoredPredictorCellValue {
		FATHMMCellValue(CallDetails call, OrganismInfo organismInfo) {
			super(call, call.sequenceVariant, organismInfo);
		}

		@Override
		Double getRawScore(IAETranscript t) {
			// FATHMM keeps the base ranking, which is just this raw score or -1.0 when absent,
			// with no interest weighting.
			return t.getFathmmScore();
		}

		@Override
		boolean hasRawScore(IAETranscript t) {
			return t.hasFathmmScore();
		}

		@Override
		public String getValText(IAETranscript val) {
			// Like the other transcript predictors, the text names the transcript after the label
			// and is empty when there is no prediction.
			return val.hasFathmmPrediction() ? InSilicoKeys.getFathmmLabel(val.getFathmmPrediction()) + "(" + val.getTranscript() + ")" : "";
		}

		@Override
		public InterestLevel getValInterest(IAETranscript val) {
			// Uses the same presence check as getValText, so an entry with no text is always
			// NOT_INTERESTING.
			return val.hasFathmmPrediction() ? InSilicoKeys.getFathmmInterest(val.getFathmmPrediction()) : InterestLevel.NOT_INTERESTING;
		}
		
	}
	

}
