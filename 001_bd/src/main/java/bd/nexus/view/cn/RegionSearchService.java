package bd.nexus.view.cn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexcommon.annotations.ExplicitAnnotationMap;
import legacy.bd.util.Pair;

/**
 * Provides search for known {@link ChromosomeRegion}s. Since the service must match against the model of the current 
 * build it takes an argument for {@link OrganismInfo} and is not good for re-use across organisms
 */
public class RegionSearchService {
	private final OrganismInfo organism;

	//< gene-name to chromregion
	private final Map<String, Set<ChromosomeRegion>> geneLut;
	private final ExplicitAnnotationMap<String> annotLookup;

	public RegionSearchService(OrganismInfo organism) {
		this.organism = organism;
		this.geneLut = organism.geneRegionMap();
		this.annotLookup = organism.getExternalAnnotationMap();
	}


	//types of queries
	public enum QueryInterpretation {
		CHR_REGION, //a region of the form "chr1:1234-5678"
		CYTOBAND, //a cytoband  "chr5q27"
		GENE_NAME,
		GENE_ALIAS,
		NONE; //no match
	}


	/**
	 * Result of a region search
	 */
	public static class SearchResult {
		final Map<ChromosomeRegion, String> regions2Gene;
		final QueryInterpretation interpretation;

		private SearchResult(List<ChromosomeRegion> regions, QueryInterpretation interpretation, OrganismInfo organisminfo) {
			this(regions, "", interpretation, organisminfo);
		}

		private SearchResult(List<ChromosomeRegion> regions, String gene, QueryInterpretation interpretation, OrganismInfo organisminfo) {
			this(toMap(regions, gene), interpretation, organisminfo);
		}

		private SearchResult(Map<ChromosomeRegion, String> regions, QueryInterpretation interpretation, OrganismInfo organisminfo) {
			// Regions are keyed after rebinding, so two input regions that rebind to equal regions
			// would collide; Collectors.toMap throws IllegalStateException on such a duplicate
			// key. The resulting map is a LinkedHashMap, so iteration order follows the order of
			// the source map.
			this.regions2Gene = regions.entrySet().stream().collect(Collectors.toMap(e -> normalizeOrganism(e.getKey(), organisminfo), Map.Entry::getValue,
					(a, b) -> { throw new IllegalStateException("Duplicate key"); }, LinkedHashMap::new));
			this.interpretation = interpretation;
		}

		//Rebinds a region of another organism to the given one, if that organism has a chrM
		private ChromosomeRegion normalizeOrganism(ChromosomeRegion reg, OrganismInfo org) {
			// Compares by reference: a region built against an equal but distinct OrganismInfo
			// instance is rebound too. Without chrM on the target organism the region is returned
			// unchanged, still bound to its own organism.
			if (reg.getOrganism() != org && org.hasChrM()) {
				return new ChromosomeRegion(org, reg.chromosome(), reg.start(), reg.end());
			}
			return reg;
		}

		private static Map<ChromosomeRegion, String> toMap(List<ChromosomeRegion> regions, String gene) {
			// TreeMap orders the regions by their natural ordering and collapses equal regions
			// into one entry, all sharing the same gene string.
			final Map<ChromosomeRegion, String> map = new TreeMap<>();
			for (ChromosomeRegion r : regions) {
				map.put(r, gene);
			}
			return map;
		}

		public List<ChromosomeRegion> getRegions() {
			// Returns a fresh copy each call, so callers may modify it; its order follows the
			// backing map, which keeps the sorted order of the source map.
			return new ArrayList<>(regions2Gene.keySet());
		}

		public List<String> getGenes() {
			return new ArrayList<>(regions2Gene.values());
		}

		public Iterable<Map.Entry<ChromosomeRegion, String>> getAllAssociations() {
			return regions2Gene.entrySet();
		}

		public QueryInterpretation getInterpretation() {
			return interpretation;
		}

		private static SearchResult EMPTY(OrganismInfo org) {
			return EMPTY(QueryInterpretation.NONE, org);
		}

		private static SearchResult EMPTY(QueryInterpretation interp, OrganismInfo org) {
			// An empty result still carries the interpretation that was tried, so callers can tell
			// which step failed; only the overall miss reports NONE.
			return new SearchResult(Collections.<ChromosomeRegion>emptyList(), interp, org);
		}

		public boolean isEmpty() {
			return regions2Gene.isEmpty();
		}

		public boolean nonEmpty() {
			return !isEmpty();
		}
	}

	/**
	 * Search for a region by interpreting the searchString according to all known interpretations
	 */
	public List<ChromosomeRegion> search(String searchString) {
		SearchResult res = searchWithInterpretation(searchString, true);
		return res.getRegions();
	}

