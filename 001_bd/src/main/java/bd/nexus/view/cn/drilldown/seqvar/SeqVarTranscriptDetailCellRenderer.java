package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.organsim.GeneTranscriptRecord;

/**
 * Static helpers that choose a call's primary transcript and derive its display values and links.
 */
public class SeqVarTranscriptDetailCellRenderer {

    /**
     * Operates on the call's primary transcript and tries to derive a URL to the HGVSC record.
     * @param det the call
     */

    public static String getHgvscUrlOrNull(CallDetails det) {
        IAEVariant v = det.sequenceVariant;
        if (v != null) {
            IAETranscript t = det.primaryTranscript;
            // primaryTranscript is dereferenced without a null check, so it must be set whenever
            // sequenceVariant is.
            if (t.hasHgvsc()) {
                SeqVarTranscriptsPopup.TranscriptSource src = getTranscriptSource(v, t);
                // src may be null here when the transcript is in neither source list; it is passed
                // on as is.
                return SeqVarTranscriptsPopup.getHgvscURL(t.getHgvsc(), src);
            }
        }
        return null;
    }

    /**
     * Operates on the call's primary transcript and tries to derive a URL to the Protein ID.
     *
     * @param det      the call
     */
    public static String getProteinUrlOrNull(CallDetails det, OrganismInfo organism) {
        IAEVariant v = det.sequenceVariant;
        if (v != null) {
            IAETranscript t = det.primaryTranscript;
            if (t.hasProteinId()) {
                SeqVarTranscriptsPopup.TranscriptSource src = getTranscriptSource(v, t);
                // A transcript that belongs to neither source list gives no protein link.
                return src != null ? SeqVarTranscriptsPopup.getProteinURL(t.getProteinId(), src, organism.build()) : null;
            }
        }
        return null;
    }

    /**
     * Returns the cell value for a transcript cell of the call's primary transcript. Columns not related to transcript
     * will fail.
     *
     * @param columnIdentifier column which is applicable for display on the drilldown.
     */
    public static Object getColumnValue(CallDetails call, ColumnIdentifier columnIdentifier) {
        // Only SV_TRANSCRIPTS_* identifiers are accepted; any other column throws
        // UnsupportedOperationException.
        return getTranscriptValue(call.primaryTranscript, columnIdentifier);
    }


    private static Object getTranscriptValue(IAETranscript transcript, ColumnIdentifier colId) {
        switch (colId) {
            case SV_TRANSCRIPTS_ID:
                return transcript.getTranscript();
            case SV_TRANSCRIPTS_HGNC:
                return transcript.getHgnc();
            case SV_TRANSCRIPTS_HGVSC:
                // Only the text after the last colon is shown, e.g. "NM_000001.1:c.123A>G"
                // displays as "c.123A>G".
                return getHgvsToDisplay(transcript.getHgvsc());
            case SV_TRANSCRIPTS_HGVSP:
                return getHgvsToDisplay(transcript.getHgvsp());
            case SV_TRANSCRIPTS_CODONS:
                return transcript.getCodons();
            case SV_TRANSCRIPTS_CONSEQUENCE:
                // A null value is returned when there is no consequence, so the cell renders
                // empty.
                return transcript.hasConsequence() ? new SeqVarConsequenceCellRenderer.CellValue(transcript.getConsequence()) : null;
            case SV_TRANSCRIPTS_PROTEIN_ID:
                return transcript.getProteinId();
            case SV_TRANSCRIPTS_AMINO_ACIDS:
                return transcript.getAminoAcids();
            case SV_TRANSCRIPTS_PROTEIN_POSITION:
                return transcript.getProteinPos();
            case SV_TRANSCRIPTS_CDS_POSITION:
                return transcript.getCdsPos();
            case SV_TRANSCRIPTS_CDNA_POSITION:
                return transcript.getCDnaPos();
            case SV_TRANSCRIPTS_EXONS:
                return transcript.getExons();
            default:
                throw new UnsupportedOperationException("Cannot find value for non-transcript-value column " + colId);
        }

    }

    private static String getHgvsToDisplay(String hgvs) {
        if (hgvs == null) {
            // An absent HGVS value shows as an empty cell instead of null.
            return "";
        }
        String[] hgvsElements = hgvs.split(":");

        // The actual substitution is the last element
        return hgvsElements[hgvsElements.length - 1];
    }

