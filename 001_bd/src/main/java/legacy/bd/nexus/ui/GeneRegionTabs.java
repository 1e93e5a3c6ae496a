package legacy.bd.nexus.ui;

import java.util.Arrays;

import javax.swing.JFrame;

import bd.nexus.view.ConstitutionalGeneBaseInfo;
import bd.nexus.view.cn.drilldown.GeneAnnotationsPanel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/** Drill-down into regions: the genes overlapping them with their annotations. */
public final class GeneRegionTabs {

    /**
     * Holds only a static method and is never instantiated.
     */
    private GeneRegionTabs() {
    }

    /** Shows the genes of the regions (all of one organism) with their annotations, in a dialog over owner. */
    public static void displayRegion(JFrame owner, ChromosomeRegion[] regions) {
        // The organism is taken from the first region. regions must not be empty and must all
        // belong to that organism.
        OrganismInfo organism = regions[0].getOrganism();
        GeneAnnotationsPanel.show(owner, Arrays.asList(regions), organism, new ConstitutionalGeneBaseInfo(organism));
    }
}