	/**
	 * Search for element in a given order. I.e. searchString is first attempted to 
	 * be interpreted as a region-string, then as cytoband and so on
	 **/
	public SearchResult searchWithInterpretation(String searchString, EnumSet<QueryInterpretation> types) {

		// Either flag enables both region and cytoband parsing, in that order; a string that
		// parses as a region is never tried as a cytoband, even if only CYTOBAND was requested.
		if (types.contains(QueryInterpretation.CHR_REGION) || types.contains(QueryInterpretation.CYTOBAND)) {
			SearchResult result = searchRegionString(searchString);	
			if (result.nonEmpty()) {
				return result;
			}
			result = searchCytoband(searchString);
			if (result.nonEmpty()) {
				return result;
			}
		}
		
		if (types.contains(QueryInterpretation.GENE_NAME)) {
			SearchResult result = searchGene(searchString);
			if (result.nonEmpty()) {
				return result;
			}
		}

		if (types.contains(QueryInterpretation.GENE_ALIAS)) {
			SearchResult result = searchAlias(searchString);
			if (result.nonEmpty()) {
				return result;
			}
		}

		// Reached when no enabled interpretation matched, including when types is empty.
		return SearchResult.EMPTY(organism);
	}

	/**
	 * Search for a region by interpreting the searchString according to all known interpretations
	 */
	public SearchResult searchWithInterpretation(String searchString, boolean resolveAlias) {
		// allOf includes NONE, which no branch checks, so its presence has no effect.
		EnumSet<QueryInterpretation> types = EnumSet.allOf(QueryInterpretation.class);
		if (!resolveAlias) {
			types.remove(QueryInterpretation.GENE_ALIAS);
		}
		return searchWithInterpretation(searchString, types);
	}

	/**
	 * Try to interpret searchString as an actual chromosome region, as parsed by ChromosomeRegion.create().
	 * A leading "chr" prefix is accepted in any case; X and Y chromosome names are upper-cased, everything
	 * else is lower-cased.
	 */
	private SearchResult searchRegionString(String searchString) {
		// Only strings starting with "chr" are rewritten; others are passed to
		// ChromosomeRegion.create unchanged. For example "CHRx:10-20" becomes "chrX:10-20" and
		// "Chr5:1-9" becomes "chr5:1-9".
		String casecheck = searchString.toLowerCase();
		if (casecheck.startsWith("chr")) {
			if (casecheck.startsWith("chrx") || casecheck.startsWith("chry"))
				searchString = "chr" + searchString.substring(3,4).toUpperCase() + searchString.substring(4);
			else 
				searchString = searchString.toLowerCase();
		}

		ChromosomeRegion chrReg = ChromosomeRegion.create(organism, searchString);
		if (chrReg != null) {
			return new SearchResult(Collections.singletonList(chrReg), QueryInterpretation.CHR_REGION, organism);
		}

		return SearchResult.EMPTY(QueryInterpretation.CHR_REGION, organism);
	}

	/**
	 * Make a ChromosomeRegion from "chr" + searchString and build a region-list-result.
	 */
	private SearchResult searchCytoband(String searchString) {
		// Covers input without the prefix, such as "5q27", which becomes "chr5q27".
		final ChromosomeRegion cytobandReg = ChromosomeRegion.create(organism, "chr" + searchString);
		if(cytobandReg != null){
			return new SearchResult(Collections.singletonList(cytobandReg), QueryInterpretation.CYTOBAND, organism);
		}
		
		return SearchResult.EMPTY(QueryInterpretation.CYTOBAND, organism);
	}

	/**
	 * Return the sorted regions associated with gene_name
	 */
	private SearchResult searchGene(String searchString) {
		// Gene keys are looked up upper-cased, so the search is case-insensitive only if geneLut
		// stores upper-case keys.
		String g=searchString.toUpperCase();

		Set<ChromosomeRegion> regionsForGene = geneLut.get(g);
		if (regionsForGene != null) {
			//We sort regions here, to ensure that repeated search results for a gene always appear in the same sort order.
			List<ChromosomeRegion> result = new ArrayList<>(regionsForGene);
			Collections.sort(result);
			// The gene string stored with every region is the upper-cased query, not the original
			// spelling.
			return new SearchResult(result, g, QueryInterpretation.GENE_NAME, organism);
		}

		return SearchResult.EMPTY(QueryInterpretation.GENE_NAME, organism);
	}

	/**
	 * Return regions associated with the genes matching the alias name, each mapped to its gene
	 */
	private SearchResult searchAlias(String searchString) {
		// A non-null alias set whose genes have no regions still yields an empty GENE_ALIAS result
		// rather than falling through.
		Set<String> aliasGenes = annotLookup.searchAlias(searchString.toUpperCase());
		if(aliasGenes != null){
			Map<ChromosomeRegion, String> result = new TreeMap<>();
			for (String g: aliasGenes) {
				Set<ChromosomeRegion> regs  = geneLut.get(g.toUpperCase());
				if(regs != null){
					for(ChromosomeRegion r: regs){
						// When one region belongs to several alias genes, the gene visited last
						// wins the map entry.
						result.put(r, g);
					}
				}
			}
			return new SearchResult(result, QueryInterpretation.GENE_ALIAS, organism);
		}

		return SearchResult.EMPTY(QueryInterpretation.GENE_ALIAS, organism);
	}