    /**
     * Retrieves the transcript that will be displayed in the table. The algorithm:
     * <ol>
     *     <li>Looks for the saved transcript first
     *     <li>Then try the user-defined "canonical transcript" list
     *     <li>Use the variant-provided canonical transcript if it is the only one (RefSeq first, then Ensembl)
     *     <li>If all else fails, return the most interesting transcript from the canonical ones, or from the entire
     *     list if there are none
     * </ol>
     *
     * @param callDetails the event to process
     * @return a valid transcript, from the {@code callDetails}. Does not access the database or do any related effort.
     */
    public static IAETranscript getTranscriptToDisplay(CallDetails callDetails, OrganismInfo organism) {
        // vars
        String savedTranscriptDet = callDetails.selectedTranscriptDet;
        // The variant must be non-null; each step below reads its transcripts directly.
        IAEVariant var = callDetails.sequenceVariant;
        List<IAETranscript> refseqCanons = getCanonical(var.getTranscripts().getRefSeq());
        List<IAETranscript> ensemblCanons = getCanonical(var.getTranscripts().getEnsembl());

        // first try to match stored info
        IAETranscript result = getSavedTranscript(savedTranscriptDet, var);
        // Each step runs only when every earlier step found nothing, so a saved choice always wins
        // over every automatic rule.
        if (result == null) {
            // Match organism-defined canonical transcripts against the event's transcripts.
            result = matchUserDefinedCanonicalTranscript(organism, var);
        }
        if (result == null) {
            // Use the 1-and-only canonical transcript.
            result = getDefaultCanonical(refseqCanons, ensemblCanons);
        }
        if (result == null) {
            // Go nuclear
            List<IAETranscript> candidates = new ArrayList<>();
            // Canonical transcripts restrict the pool whenever any exist; the whole transcript
            // list is used only when neither source flags one.
            if (refseqCanons.isEmpty() && ensemblCanons.isEmpty()) {
                candidates.addAll(var.getAllTranscripts());
            } else {
                candidates.addAll(refseqCanons);
                candidates.addAll(ensemblCanons);
            }
            result = getMostInterestingTranscript(candidates, organism);
        }
        if (result == null) {
            // Callers never get null; an empty placeholder stands in when the variant has no
            // candidate at all.
            return IAETranscript.EMPTY;
        }
        return result;
    }

    //
    // Matching the stored transcript
    //
    private static IAETranscript getSavedTranscript(String savedTranscriptOrNull, IAEVariant variant) {
        if (savedTranscriptOrNull == null) {
            return null;
        }
        // The saved name is compared to the full versioned transcript name; a saved name whose
        // version differs finds no match.
        return findTranscriptName(savedTranscriptOrNull, variant.getAllTranscripts());
    }


    //
    // Transcript source lookup
    //
    private static SeqVarTranscriptsPopup.TranscriptSource getTranscriptSource(IAEVariant v, IAETranscript t) {
        List<IAETranscript> ensembl = v.getTranscripts().getEnsembl();
        List<IAETranscript> refseq = v.getTranscripts().getRefSeq();
        // Ensembl is checked first, so a transcript present in both lists is reported as Ensembl.
        if (ensembl.contains(t)) {
            return SeqVarTranscriptsPopup.TranscriptSource.ENSEMBL;
        } else if (refseq.contains(t)) {
            return SeqVarTranscriptsPopup.TranscriptSource.REFSEQ;
        } else {
            // transcript belongs to neither source
            return null;
        }
    }

    private static IAETranscript findTranscriptName(String toFind, List<IAETranscript> list) {
        for (IAETranscript t : list) {
            if (toFind.equals(t.getTranscript())) {
                return t;
            }
        }
        return null;
    }

    //
    // User-defined list matching.
    //

    // Note: uses the CGHlib canonical transcript definitions of the organism.
    private static IAETranscript matchUserDefinedCanonicalTranscript(OrganismInfo organism, IAEVariant variant) {
        // User-defined canonical transcripts. Take all genes, sort transcripts
        // into a structure for matching
        CanonicalGeneTranscriptData canons = organism.getGeneCanonicalTranscript();
        Map<String, Map<String, IAETranscript>> consolidatedTranscripts = new HashMap<>();
        for (IAETranscript transcript : variant.getAllTranscripts()) {
            String gene = transcript.getHgnc();
            // Transcripts are grouped by gene and keyed without their version, so canonical names
            // from the organism match whatever version the variant carries. If two transcripts in
            // a gene share a versionless name, the last one wins.
            Map<String, IAETranscript> set = consolidatedTranscripts.getOrDefault(gene, new HashMap<>());
            set.put(transcript.getTranscriptWithoutVer(), transcript);
            // getOrDefault returns a new, unstored map for an unseen gene; putIfAbsent stores it
            // so later transcripts of that gene land in the same map.
            consolidatedTranscripts.putIfAbsent(gene, set);
        }
        // match gene::transcript pairs to events
        List<IAETranscript> allMatchedTranscripts = new ArrayList<>();
        for (Map.Entry<String, Map<String, IAETranscript>> entry : consolidatedTranscripts.entrySet()) {
            Collection<String> canonicalTranscripts = canons.lookup(entry.getKey());
            Map<String, IAETranscript> eventTranscripts = entry.getValue();
            for (String canon : canonicalTranscripts) {
                if (eventTranscripts.containsKey(canon)) {
                    allMatchedTranscripts.add(eventTranscripts.get(canon));
                }
            }
        }
        // Several genes can each contribute matches; interest level, then region length, breaks
        // the tie.
        return getMostInterestingTranscript(allMatchedTranscripts, organism);
    }


