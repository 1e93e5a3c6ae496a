/*
 * Combines the plot panel with a CirclePlotMenuBar built for the same plot and sample name. The
 * plot fills the centre of a BorderLayout and the bar runs along the top. setSampleReviewTabs only
 * forwards to the plot panel, which needs it before clicks can switch tabs.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.SampleReviewTabs;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The plot panel and its menu bar combined.
 */
public class SvCirclePlotTopPanel extends JPanel {

    public static final String CIRCLE_PLOT_DISPLAY_NAME = "Circos Plot";
    private final SvCirclePlotPanel mainPlot;
    private final CirclePlotMenuBar controlsBar;

    public SvCirclePlotTopPanel(SvCirclePlotPanel mainPlot, String sampleName) {
        this.mainPlot = mainPlot;
        this.controlsBar = new CirclePlotMenuBar(mainPlot, sampleName);
        initComponents();
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());
        add(mainPlot, BorderLayout.CENTER);
        add(controlsBar, BorderLayout.NORTH);
    }

    public void setSampleReviewTabs(SampleReviewTabs tabsComp) {
        mainPlot.setSampleReviewTabs(tabsComp);
    }
}
