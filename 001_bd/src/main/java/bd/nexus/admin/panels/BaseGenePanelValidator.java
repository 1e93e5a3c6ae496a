package bd.nexus.admin.panels;

import bd.nexus.view.cn.RegionSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Base class that handles the loading and validation of gene panels
 * A LoadedGenePanelRow represent a single input to the validator - the valid transcripts might not exhaust the supplied
 * transcripts, the HGNC symbol might be an alias or a wrong one etc.
 * A SingleValidationResult represents one region matched by the symbol, together with the valid transcripts and
 * their exons found within it.
 * <p>
 * The primary entry point is validateSingle(LoadedGenePanelRow row)
 * This returns a List of SingleValidationResult
 *
 */
public class BaseGenePanelValidator {
    /**
     * Only these interpretations count as a hit; any other search result falls back to an empty,
     * invalid result.
     */
    private static EnumSet<RegionSearchService.QueryInterpretation> supportedInterpretations = EnumSet.of(RegionSearchService.QueryInterpretation.CHR_REGION, RegionSearchService.QueryInterpretation.GENE_NAME, RegionSearchService.QueryInterpretation.GENE_ALIAS);

    private RegionSearchService searcher;
    private OrganismInfo organism;

    /***
     * Create a validator
     * @param organism  The organism - must not be null
     * @param cachedSearchService Allows reuse of a RegionSearchService instance. This can otherwise be expensive to
     *                            instantiate.
     */
    public BaseGenePanelValidator(OrganismInfo organism, RegionSearchService cachedSearchService) {
        this.organism = organism;
        this.searcher = cachedSearchService;
    }

    /***
     * Create a validator
     * @param organism  The organism - must not be null
     */
    public BaseGenePanelValidator(OrganismInfo organism) {
        this(organism, new RegionSearchService(organism));
    }

    private boolean isSearchResultValid(RegionSearchService.SearchResult searchResult) {
        return searchResult != null && searchResult.nonEmpty() && supportedInterpretations.contains(searchResult.getInterpretation());
    }

    SingleValidationResult singleResult(LoadedGenePanelRow r) {
        return new SingleValidationResult(r.getSymbol(), r.getTranscripts());
    }

    /***
     * Will validate a single gene panel row
     *
     * @param row The row to validate.
     * @return Will return a List - a single symbol may match multiple regions.
     */
    public List<SingleValidationResult> validateSingle(LoadedGenePanelRow row) {
        String symbol = row.getSymbol();
        // An empty symbol skips the search and returns a single invalid result.
        if (symbol.isEmpty()) {
            return Collections.singletonList(singleResult(row));
        }
        List<SingleValidationResult> flatResult = new ArrayList<>();
        RegionSearchService.SearchResult searchResult = searcher.searchWithInterpretation(symbol, supportedInterpretations);
        if (isSearchResultValid(searchResult)) {
            for (Map.Entry<ChromosomeRegion, String> pair : searchResult.getAllAssociations()) {
                ChromosomeRegion region = pair.getKey();
                SingleValidationResult toAdd = singleResult(row);
                // For an alias, the associated official symbol replaces the input for this and
                // later regions, and is used for the exon lookup.
                if (searchResult.getInterpretation() == RegionSearchService.QueryInterpretation.GENE_ALIAS) {
                    symbol = pair.getValue();
                    toAdd.setAlias(true);
                }
                toAdd.setSearchValid(true); //otherwise it wouldn't have got into this loop.
                toAdd.setActualSymbol(symbol);
                toAdd.setRegion(region);
                // Copied so that adding the symbol for a region query does not change the row's
                // own list.
                List<String> transcriptsToCheck = new ArrayList<>(row.getTranscripts());

                if (transcriptsToCheck.isEmpty() && (searchResult.getInterpretation() == RegionSearchService.QueryInterpretation.CHR_REGION)) {
                    //a region query without transcripts is checked as its own transcript
                    transcriptsToCheck.add(row.getSymbol());
                }

                for (String transcript : transcriptsToCheck) {
                    // Only transcripts with at least one exon in this region are kept as actual
                    // transcripts.
                    List<ChromosomeRegion> es = getExons(symbol, transcript, region);
                    if (!es.isEmpty()) {
                        toAdd.addActualTranscript(transcript);
                        toAdd.addExons(es);
                    }
                }
                flatResult.add(toAdd);
            }
        }
        // Ensures every input row produces at least one result, even when the search finds
        // nothing.
        if (flatResult.isEmpty()) {
            //symbol was invalid - add an empty entry.
            flatResult.add(singleResult(row));
        }
        return flatResult;
    }

    //get all the exons for region/gene name corresponding to transcript.
    private List<ChromosomeRegion> getExons(String gene, String transcript, ChromosomeRegion geneRegion) {
        // A transcript that parses as a region string is checked against the gene region instead
        // of looked up by name.
        ChromosomeRegion tryExplicit = ChromosomeRegion.create(organism, transcript);
        if (tryExplicit == null) {
            //not a region string: look the transcript up among the known gene's transcripts
            try {
                // Unknown gene names, such as region queries, get no transcript lookup and return
                // an empty list.
                if (organism.getGeneNames().contains(gene)) {
                    ValuedRegionList<String> vrl = organism.getTranscriptExons(gene, transcript, geneRegion);
                    List<ChromosomeRegion> exons = new ArrayList<>(vrl.size());
                    for (ValuedRegion vr : vrl)
                        exons.add(vr.getRegion());
                    return exons;
                }
            } catch (IllegalArgumentException e) {
                //ignore this, will return an empty list
            }

        } else {
            double pad = 5000.0;
            /*an explicit region is accepted only if it lies within the gene region padded on each side,
            clipped to the chromosome bounds.
            The padding is 5 kB.
               */
            double padStart = geneRegion.start() - pad;
            if (padStart < geneRegion.getOrganism().getChromosome(geneRegion.chromosome()).minStart) {
                padStart = geneRegion.getOrganism().getChromosome(geneRegion.chromosome()).minStart;
            }
            double padEnd = geneRegion.end() + pad;
            if (padEnd > geneRegion.getOrganism().getChromosome(geneRegion.chromosome()).maxEnd) {
                padEnd = geneRegion.getOrganism().getChromosome(geneRegion.chromosome()).maxEnd;
            }
            ChromosomeRegion paddedRegion = new ChromosomeRegion(geneRegion.getOrganism(), geneRegion.chromosome(), padStart, padEnd);
            if (paddedRegion.contains(tryExplicit)) {
                return Collections.singletonList(tryExplicit);
            }
        }
        return Collections.emptyList();
    }
}
