/*
 * Places the HRD karyotype panel in the center of a BorderLayout, with a control bar built from
 * that panel and the sample name at the top.
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.nexus.view.cn.drilldown.HrdKaryotypeMenuBar;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class HrdKaryotypeTopPanel extends JPanel {
    
    public static final String HRD_KARYOTYPE_DISPLAY_NAME = "Genomic Scars";
    
    private final HrdKaryotypePanel hrdKaryotype;
    private final HrdKaryotypeMenuBar controlsBar;

    public HrdKaryotypeTopPanel(
            HrdKaryotypePanel hrdKaryotype,
            String sampleName) {
        this.hrdKaryotype = hrdKaryotype;
        // The menu bar receives the karyotype panel itself, so its controls act on the same panel
        // shown here.
        controlsBar = new HrdKaryotypeMenuBar(hrdKaryotype, sampleName);
        initComponents();
    }
    
    private void initComponents() {
        setLayout(new BorderLayout());
        add(hrdKaryotype, BorderLayout.CENTER);
        add(controlsBar, BorderLayout.NORTH);
    }
    
    public HrdKaryotypePanel getHrdKaryotypePanel() {
        return hrdKaryotype;
    }

}
