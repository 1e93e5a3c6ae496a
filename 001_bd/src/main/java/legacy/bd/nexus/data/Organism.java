package legacy.bd.nexus.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The organism build of the older sample views: an {@link OrganismInfo} that also knows the known
 * copy-number variant regions of the build.
 */
public class Organism extends OrganismInfo {

    /** The build's copy-number variant regions: tab-separated chromosome, start, end and name. */
    public static final String CNV_FILE = "cnvs.txt";

    private final Function<String, InputStream> resources;
    private ValuedGenome<String> cnvs;
    /**
     * This flag is kept apart from cnvs so a build without the file is looked up only once, and
     * cnvs then stays null.
     */
    private boolean cnvsRead;

    public Organism(String species, String build, ChromosomeInfo[] chromosomes, Function<String, InputStream> resources) {
        super(species, build, chromosomes, resources);
        this.resources = resources;
    }

    /** The known copy-number variant regions, named; null when the build has none. */
    public synchronized ValuedGenome<String> cnvs() {
        if (!cnvsRead) {
            // The flag is set before reading. A read that throws is not tried again, and later
            // calls return null.
            cnvsRead = true;
            InputStream in = resources.apply(CNV_FILE);
            // A null stream means there is no CNV file for this build.
            if (in != null) {
                DefaultValuedRegionListBuilder<String> builder = new DefaultValuedRegionListBuilder<>(this);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        String[] cells = line.split("\t");
                        // Skips comment lines, lines with fewer than three cells and chromosomes
                        // the build doesn't know. A fourth cell, when present, names the region.
                        if (cells.length < 3 || line.startsWith("#") || !isValidChromosomeName(cells[0])) {
                            continue;
                        }
                        // The start and end cells must parse as numbers. Otherwise
                        // NumberFormatException leaves cnvs().
                        builder.add(ValuedRegions.create(this, cells[0], Double.parseDouble(cells[1]),
                                Double.parseDouble(cells[2]), cells.length > 3 ? cells[3] : ""));
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                cnvs = new ValuedGenome<>(this, builder.extract());
            }
        }
        return cnvs;
    }

    /** The regions a drill-down of chromosome chrom from x1 to x2 covers: that stretch of the chromosome. */
    public ChromosomeRegion[] getRegionsInSpan(String chrom, double x1, double x2) {
        ChromosomeInfo info = getChromosome(chrom);
        // The span is put in order and clipped to the chromosome. Example: x1 = 500 and x2 = -20
        // on a chromosome from 0 to 1000 give 0 to 500.
        return new ChromosomeRegion[]{rangeToRegion(chrom, Math.max(info.minStart, Math.min(x1, x2)),
                Math.min(info.maxEnd, Math.max(x1, x2)))};
    }
}
