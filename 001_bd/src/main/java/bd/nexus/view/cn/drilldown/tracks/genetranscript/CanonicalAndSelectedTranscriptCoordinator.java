package bd.nexus.view.cn.drilldown.tracks.genetranscript;

import bd.domainentities.core.NexusUser;
import bd.uiutil.BdProgresslessWorker;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import legacy.bd.cgh.model.CanonicalGeneTranscriptData;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;

import scala.collection.JavaConversions;

/**
 * This class coordinates canonical specifications and the individual user
 * selections of gene transcripts
 */
public class CanonicalAndSelectedTranscriptCoordinator {

    /**
     * All gene to transcript user selections
     */
    private final Map<String, String> selectedTranscripts = new HashMap<>();

    /**
     * Canonical look up table
     */
    private final CanonicalGeneTranscriptData canonicalTranscriptData;

    /**
     * The alias look up table
     */
    private final Map<String, Set<String>> aliasLut;

    /**
     * Stored as a gene's selection to mean every transcript of that gene is shown, so it must not
     * equal a real transcript name.
     */
    public static final String ALL_TRANSCRIPTS_UNION = "ALL_TRANSCRIPTS";

    public CanonicalAndSelectedTranscriptCoordinator(CanonicalGeneTranscriptData canonicalTranscripts, ExplicitAnnotationMap<String> annot) {
        canonicalTranscriptData = canonicalTranscripts;
        // Keys are gene names and values their aliases; a gene with no entry simply gets no alias
        // fallback.
        aliasLut = annot.getAnnotations("Other Aliases");
    }

    /**
     * Sets the gene->transcript selections made by a user. Note that this method
     * does not trigger the selected track change notification.
     *
     * @param loadedTranscripts
     */
    public void setManuallySelectedTranscripts(Map<String, String> loadedTranscripts) {
        // Replaces rather than merges, so genes missing from the loaded map lose any earlier
        // selection.
        selectedTranscripts.clear();
        selectedTranscripts.putAll(loadedTranscripts);
    }

    /**
     * A transcript could be shown because it is:
     *
     * 1. It is the user selected transcript for this gene
     *
     * 2. The union transcript has been selected for this gene
     *
     * 3. There is no user selection, exactly one canonical transcript, and it
     * is the current transcript
     *
     * @param gene
     * @param transcriptName
     */
    public boolean shouldShowTranscript(String gene, String transcriptName) {
        String manualSelection = getSelectedOnly(gene);
        // No selection means the default rule: only a unique canonical transcript, found directly
        // or through aliases, is shown; with none or several, nothing matches.
        if (manualSelection == null) {
            String singleCanonical = getSingleCanonical(gene);
            return Objects.equals(transcriptName, singleCanonical);
        }
        // The union marker is checked before the name match so that it shows every transcript of
        // the gene.
        if (manualSelection.equals(ALL_TRANSCRIPTS_UNION)) {
            return true;
        }
        return manualSelection.equals(transcriptName);
    }

    /**
     * Returns the list of canonical transcripts for the gene name (no alias
     * fall back)
     *
     * @param geneName
     */
    public List<String> getCanonicalOnly(String geneName) {
        return canonicalTranscriptData.lookup(geneName);
    }

    /**
     * Returns the list canonical transcripts for the gene name or one of it's
     * aliases
     *
     * @param geneName
     */
    public Collection<String> getCanonicalWithAlias(String geneName) {
        // Copied into a set so that the same name reached through two aliases counts once.
        Set<String> result = new HashSet<>(getCanonicalOnly(geneName));
        // Aliases are consulted only when the gene itself has no canonical entry; direct entries
        // are never mixed with alias entries.
        if (result.isEmpty()) {
            Set<String> potentialAliases = aliasLut.get(geneName);
            if (potentialAliases != null) {
                for (String alias : potentialAliases) {
                    result.addAll(canonicalTranscriptData.lookup(alias));
                }
            }
        }
        return result;
    }

    public boolean hasCanonicalFor(String geneName) {
        // Checks the gene name only, unlike getCanonicalWithAlias.
        return !canonicalTranscriptData.lookup(geneName).isEmpty();
    }

    /**
     * Returns the canonical transcript name for the gene or its aliases if only
     * only one exists
     *
     * @param geneName
     * @return name of canonical transcript for gene
     */
    public String getSingleCanonical(String geneName) {
        Collection<String> temp = getCanonicalWithAlias(geneName);
        // Two or more canonical names, for example through two aliases, count as ambiguous and
        // yield null.
        if (temp.size() == 1) {
            return temp.iterator().next();
        }
        return null;
    }

    /**
     * Gets the currently selected transcript for a gene
     *
     * @param gene
     */
    public String getSelectedOnly(String gene) {
        return selectedTranscripts.get(gene);
    }

    public boolean isTranscriptManuallySelected(String gene, String transcript) {
        // The containsKey check comes first so that get is never dereferenced for a gene with no
        // selection.
        return selectedTranscripts.containsKey(gene) && selectedTranscripts.get(gene).equals(transcript);
    }

    /**
     * Removes a specific selected transcript and restores default transcript
     * behavior. (i.e. shows the single canonical transcript)
     *
     * @param gene
     */
    public void removeSelectedTranscript(String gene) {
        selectedTranscripts.remove(gene);
        // Persists the remaining selections in the background, unlike
        // setManuallySelectedTranscripts.
        notifySelectedTranscriptChanged();
    }

    /**
     * Makes the transcript visible
     *
     * @param gene
     * @param toSelect
     */
    public void addSelection(String gene, String toSelect) {
        selectedTranscripts.put(gene, toSelect);
        notifySelectedTranscriptChanged();
    }

    private void notifySelectedTranscriptChanged() {
        new BdProgresslessWorker<Void>() {

            // Wraps the live selection map rather than taking a snapshot, so the worker stores
            // whatever the map holds when build runs.
            private scala.collection.mutable.Map<String, String> toStore = JavaConversions.asScalaMap(selectedTranscripts);

            @Override
            protected Void build() {
                NexusUser.user().storePreferredGeneTranscripts(toStore);
                return null;
            }
        }.start();
    }

}
