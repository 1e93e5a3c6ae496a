/*
 * Builds one OrganismInfo and caches it, feeding OrganismInfo.load from in-memory text instead of
 * files. The text is a tab-separated chromosome size table, a cytoband table and a PAR table, each
 * stored under the file-name constant that load asks for. Because the method is synchronized,
 * parallel callers get the same instance and the genome is built only once.
 */
package bd.testsupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A human GRCh37 genome as the build files describe it (UCSC chrom.sizes, cytoBand.txt, par.bed):
 * real chromosome sizes and PARs, the first bands of chr1, chrX and chrY.
 */
public final class TestGenome {
    /**
     * The values are in chromosome order; the value at index i is written as chr(i+1).
     */
    private static final int[] SIZES = {249250621, 243199373, 198022430, 191154276, 180915260, 171115067,
            159138663, 146364022, 141213431, 135534747, 135006516, 133851895, 115169878, 107349540, 102531392,
            90354753, 81195210, 78077248, 59128983, 63025520, 48129895, 51304566};
    private static OrganismInfo human;

    private TestGenome() {
    }

    public static synchronized OrganismInfo human37() {
        if (human == null) {
            StringBuilder sizes = new StringBuilder();
            for (int i = 0; i < SIZES.length; i++) {
                sizes.append("chr").append(i + 1).append('\t').append(SIZES[i]).append('\n');
            }
            // Four more rows follow the 22 numbered chromosomes, so the size table has 26 rows.
            sizes.append("chrX\t155270560\nchrY\t59373566\nchrM\t16571\nchr6_apd_hap1\t4622290\n");
            Map<String, String> files = new HashMap<>();
            files.put(OrganismInfo.CHROMOSOME_FILE, sizes.toString());
            // Each row holds chromosome, start, end, band name and stain. Only chr1, chrX and chrY
            // have bands, and the last band of each ends at that chromosome's size (e.g. 249250621
            // for chr1), so their bands cover the whole chromosome.
            files.put(OrganismInfo.CYTOBAND_FILE, "chr1\t0\t2300000\tp36.33\tgneg\n"
                    + "chr1\t2300000\t5400000\tp36.32\tgpos25\n"
                    + "chr1\t5400000\t7200000\tp36.31\tgneg\n"
                    + "chr1\t7200000\t249250621\tp36.23\tgpos25\n"
                    + "chrX\t0\t2700000\tp22.33\tgneg\n"
                    + "chrX\t2700000\t4300000\tp22.32\tgpos50\n"
                    + "chrX\t4300000\t9500000\tp22.31\tgneg\n"
                    + "chrX\t9500000\t17100000\tp22.13\tgpos50\n"
                    + "chrX\t17100000\t19300000\tp22.12\tgneg\n"
                    + "chrX\t19300000\t155270560\tp22.11\tgpos25\n"
                    + "chrY\t0\t2500000\tp11.32\tgneg\n"
                    + "chrY\t2500000\t59373566\tp11.31\tgpos50\n");
            // Each row holds chromosome, start, end and PAR name, for PAR1 and PAR2 on both X and
            // Y.
            files.put(OrganismInfo.PAR_FILE, "chrX\t60000\t2699520\tPAR1\nchrY\t10000\t2649520\tPAR1\n"
                    + "chrX\t154931043\t155260560\tPAR2\nchrY\t59034049\t59363566\tPAR2\n");
            // The loader turns each requested name into a stream of its text from the map.
            human = OrganismInfo.load("Human", "NCBI Build 37", false, name -> open(files.get(name)));
        }
        return human;
    }

    private static InputStream open(String text) {
        // A name with no entry in the map gives null, not an empty stream.
        return text == null ? null : new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
