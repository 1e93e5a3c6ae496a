package bd.nexus.eventautomaticclassification.dsl;

import bd.dbentities.EventConstants;
import bd.dnacomputation.score.KbRegionsProducer;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.hpo.EvidenceScore;
import bd.nexus.hpo.sap.SapProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * One event as a decision tree script sees it. A script is Scala code run once per event with the
 * members of this class in scope; it decides with the event's properties and calls
 * {@link #classify} (the last call wins). For example:
 * <pre>
 * if (isLoss &amp;&amp; length &gt; 5000000) classify("Pathogenic", "Loss larger than 5 Mb")
 * else if (repeatableCnvOverlap &gt; 0.8) classify("Benign", "Common CNV")
 * </pre>
 */
public class DtEvent {
    /** The shared inputs of one run: the sample and the sources scripts consult. */
    public static final class Context {
        final OrganismInfo organism;
        final Map<String, String> factors;
        final ValuedGenome<?> repeatableCnvs;
        final Set<String> classificationNames;
        final boolean preClassification;
        final OverlappingClassificationProducer overlappingClassifications;
        final KbRegionsProducer kbRegions;
        final EvidenceScore evidenceScore;
        final SapProvider sapProvider;
        final String ruleName;
        final RegionManager regionManager;

        public Context(OrganismInfo organism, Map<String, String> factors, ValuedGenome<?> repeatableCnvs, RegionManager regionManager,
                       String[] classificationNames, boolean preClassification,
                       OverlappingClassificationProducer overlappingClassifications, KbRegionsProducer kbRegions,
                       EvidenceScore evidenceScore, SapProvider sapProvider, String ruleName) {
            this.organism = organism;
            this.factors = factors;
            this.repeatableCnvs = repeatableCnvs;
            // Copies the array into an insertion-ordered set, so duplicates collapse. The array
            // must not be null. An empty array leaves classify unrestricted.
            this.classificationNames = new LinkedHashSet<>(Arrays.asList(classificationNames));
            this.preClassification = preClassification;
            this.overlappingClassifications = overlappingClassifications;
            this.kbRegions = kbRegions;
            this.evidenceScore = evidenceScore;
            this.sapProvider = sapProvider;
            this.ruleName = ruleName;
            this.regionManager = regionManager;
        }
    }

    private final Context context;
    private final String eventType;
    private final int callValue;
    private final List<ChromosomeRegion> regions;
    private final String svType;
    private String classification;
    /**
     * Starts as "" and classify never stores null, so a result always has a non-null description.
     */
    private String description = "";

    public DtEvent(Context context, String eventType, int callValue, List<ChromosomeRegion> regions, String svType) {
        this.context = context;
        this.eventType = eventType;
        this.callValue = callValue;
        this.regions = regions;
        this.svType = svType;
    }

    // ---------------------------------------------------------------- the event

    /**
     * "cn", "snp", "seqvar" or "sv".
     */
    public String eventType() {
        return eventType;
    }

    /**
     * The call: for CN 1 gain, 2 high gain, -1 loss, -2 homozygous loss; for SNP 1 AOH, 4/5
     * heterodisomic and 6/7 isodisomic UPD.
     */
    public int callValue() {
        return callValue;
    }

    /**
     * Regions must be non-empty. The first region alone defines chromosome, start, the
     * sex-chromosome test and the overlapping-classification lookup.
     */
    private ChromosomeRegion region() {
        return regions.get(0);
    }

    public String chromosome() {
        return region().chromName();
    }

    public double start() {
        return region().start();
    }

    public double end() {
        // Taken from the last region, so regions are expected in genome order. With regions on
        // different chromosomes, start and end belong to different chromosomes.
        return regions.get(regions.size() - 1).end();
    }

    /**
     * The event's size: its extent on one chromosome, the sum of its regions otherwise.
     */
    public double length() {
        // One region gives its own extent. Several give the sum of their lengths, without the gaps
        // between them: regions of 1000 and 2000 give 3000.
        if (regions.size() == 1) {
            return region().length();
        }
        double sum = 0;
        for (ChromosomeRegion r : regions) {
            sum += r.length();
        }
        return sum;
    }

    public boolean isCn() {
        return "cn".equals(eventType);
    }

    public boolean isGain() {
        return isCn() && callValue > 0;
    }

    public boolean isHighGain() {
        return isCn() && callValue >= 2;
    }

    public boolean isLoss() {
        return isCn() && callValue < 0;
    }

    public boolean isHomozygousLoss() {
        return isCn() && callValue <= -2;
    }

    public boolean isAoh() {
        return "snp".equals(eventType) && callValue == 1;
    }

    public boolean isUpd() {
        // Calls 4 to 7 are all UPD; 2 and 3 match neither AOH nor UPD.
        return "snp".equals(eventType) && callValue >= 4 && callValue <= 7;
    }

    /**
     * The SV type ("" for other events).
     */
    public String svType() {
        return svType == null ? "" : svType;
    }

    public boolean onSexChromosome() {
        return region().getChromInfo().isXorY();
    }

    // ---------------------------------------------------------------- the sample

    /**
     * The sample attribute's value, "" when not set.
     */
    public String factor(String name) {
        String v = context.factors.get(name);
        return v == null ? "" : v;
    }

    public boolean isPreClassification() {
        return context.preClassification;
    }

    public String ruleName() {
        return context.ruleName;
    }

    // ---------------------------------------------------------------- what the event overlaps

    /**
     * The genes overlapping the event.
     */
    public String[] genes() {
        // Insertion-ordered set: a gene overlapping two regions is listed once, in first-seen
        // order.
        Set<String> genes = new LinkedHashSet<>();
        for (ChromosomeRegion r : regions) {
            genes.addAll(context.organism.genes().getOverlapping(r).extractValuesAsList());
        }
        return genes.toArray(new String[0]);
    }

    /**
     * The fraction of the event covered by repeatable (common) CNVs, 0 to 1.
     */
    public double repeatableCnvOverlap() {
        double covered = 0;
        double total = 0;
        for (ChromosomeRegion r : regions) {
            total += r.length();
            for (Object o : context.repeatableCnvs.getOverlapping(r)) {
                ValuedRegion<?> cnv = (ValuedRegion<?>) o;
                // Each CNV's overlap is clipped to the region. CNVs overlapping each other are
                // counted twice, hence the cap below. For a region 0-1000, CNVs 0-800 and 200-1000
                // give 1600, which is capped to 1.0.
                covered += Math.max(0, Math.min(r.end(), cnv.end()) - Math.max(r.start(), cnv.start()));
            }
        }
        // Zero total length gives 0 instead of dividing by zero.
        return total <= 0 ? 0 : Math.min(1.0, covered / total);
    }

    /**
     * Whether the event overlaps a region of the organism build's region list of that name.
     */
    public boolean overlapsRegionList(String regionListName) {
        // The name must match a region file of the organism's species and build exactly; the first
        // match decides.
        for (RegionFile file : context.regionManager.getRegionFiles(context.organism.species(), context.organism.build())) {
            if (file.name().equals(regionListName)) {
                ValuedGenome<?> listRegions = context.regionManager.getRegionSynchronous(context.organism, file);
                for (ChromosomeRegion r : regions) {
                    if (listRegions.countOverlapping(r) > 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        // An unknown list aborts the script with the rule name, so a misspelt name is not read as
        // "no overlap".
        throw new CompletionException("Decision tree " + context.ruleName + ": there is no region list \"" + regionListName + "\".");
    }

    /**
     * How many events of other samples, at least minSimilarity similar to this one, were given
     * the classification.
     */
    public int overlappingClassificationCount(String classification, double minSimilarity) {
        // Non-CN events are mapped as SNP calls. A negative CN call is a loss, any other CN call a
        // gain. SNP 1 is AOH, 4 or 5 heterodisomic UPD, every other value isodisomic UPD.
        String type = isCn() ? (callValue < 0 ? EventConstants.LOSS() : EventConstants.GAIN())
                : callValue == 1 ? EventConstants.AOH()
                : callValue == 4 || callValue == 5 ? EventConstants.HET_UPD() : EventConstants.ISO_UPD();
        // Only the first region is looked up. A classification with no counts gives 0.
        Integer n = context.overlappingClassifications.overlappingClassifications(region(), type, minSimilarity).get(classification);
        return n == null ? 0 : n;
    }

    /**
     * How many knowledge-base entries of the kind ("CNV", "ZYGOSITY", "SEQVAR") and approval status
     * ("APPROVED", ...) overlap the event.
     */
    public int kbOverlapCount(String kind, String approvalStatus) {
        // valueOf needs the exact, case-sensitive constant name; any other string throws
        // IllegalArgumentException. A KB entry overlapping several of the event's regions is
        // counted once per region.
        ValuedGenome<?> kb = context.kbRegions.regions(EventKind.valueOf(kind), ApprovalStatus.valueOf(approvalStatus),
                Collections.emptyMap());
        int n = 0;
        for (ChromosomeRegion r : regions) {
            n += kb.countOverlapping(r);
        }
        return n;
    }

    /**
     * Whether a gene of the event is associated with one of the sample's phenotypes.
     */
    public boolean isRelatedToPhenotype() {
        for (ChromosomeRegion r : regions) {
            if (context.evidenceScore.isRelatedToPhenotype(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The smallest phenotype-to-gene significance p-value of the event's genes; 1 when none is
     * significant.
     */
    public double minSapScore() {
        double min = 1.0;
        // Without a SAP provider, or with no scored gene, the result stays 1.0. A score above 1
        // can never raise it.
        if (context.sapProvider != null) {
            for (String gene : genes()) {
                Optional<Double> p = context.sapProvider.getSapScore(gene);
                if (p.isPresent()) {
                    min = Math.min(min, p.get());
                }
            }
        }
        return min;
    }

    // ---------------------------------------------------------------- the result

    public void classify(String classification) {
        classify(classification, "");
    }

    /**
     * Gives the event one of the sample type's event classifications.
     */
    public void classify(String classification, String description) {
        // An empty set of names accepts any classification. Otherwise an unknown name aborts the
        // script with the rule name.
        if (!context.classificationNames.isEmpty() && !context.classificationNames.contains(classification)) {
            throw new CompletionException("Decision tree " + context.ruleName + ": \"" + classification
                    + "\" is not an event classification of the sample type.");
        }
        // Overwrites any earlier call, so the script's last classify wins.
        this.classification = classification;
        this.description = description == null ? "" : description;
    }

    /**
     * The classification given, null if none.
     */
    public ClassificationResult result(int callIndex) {
        // The caller supplies callIndex. Events never classified give null, so they are absent
        // from the results.
        return classification == null ? null : new ClassificationResult(classification, description, callIndex);
    }
}
