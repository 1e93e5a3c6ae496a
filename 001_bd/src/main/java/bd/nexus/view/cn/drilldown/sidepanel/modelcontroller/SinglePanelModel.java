/*
 * Holds one compiled gene panel's valid display elements and warnings, plus p-values, tooltips and
 * coverage attached later. The constructor copies the elements and warnings from the compile
 * result, then builds a separate list of only the elements with a region, sorted by start. Setters
 * push p-values and tooltips onto the element objects themselves, matched by gene name or region
 * string, so both lists see them. toGenePanel rebuilds a GenePanel from the region-bearing
 * elements.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.GenePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * In this model, panel elements are accessed by sorted order
 * when element can be sorted by gene location.
 */
public class SinglePanelModel {
    
    /**
     * All valid elements, including those without a region.
     */
    private List<PanelDisplayElement> elements;
    /** Elements sorted by chromosome start location. Elements without a region are excluded from this list. */
    private List<PanelDisplayElement> startSortedElements;
    /**
     * Reflects only the most recent setPValues call.
     */
    private boolean hasPValues = false;

    private GenePanel sourcePanel;
    private List<String> warnings;
    /** Coverage results are stored in a map. */
    private Map<PanelDisplayElement, ? extends PanelBamCoverageResult> coverage;
    
    SinglePanelModel(PanelReviewValidationResult compileResult) {
        this.sourcePanel = compileResult.source;
        this.elements = compileResult.extractAllValid();
        this.warnings = compileResult.extractWarnings();
        
        // Empty until setCoverageResults is called.
        this.coverage = Collections.emptyMap();
        // Built once here; elements is never reassigned after construction.
        prepElements();
    }

    private void prepElements() {
        startSortedElements = new ArrayList<>();
        for (PanelDisplayElement ele : elements) {
            if (ele.getRegion() != null) {
                startSortedElements.add(ele);
            }
        }
        // Collections.sort is stable, so elements with equal starts keep their original relative
        // order.
        Collections.sort(startSortedElements, new Comparator<PanelDisplayElement>() {
            public int compare(PanelDisplayElement o1, PanelDisplayElement o2) {
                return ChromosomeRegion.compareByStarts(o1.getRegion(), o2.getRegion());
            }
        });
    }

    void setPValues(Map<String, Double> optionalPValues) {
        // A null or empty map only clears the flag; p-values already set on elements stay.
        if (optionalPValues != null && ! optionalPValues.isEmpty()) {
            this.hasPValues = true;
            for (PanelDisplayElement e : elements) {
                // Elements missing from the map keep whatever p-value they had.
                Double p = optionalPValues.get(e.getGeneNameOrRegionStr());
                if (p != null) {
                    e.setPvalue(p);
                }
            }
        } else {
            this.hasPValues = false;
        }
    }
 /**
     * Returns true if any element has a non zero min read count
     */
    public boolean hasAnyCoverage() {
        for (PanelDisplayElement e : elements) {
            // Example: min reads 0, 0, 5 return true at the third element.
            if (e.getMinRead() > 0) {
                return true;
            }
        }
        return false;
    }
    
    void setCoverageResults(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> val) {
        this.coverage = val;
    }
    
    public  Map<PanelDisplayElement, ? extends PanelBamCoverageResult> getCoverageValues()  {
        // Callers get a shallow copy, so changing it leaves the stored map unchanged.
        return new HashMap<>(coverage);
    }
    
    /**
     * @param optionalTooltips Gene name / Panel display name -> tooltip
     */
    void setToolTips(Map<String, String> optionalTooltips) {
        for (PanelDisplayElement e : elements) {
            // An element absent from the map gets a null tooltip, replacing any earlier one.
            e.setTooltip(optionalTooltips.get(e.getGeneNameOrRegionStr()));
        }
    }

    public boolean hasPValues() {
        return hasPValues;
    }
    
    @Override
    public String toString() {
        return sourcePanel.getDisplayString();
    }

    public List<PanelDisplayElement> getElements() {
        // A new list, though the element objects are shared.
        return new ArrayList<>(elements);
    }
    public int getElementSize() {
        return elements.size();
    }

    public List<PanelDisplayElement> getStartSortedElements() {
        // Unlike getElements, this returns the stored list itself.
        return startSortedElements;
    }
    
    public GenePanel getSourcePanel() {
        return sourcePanel;
    }

    /**
     * Converts this Single Panel Model into a gene panel
     * @return New gene panel instance.
     */
    public GenePanel toGenePanel() {
        GenePanel result = new GenePanel(sourcePanel.getBaseName());
        for (PanelDisplayElement displayElement : elements) {
            // Elements without a region are skipped; label, name and region are copied, and two
            // empty lists and 0 fill the remaining fields.
            if (displayElement.getRegion() != null) {
                result.addNewRow(
                        displayElement.getLabel(),
                        displayElement.getGeneNameOrRegionStr(),
                        displayElement.getRegion(),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        0d
                );
            }
        }
        return result;
    }

    public PanelMetaData getMetaData() {
        return new PanelMetaData(sourcePanel.getMapKey(), sourcePanel.getBaseName(), sourcePanel.getDisplayString());
    }

    public List<String> getWarnings() {
        // The list exactly as extracted from the compile result.
        return warnings;
    }

}
