/*
 * Builds a fixed, ordered table that pairs display labels with keys into a BAM processing stats
 * map, then turns a map of raw count strings into a list of label and formatted count entries for
 * display. The static initializer fills NAME_VALUE_PAIRS once, at class load, as alternating label
 * and key entries, with one pair per StringentReadCheck constant placed between the fixed groups.
 * mapToFormattedList walks that table two entries at a time, so its output follows the table's
 * order, not the map's.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.BAMData;
import bd.nexus.msbam.MsBamConfig;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class BamProcessingStat {

    /**
     * Even indices hold display labels and odd indices hold the map key for the label before them;
     * the length stays even because every addition appends a label together with its key.
     */
    private static String[] NAME_VALUE_PAIRS = new String[] {};
    static {
        NAME_VALUE_PAIRS = ArrayUtils.addAll(NAME_VALUE_PAIRS, new String[] {
                "Total BAM Reads", BAMData.TOTAL_READS(),
                "Unmapped BAM Reads", BAMData.UNMAPPED_READS(),
                "Duplicate BAM Reads", BAMData.DUPLICATE_READS(),
                "Secondary BAM Alignments", BAMData.SECONDARY_READS()
        });
        // Adds one label and key pair per StringentReadCheck constant, in enum order, after the
        // basic read counts and before the invalid and usable counts.
        for (MsBamConfig.StringentReadCheck check : MsBamConfig.StringentReadCheck.values()) {
            NAME_VALUE_PAIRS = ArrayUtils.add(NAME_VALUE_PAIRS, check.displayString());
            NAME_VALUE_PAIRS = ArrayUtils.addAll(NAME_VALUE_PAIRS, new String[] {
                    check.processingStatsKey()
            });
        }
        NAME_VALUE_PAIRS = ArrayUtils.addAll(NAME_VALUE_PAIRS, new String[] {
                "Invalid BAM Coordinates", BAMData.INVALID_READS(),
                "Usable BAM Reads", BAMData.USABLE_READS(),
                "Reads used for CN Probes", BAMData.CN_READS(),
                "Reads used for BAF Probes", BAMData.BAF_READS(),
                "Reads used for Depth Track", BAMData.DEPTH_READS()
        });
    }
    // Generic integer format used to display the read counts
    private static NumberFormat READS_COUNT_FORMAT = DecimalFormat.getIntegerInstance();

    public final String name;

    public final String value;

    private BamProcessingStat(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Keys missing from statsMap are skipped, so the list can be shorter than the table. Each
     * present value must parse as a long, or NumberFormatException is thrown. For example,
     * "1234567" under the total reads key yields "Total BAM Reads" with the count grouped for the
     * default locale, such as "1,234,567".
     */
    public static List<BamProcessingStat> mapToFormattedList(Map<String, String> statsMap) {
        final ArrayList<BamProcessingStat> statsList = new ArrayList<>(NAME_VALUE_PAIRS.length / 2);
        for (int n = 0; n < NAME_VALUE_PAIRS.length; n += 2) {
            final String name = NAME_VALUE_PAIRS[n];
            final String valueKey = NAME_VALUE_PAIRS[n + 1];

            final String value = statsMap.get(valueKey);
            if (value != null) {
                String formattedValue = READS_COUNT_FORMAT.format(Long.parseLong(value));
                statsList.add(new BamProcessingStat(name, formattedValue));
            }
        }
        return statsList;
    }

}
