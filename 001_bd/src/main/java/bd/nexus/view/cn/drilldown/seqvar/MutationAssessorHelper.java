/*
 * Gathers the Mutation Assessor results for a call's sequence variant and sorts them by score. It
 * takes the entries from the variant's in-silico data and adds one more built from the primary
 * transcript.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;

public class MutationAssessorHelper {
    
    /**
     * Sorts in ascending order of getScore, so the lowest-scoring assessor comes first.
     */
    public static Comparator<BDIMutAssessor> comparator = Comparator.comparingDouble(BDIMutAssessor::getScore);
    
    public static List<BDIMutAssessor> getMutationAssessorsToShow(CallDetails det, OrganismInfo org) {
        IAEVariant variant = det.sequenceVariant;
        IAETranscript selectedTrancript = det.primaryTranscript;
        List<BDIMutAssessor> result = getMutationAssessors(variant.getInSilico(), selectedTrancript);
        // Sorting in place is fine because getMutationAssessors returns a new ArrayList on every
        // call.
        result.sort(comparator);
        return result;
    }

    public static List<BDIMutAssessor> getMutationAssessors(BDIInSilico variantInsilico, IAETranscript selectedTrancript) {
        List<BDIMutAssessor> result = new ArrayList<>();
        // A null in-silico block adds nothing, so the list stays empty unless the transcript adds
        // an entry.
        if (variantInsilico != null)
            result.addAll(variantInsilico.getMutAssessors());
        
        // EMPTY is compared by identity, so only that exact sentinel instance is skipped. A
        // transcript with no prediction is also skipped.
        if (selectedTrancript != IAETranscript.EMPTY && selectedTrancript.getMutationAssessorPrediction() != null)
            result.add(new BDIMutAssessor(selectedTrancript));
        
        return result;
        
    }
}
