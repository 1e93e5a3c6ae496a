/*
 * Checks BED features against an organism's chromosomes while a profile file is parsed, turning
 * valid ones into regions and recording every rejected feature with a reason.
 * createChromosomeRegionWithCheck and createIntRegionWithCheck return an empty Optional on
 * rejection instead of throwing. Each rejection adds an entry to errorDetails and also updates one
 * of the counters or the bad-chromosome set. After all features have been fed through,
 * reportAnyErrorsAndConfirmContinue summarises the counts and lists each rejected feature in a
 * warning dialog, so one instance collects the errors of one parse.
 */
package bd.nexus.view.profileview.loading;

import htsjdk.tribble.bed.BEDFeature;

import java.awt.Component;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.IntRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

/**
 * Simple helper class to validate individual chromosome regions and keep track of 
 * invalid parsing results.
 */
public class ProfileBGRValidator {

    /**
     * One entry per rejected feature, in rejection order, pairing the feature with the reason text
     * shown in the details section.
     */
    private List<Pair<BEDFeature, String>> errorDetails = new LinkedList<>();
    /**
     * Normalised names that failed lookup; being a set, a bad chromosome seen on many lines is
     * counted and listed once, in no fixed order.
     */
    private Set<String> chrErrs = new HashSet<>();
    /**
     * Counts zero-length regions as well as regions outside the chromosome's bounds.
     */
    private int regsOutOfBounds = 0;
    private int nonIntVals = 0;

    Optional<ChromosomeRegion> createChromosomeRegionWithCheck(OrganismInfo org, BEDFeature feature) {
        String chrName = feature.getContig();
        // Names are normalised to a lowercase chr prefix: "chrX" stays as it is, "Chr5" becomes
        // "chr5" and a bare "7" becomes "chr7".
        if (!chrName.startsWith("chr")) {
            if (chrName.toLowerCase().startsWith("chr")) {
                chrName = chrName.substring("chr".length());
            }
            chrName = "chr" + chrName;
        }

        if (org.isValidChromosomeName(chrName)) {
            ChromosomeInfo chrInfo = org.getChromosome(chrName);
            int chri = org.getChromosomeIndex(chrName);
            // Start and end are put in order, so a feature given as 500 to 200 is checked and
            // built as 200 to 500.
            double start = Math.min(feature.getStart(), feature.getEnd());
            double end = Math.max(feature.getStart(), feature.getEnd());
            if (start != end && start >= chrInfo.minStart && end <= chrInfo.maxEnd) {
                return Optional.of(new ChromosomeRegion(org, chri, start, end));
            } else {
                String detail = start == end ? "has length of 0." : "is out of bounds of " + org.name();
                errorDetails.add(Pair.create(feature, detail));
                regsOutOfBounds += 1;
                return Optional.empty();
            }
        } else {
            String detail = "is not a valid chromosome of " + org.name();
            errorDetails.add(Pair.create(feature, detail));
            chrErrs.add(chrName);
            return Optional.empty();
        }
    }

    Optional<IntRegion> createIntRegionWithCheck(OrganismInfo org, BEDFeature feature) {
        try {
            // The region check runs first, so a feature with a bad chromosome or bad bounds is
            // recorded there and never reaches the name parse; each feature is counted at most
            // once. The feature name holds the value, and its sign is dropped, so "-3" gives 3.
            return createChromosomeRegionWithCheck(org, feature)
                    .map(reg -> new IntRegion(reg, Math.abs(Integer.parseInt(feature.getName()))));
        } catch (NumberFormatException nfe) {
            errorDetails.add(Pair.create(feature, "has non-integer value"));
            nonIntVals += 1;
            return Optional.empty();
        }
    }

    /**
     * Returns true straight away when nothing was rejected; otherwise returns the user's answer in
     * the warning dialog, which is parented to the invoker's window.
     */
    boolean reportAnyErrorsAndConfirmContinue(Component invoker, OrganismInfo org) {
        if (!errorDetails.isEmpty()) {
            String labelStr = getLabelString();
            String overview = constructErrorOverview(org);
            String details = constructAllErrorDetails();
            String title = "Warning";
            return DialogUtil.displayWarningDialog(SwingUtilities.getWindowAncestor(invoker), labelStr, overview + details, title);
        }
        return true;
    }

    private String getLabelString() {
        return "<html>Parsing encountered invalid regions.<br>Would you like to ignore these regions and continue?<br></html>";
    }

    private String constructErrorOverview(OrganismInfo org) {
        StringBuilder b = new StringBuilder();
        b.append("Overview:\n");
        if (!chrErrs.isEmpty()) {
            b.append(chrErrs.size());
            b.append(" chromosome(s) were not valid: ");
            b.append(String.join(", ", chrErrs)).append("\n");
        }
        if (nonIntVals != 0) {
            b.append(nonIntVals);
            b.append(" region(s) did not contain integer value").append("\n");
        }
        if (regsOutOfBounds != 0) {
            b.append(regsOutOfBounds);
            b.append(" regions were not within bounds of ");
            b.append(org.name()).append("\n");
        }
        b.append("\n");

        return b.toString();
    }

    private String constructAllErrorDetails() {
        return "Details:\n" + errorDetails.stream()
                .map(this::makeSingleErrorDetail)
                .collect(Collectors.joining("\n"));
    }

    /**
     * Formats one detail row as tab-separated contig, start, end, name and reason.
     */
    private String makeSingleErrorDetail(Pair<BEDFeature, String> p) {
        String delim = "\t";
        return p.first.getContig() + delim + p.first.getStart() + delim + p.first.getEnd() + delim + p.first.getName() + delim + p.second;
    }
}