    //
    // Variant's "official" canonical
    //
    private static IAETranscript getDefaultCanonical(List<IAETranscript> refseqCanons, List<IAETranscript> ensemblCanons) {
        // A single RefSeq canonical wins. Ensembl is used only when RefSeq has none, so two or
        // more RefSeq canonicals give null even if Ensembl has exactly one.
        if (refseqCanons.size() == 1) {
            return refseqCanons.get(0);
        } else if (refseqCanons.isEmpty() && ensemblCanons.size() == 1) {
            return ensemblCanons.get(0);
        }
        return null;
    }

    private static List<IAETranscript> getCanonical(List<IAETranscript> transcripts) {
        List<IAETranscript> result = new ArrayList<>();
        for (IAETranscript t : transcripts) {
            // A transcript with no canonical flag counts as non-canonical.
            if (t.hasIsCanonical() && t.getIsCanonical()) {
                result.add(t);
            }
        }
        return result;
    }

    //
    // Key process : select the transcript of highest interest, followed by the longest region for this transcript.
    //

    private static IAETranscript getMostInterestingTranscript(List<IAETranscript> candidates, OrganismInfo organism) {
        List<IAETranscript> mostImportant = getMostInterestingTranscripts(candidates);
        IAETranscript result = null;
        if (!mostImportant.isEmpty()) {
            result = getLongestTranscript(mostImportant, organism);
            // When no candidate has a known region length, the first of the top-interest
            // transcripts in list order is taken.
            if (result == null) {
                result = mostImportant.get(0);
            }
        }
        return result;
    }

    /**
     * Finds high-priority transcripts in the list. Uses the basic interest emitter
     */
    private static List<IAETranscript> getMostInterestingTranscripts(List<IAETranscript> candidates) {
        return getMostInterestingTranscripts(candidates, SeqVarInterestLevels::calcInterestLevel);
    }

    /**
     * Finds all the transcripts of highest interest
     */
    public static List<IAETranscript> getMostInterestingTranscripts(List<IAETranscript> candidates, SeqVarInterestLevels.InterestEmitter emitter) {
        Comparator<SeqVarInterestLevels.InterestLevel> cmp = SeqVarInterestLevels.interestComparator();
        Iterator<IAETranscript> candidateIterator = candidates.iterator();
        List<IAETranscript> resultList = new ArrayList<>();
        // Starting at NOT_INTERESTING means transcripts at that level are still kept when nothing
        // ranks higher. A null interest skips the transcript, so an all-null list gives an empty
        // result.
        SeqVarInterestLevels.InterestLevel highestInterest = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
        while (candidateIterator.hasNext()) {
            IAETranscript currentTranscript = candidateIterator.next();
            SeqVarInterestLevels.InterestLevel currentInterest = emitter.getInterest(currentTranscript);
            if (currentInterest != null) {
                int cmpResult = cmp.compare(currentInterest, highestInterest);
                if (cmpResult == 0) {
                    // len test will be applied later
                    resultList.add(currentTranscript);
                } else if (cmpResult > 0) {
                    // A strictly higher level discards every earlier candidate; equal levels
                    // accumulate for the length tie-break.
                    resultList.clear();
                    resultList.add(currentTranscript);
                    highestInterest = currentInterest;
                }
            }
        }
        return resultList;
    }

    /**
     * Selects the longest one from the list, by the organism's transcript region length.
     * Returns null if none of the transcripts has a known region.
     */
    public static IAETranscript getLongestTranscript(List<IAETranscript> transcripts, OrganismInfo organismInfo) {
        IAETranscript result = null;
        // Comparison is strict and starts at 0, so ties keep the first transcript and a
        // zero-length region is never chosen.
        double longest = 0.0;
        for (IAETranscript t : transcripts) {
            // Transcripts whose gene is unknown to the organism are skipped rather than looked up.
            if (organismInfo.getGeneNames().contains(t.getHgnc())) {
                GeneTranscriptRecord record =
                        organismInfo.getTranscriptRecordOrNull(t.getHgnc(), stripTranscriptVersion(t.getTranscript()));
                if (record != null) {
                    double tlen = record.getRegion().length();
                    if (tlen > longest) {
                        longest = tlen;
                        result = t;
                    }
                }
            }
        }
        return result;
    }

    private static String stripTranscriptVersion(String transcriptName) {
        // Drops everything from the first dot on, e.g. "NM_000001.3" becomes "NM_000001"; a name
        // without a dot is unchanged.
        return transcriptName.split("\\.")[0];
    }
}
