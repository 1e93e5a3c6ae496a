/*
 * Builds the HRD karyotype view: one HrdChromosomeElement per organism chromosome, each in its own
 * ViewerPanel. The panels sit in a single row under chromosome name labels, with the legend
 * beneath. HRD data comes from SampleInfo. Whenever sample info or call data changes, that data is
 * re-read, split per chromosome, pushed into the elements, and every panel is repainted. Toggling
 * the hide flag through the shared HrdDisplayCoordinator only repaints, since elements read the
 * flag while painting. The chromosome, element and panel arrays share one index, the order of
 * organism.chromosomes().
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Tbl;
import bd.nexus.SampleDataConverter;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewerPanel;

import scala.Option;

public class HrdKaryotypePanel extends JPanel
        implements CallDataListener, SampleInfo.Listener {
    
    private final HrdDisplayCoordinator displayCoordinator;
    private final OrganismInfo organism;
    private final SampleInfo sampleInfo;
    private final ChromosomeInfo[] chromosomes;
    private final HrdChromosomeElement[] hrdChromElements;
    private final ViewerPanel[] chromPanels;
    
    public HrdKaryotypePanel(
            boolean hideCnSnpCalls,
            OrganismInfo organism,
            SampleInfo sampleInfo,
            ValuedGenome<Integer> allCnCalls,
            ValuedGenome<Integer> allSnpCalls,
            CalledChromosomeElement.Preferences preferences) {
        // Created first because every element and the legend take a reference to it.
        displayCoordinator = new HrdDisplayCoordinator(hideCnSnpCalls);
        this.organism = organism;
        this.sampleInfo = sampleInfo;
        chromosomes = organism.chromosomes();
        HrdConfig config = new HrdConfig();
        // Elements must exist before initComponents wraps each in a ViewerPanel and before
        // updateChromElementsHrdData fills them.
        hrdChromElements = createHrdChromElements(
                allCnCalls,
                allSnpCalls,
                preferences,
                config);
        chromPanels = initComponents(config);
        updateChromElementsHrdData();
        // Listeners are registered last, once every field they touch is set.
        sampleInfo.addWeakListener(this);
        displayCoordinator.addChangeListener(this::displayStateChanged);
    }
    
    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        // The event's contents are ignored. Only HRD data is rebuilt; the CN and SNP calls given
        // at construction stay as they were.
        dataChanged();
    }

    @Override
    public void sampleInfoChanged() {
        dataChanged();
    }
    
    private void dataChanged() {
        updateChromElementsHrdData();
        for (ViewerPanel chromPanel : chromPanels) {
            chromPanel.hardRepaint();
        }
    }
    
    /**
     * No data rebuild here, because the flag only changes how elements paint.
     */
    private void displayStateChanged(ChangeEvent e) {
        for (ViewerPanel chromPanel : chromPanels) {
            chromPanel.hardRepaint();
        }
    }

    /**
     * Goes through the coordinator, whose listeners repaint the panels and sync the legend
     * checkbox; nothing happens if the value is unchanged.
     */
    public void setHideCnSnpCalls(boolean hideCnSnpCalls) {
        displayCoordinator.setHideCnSnpCalls(hideCnSnpCalls);
    }
    
    public boolean isHideCnSnpCalls() {
        return displayCoordinator.isHideCnSnpCalls();
    }
    
    /**
     * Listeners fire only when the hide flag actually changes value.
     */
    public void addChangeListener(ChangeListener changeListener) {
        displayCoordinator.addChangeListener(changeListener);
    }
    
    private HrdChromosomeElement[] createHrdChromElements(
            ValuedGenome<Integer> allCnCalls,
            ValuedGenome<Integer> allSnpCalls,
            CalledChromosomeElement.Preferences preferences,
            HrdConfig config) {
        HrdChromosomeElement[] resultElements =
                new HrdChromosomeElement[chromosomes.length];
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ChromosomeInfo chromosome = chromosomes[chromIndex];
            // A null genome yields an empty call list for each chromosome, so every chromosome
            // still gets an element.
            ValuedRegionList<Integer> chromCnCalls = allCnCalls == null
                    ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                    : allCnCalls.get(chromIndex);
            ValuedRegionList<Integer> chromSnpCalls = allSnpCalls == null
                    ? DefaultValuedRegionListBuilder.emptyRegionList(organism)
                    : allSnpCalls.get(chromIndex);
            HrdChromosomeElement chromElement = new HrdChromosomeElement(
                    organism,
                    chromosome,
                    chromCnCalls,
                    chromSnpCalls,
                    preferences,
                    config,
                    displayCoordinator);
            // Call spacing 2 also drives the HRD strip and bar offsets in HrdChromosomeElement.
            chromElement.setCallSpacing(2);
            resultElements[chromIndex] = chromElement;
        }
        return resultElements;
    }
    
    private ViewerPanel[] initComponents(HrdConfig config) {
        
        ViewerPanel[] chromPanels = new ViewerPanel[chromosomes.length];
        // Both grids have one row and one column per chromosome, so each label sits above its
        // chromosome panel.
        JPanel chromLabelsPanel = new JPanel(
                new GridLayout(1, chromosomes.length));
        JPanel karyotypesPanel = new JPanel(
                new GridLayout(1, chromosomes.length));
        HrdLegendPanel legendPanel = new HrdLegendPanel(config, displayCoordinator);
        
        for (ChromosomeInfo chromosome : chromosomes) {
            JLabel chromLabel = new JLabel(chromosome.name, JLabel.CENTER);
            chromLabel.setFont(config.getChrLabelFont());
            chromLabelsPanel.add(chromLabel);
        }
        int maxSize = maxChrSize(chromosomes);
        Rectangle2D globalRect;
        // Shared by every panel so all chromosomes use one scale. x runs from -2 to 3, centered on
        // 0.5, the middle of the 0 to 1 span the element treats as the chromosome's width. y adds
        // a 2% margin at each end of the longest chromosome; for a largest size of 1000 it covers
        // -20 to 1020.
        globalRect = new Rectangle2D.Double(
                -2,
                -0.02 * maxSize, 
                5,
                1.04 * maxSize);
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            ViewerPanel chromPanel = new ViewerPanel(hrdChromElements[chromIndex]);
            chromPanel.getView().setGlobalRect(globalRect);
            chromPanel.setBackground(Color.WHITE);
            karyotypesPanel.add(chromPanel);
            chromPanels[chromIndex] = chromPanel;
        }
        
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setBackground(Color.WHITE);
        setOpaque(true);
        // Children are transparent so this panel's white background shows through.
        chromLabelsPanel.setOpaque(false);
        karyotypesPanel.setOpaque(false);
        legendPanel.setOpaque(false);
        
        add(chromLabelsPanel, BorderLayout.NORTH);
        add(karyotypesPanel, BorderLayout.CENTER);
        add(legendPanel, BorderLayout.SOUTH);
        return chromPanels;
    }

    /**
     * Returns 0 for an empty array.
     */
    private int maxChrSize(ChromosomeInfo[] chroms) {
        int maxSize = 0;
        for (ChromosomeInfo c : chroms) {
            maxSize = Math.max(maxSize, c.size);
        }
        return maxSize;
    }
    
    private void updateChromElementsHrdData() {
        // Rebuilt from scratch on each call; nothing from the previous data is kept.
        HrdRegionsAndBreakpoints hrdData = sampleInfo.getHrdRegionsAndBreakpoints();
        // Simple breakpoints
        List<List<Integer>> hrdLstBpByChrom = extractBpByChrom(
                chromosomes,
                hrdData.getLstBreakpoints());
        
        // LOH and TAI
        Option<GenomeData> optLohCalls = Option.apply(hrdData.getLohCalls());
        // Option.apply turns a null result into None, so SampleDataConverter.calls always receives
        // an Option rather than a null.
        ValuedGenome<Integer> hrdLohCalls = new ValuedGenome<Integer>(
                SampleDataConverter.calls(organism, optLohCalls));
        Option<GenomeData> optTaiCalls = Option.apply(hrdData.getTaiCalls());
        ValuedGenome<Integer> hrdTaiCalls = new ValuedGenome<Integer>(
                SampleDataConverter.calls(organism, optTaiCalls));
        
        for (int chromIndex = 0; chromIndex < chromosomes.length; chromIndex++) {
            HrdChromosomeElement chromElement = hrdChromElements[chromIndex];
            // Each element gets its chromosome's entry by shared index, which depends on all three
            // lists following organism.chromosomes() order.
            chromElement.setHrdLstBps(hrdLstBpByChrom.get(chromIndex));
            chromElement.setHrdLohCalls(hrdLohCalls.get(chromIndex));
            chromElement.setHrdTaiCalls(hrdTaiCalls.get(chromIndex));
        }
    }
    
    private List<List<Integer>> extractBpByChrom(
            ChromosomeInfo[] chromosomes,
            GenomeData genomeData) {
        // Adds exactly one entry per chromosome, in order, so indices match hrdChromElements.
        ArrayList<List<Integer>> bpByChrom = new ArrayList<>();
        for (ChromosomeInfo chromosome : chromosomes) {
            String chromName = chromosome.name;
            // Chromosomes absent from the data get an empty list rather than being skipped, which
            // keeps later indices aligned.
            if (genomeData.chroms().contains(chromName)) {
                Tbl table = genomeData.chroms().apply(chromName);
                ArrayList<Integer> chromBp = new ArrayList<Integer>(table.length());
                for (int row = 0; row < table.length(); row++) {
                    // Breakpoint positions come from column 0 of each row and are cast to Integer.
                    chromBp.add((Integer)table.value(row, 0));
                }
                bpByChrom.add(chromBp);
            } else {
                bpByChrom.add(Collections.emptyList());
            }
        }
        return bpByChrom;
    }
    
}