	/**
	 * A typical region list is a comma separated list of zoom regions. E.g. chr3:15-25,chr3:23-44 The interesting
	 * thing is that each region can be both a gene name, a cytoband, a coordinate-range and so on. <br>
	 * We apply these steps on each string part<br>
	 * 1. check if the string is interpretable as a region<br>
	 * 2. check if the string is a known gene name
	 */
	public List<ChromosomeRegion> parseRegionList(String text) {
		// StringTokenizer skips empty tokens, so ",," or a trailing comma adds nothing; tokens
		// that match nothing add no regions and raise no error.
		StringTokenizer tokenizer = new StringTokenizer(text, ",");
		List<ChromosomeRegion> selection = new ArrayList<ChromosomeRegion>();
		while(tokenizer.hasMoreTokens()) {
			String tok = tokenizer.nextToken().trim();
			try{
				List<ChromosomeRegion> regs=search(tok);
				selection.addAll(regs);
			}catch(IllegalArgumentException exception){
				//Try to enhance exception message with the offending region string..
				throw new IllegalArgumentException("Region not found: " + tok);
			}
		}
		return selection;
	}
	
	
	/**
	 * Returns a chromosome region for a genomic position
	 * @param genome absolute genome position
	 */
    public ChromosomeRegion genomePosToChromPos(double genome) {
    	ChromosomeInfo chrinfo = this.organism.getChromosomeFromGenomePosition(genome);
        // Converts the absolute genome position into an offset within the chromosome that contains
        // it.
        double chrpos = genome - organism.offset(chrinfo.name);
        return this.organism.pointToRegion(chrinfo.name,  chrpos);
    }
    
    
	/**
	 * Get a String representation for a genome range (in absolute values)
	 * @param low
	 * @param high
	 * @return
	 */
    public String genomeRangeToString(double low, double high) {
        ChromosomeRegion lowR = genomePosToChromPos(low);
        ChromosomeRegion highR = genomePosToChromPos(high);
        
        // Chromosomes are compared by reference, not equals(); when both ends fall on the same
        // chromosome a single region from low start to high start is printed, otherwise the two
        // points are joined with "-".
        if(lowR.chromosome() == highR.chromosome()){
            ChromosomeRegion combined = new ChromosomeRegion(lowR.getOrganism(), lowR.chromosome(), lowR.start(), highR.start());
            return combined.toString();
        } else {
            return lowR.toString() + "-" + highR.toString();
        }
    }
    
    /**
     * The pattern only accepts a lower-case "chr" prefix and upper-case X, Y, M or T. Digit groups
     * may contain commas and dots; commas are stripped before parsing, so "chr1:1,000-2,000" gives
     * 1000 and 2000.
     */
    private static final Pattern SINGLE_ZOOM_RANGE = Pattern.compile("(chr[0-9XYMT]+):([,.0-9]+)-([,.0-9]+)");
    private static final Pattern DOUBLE_ZOOM_RANGE = Pattern.compile("(chr[0-9XYMT]+):([,.0-9]+)-(chr[0-9XYMT]+):([,.0-9]+)");
    
    /**
	 * Attempts to return low and high genomic position for a range of positions in the genome<br><br>
	 * 
	 * Parses a string of the type:<br>
	 *   <tt>chr1:23-44</tt>  (single chromosome)
	 * <br>or<br>
	 *   <tt>chr1:23-chr4:12</tt> (two chromosomes)
	 *    
	 * @return a pair with low and high genome positions
	 * @throws IllegalArgumentException if the string matches neither form
	 */
    public Pair<Double, Double> rangeStringToGenomePosition(String rangeString) throws IllegalArgumentException {
        final Matcher singleMatcher = SINGLE_ZOOM_RANGE.matcher(rangeString);
        // The single form is tried first. The two patterns cannot both match, because the single
        // form's end group cannot contain "chr".
        final Matcher doubleMatcher = DOUBLE_ZOOM_RANGE.matcher(rangeString);
        
        if(singleMatcher.matches()){
            int chromIndex = this.organism.getChromosomeIndex(singleMatcher.group(1));
            // A value like "1.2.3" matches the pattern but makes parseDouble throw
            // NumberFormatException, not the IllegalArgumentException described above.
            final double lowNum = Double.parseDouble(singleMatcher.group(2).replace(",", ""));
            final double highNum = Double.parseDouble(singleMatcher.group(3).replace(",", ""));
            final double low = this.organism.genomePosition(chromIndex, lowNum);
            final double high = this.organism.genomePosition(chromIndex, highNum);
            // The positions are returned in input order; low is not guaranteed to be below high.
            return Pair.create(low, high);
        } else if(doubleMatcher.matches()) {
            int lowChrom = this.organism.getChromosomeIndex(doubleMatcher.group(1));
            int highChrom = this.organism.getChromosomeIndex(doubleMatcher.group(3));
            final double lowNum = Double.parseDouble(doubleMatcher.group(2).replace(",", ""));
            final double highNum = Double.parseDouble(doubleMatcher.group(4).replace(",", ""));
            final double low = this.organism.genomePosition(lowChrom, lowNum);
            final double high = this.organism.genomePosition(highChrom, highNum);
            
            return Pair.create(low, high);
        } else {
            throw new IllegalArgumentException("Could not parse \"" + rangeString + "\" to genome range.");
        }
    }
    
}
