package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.RegionSearchService;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Asks for the new region of an event: the region may be typed as coordinates
 * ("chr1:1,000-2,000"), a cytoband or a gene, and must lie on the event's chromosome. With probe
 * data the new bounds can be snapped to the nearest probes.
 */
public class ResizeRegionDialog {

    /** The region the user chose, and whether its bounds are to be moved to the nearest probes. */
    public static class ModifiedRegion {
        private final ChromosomeRegion region;
        private final boolean snapToProbesRequested;

        public ModifiedRegion(ChromosomeRegion region, boolean snapToProbesRequested) {
            this.region = region;
            this.snapToProbesRequested = snapToProbesRequested;
        }

        public ChromosomeRegion getRegion() {
            return region;
        }

        public boolean isSnapToProbesRequested() {
            return snapToProbesRequested;
        }
    }

    private ResizeRegionDialog() {
    }

    /** Asks for the new region of the event, starting from its current region; null when cancelled. */
    public static ModifiedRegion chooseModifiedRegion(Window parent, RegionSearchService regionSearchService,
                                                      boolean hasProbeData, ChromosomeRegion region) {
        // The current region is also the proposed one.
        return chooseModifiedRegion(parent, regionSearchService, hasProbeData, region, region);
    }

    /**
     * Asks for the new region of the event at region, proposing proposedRegion (where the user
     * dragged its edge to); null when cancelled.
     */
    public static ModifiedRegion chooseModifiedRegion(Window parent, RegionSearchService regionSearchService,
                                                      boolean hasProbeData, ChromosomeRegion region,
                                                      ChromosomeRegion proposedRegion) {
        // The field starts at the proposed region, while the label keeps showing the current one.
        JTextField regionField = new JTextField(proposedRegion.toString(), 30);
        // Snapping is preselected, and can be changed, only when there is probe data.
        JCheckBox snap = new JCheckBox("Snap to nearest probes", hasProbeData);
        snap.setEnabled(hasProbeData);
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.add(new JLabel("Event region: " + region));
        fields.add(new JLabel("New region (coordinates, cytoband or gene):"));
        fields.add(regionField);
        fields.add(snap);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(fields, BorderLayout.CENTER);

        // Repeats until a valid region or a cancel. The same panel is reused, so the typed text
        // stays for correction.
        while (true) {
            int answer = JOptionPane.showConfirmDialog(parent, panel, "Modify Event Region",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Closing the dialog counts as a cancel, like the Cancel button.
            if (answer != JOptionPane.OK_OPTION) {
                return null;
            }
            String text = regionField.getText().trim();
            String error;
            try {
                List<ChromosomeRegion> found = regionSearchService.search(text);
                if (found.isEmpty()) {
                    error = "Region not found: " + text;
                } else {
                    // When the search finds several regions, only the first is used.
                    ChromosomeRegion chosen = found.get(0);
                    // The chosen region must lie on the event's chromosome.
                    if (chosen.chromosome() != region.chromosome()) {
                        error = "The new region must be on " + region.chromName() + ".";
                    } else if (chosen.end() <= chosen.start()) {
                        error = "The new region is empty.";
                    } else {
                        return new ModifiedRegion(chosen, snap.isSelected());
                    }
                }
            } catch (IllegalArgumentException e) {
                // A search that rejects the text shows its own message, or "not found" when there
                // is none.
                error = e.getMessage() == null ? "Region not found: " + text : e.getMessage();
            }
            JOptionPane.showMessageDialog(parent, error, "Modify Event Region", JOptionPane.WARNING_MESSAGE);
        }
    }
}
