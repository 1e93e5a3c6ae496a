package legacy.bd.nexus.data;

import java.io.File;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.io.ColumnTextIO;
import legacy.bd.util.Fun;

/**
 * A sample directory of the older desktop program: descriptor.set describing the sample, and its
 * data as files (calls.txt, zygosity.txt, notes, probes...).
 */
public class Sample {

    private static final String DESCRIPTOR = "descriptor.set";

    private final File dir;
    private final String name;
    private final String alias;
    private final ExtraSampleInfo extraInfo;

    public Sample(File dir, String name, String alias, ExtraSampleInfo extraInfo) {
        this.dir = dir;
        this.name = name;
        this.alias = alias;
        this.extraInfo = extraInfo;
    }

    /** A sample directory holds a descriptor.set. */
    public static boolean isSampleDirectrory(File dir) {
        // Only checks that the descriptor exists, not what it holds.
        return new File(dir, DESCRIPTOR).isFile();
    }

    public String name() {
        return name;
    }

    /** The name the sample is shown under. */
    public String alias() {
        return alias;
    }

    public ExtraSampleInfo extraInfo() {
        return extraInfo;
    }

    /** The sample's directory. */
    public File directory() {
        return dir;
    }

    /**
     * Saves regions as the sample's text file name.txt: a header line (Chromosome, Start, End and
     * a column per further cell), then the cells columnizer gives for each region.
     */
    public <T> void save(String fileName, ValuedRegionList<T> regions, Fun<ValuedRegion<T>, String[]> columnizer) {
        // With no regions the header has four cells (chromosome, start, end, one value). Otherwise
        // the first region's cell count sets the width.
        int cells = 4;
        for (ValuedRegion<T> r : regions) {
            cells = columnizer.eval(r).length;
            // Only the first region is columnized to size the header. Every region is written with
            // whatever cells it gives.
            break;
        }
        String[] header = new String[cells];
        header[0] = "Chromosome";
        header[1] = "Start";
        header[2] = "End";
        for (int i = 3; i < cells; i++) {
            // Example: five cells give the header Chromosome, Start, End, Value, Value 2.
            header[i] = i == 3 ? "Value" : "Value " + (i - 2);
        }
        save(fileName, header, regions, columnizer);
    }

    /** Saves regions as the sample's text file name.txt under the given header. */
    public <T> void save(String fileName, String[] header, ValuedRegionList<T> regions,
                         Fun<ValuedRegion<T>, String[]> columnizer) {
        // ".txt" is added here, so fileName is given without an extension.
        ColumnTextIO.save(new File(dir, fileName + ".txt"), header, regions, columnizer);
    }

    /** Reads the sample's text file name.txt (no regions when there is none). */
    public <T> ValuedRegionList<T> load(String fileName, Fun<String[], ValuedRegion<T>> deColumnizer, OrganismInfo organism) {
        // A null filter keeps every region. A missing file gives an empty list.
        return ColumnTextIO.loadFiltered(new File(dir, fileName + ".txt"), deColumnizer, null, organism);
    }
}
