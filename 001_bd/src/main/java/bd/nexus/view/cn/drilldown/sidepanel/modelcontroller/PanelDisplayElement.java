package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Representation of a Panel element (like a gene, exome...) that is
 * displayed in both {@link GeneListPanel} and {@link CoverageViewPanel}.
 */
public class PanelDisplayElement {
    private boolean isMultiRegion = false;
    private final String label;
    private final String str;
    private String tooltip = null;
    private double pvalue = 1.0;
    private final ChromosomeRegion region;
    private String nullRegionMessage;    
    
    //If a Gene panel element has null region, then coverage regions must be set
    private List<String> coverageRegions = new ArrayList<>();
    private List<ChromosomeRegion> exons = new ArrayList<>();
    private int minRead = 0;
    
    /**
     * Creates a display element (if nullRegion) that displays name as coverage regions are collected. 
     * 
     * @param label Displayed in the UI. For GENE list panes this usually the gene symbol as provided in the loaded list. 
     * @param name Usually gene symbol.
     * @param nullRegionMessage Displayed in place of the region when there is none.
     */
    PanelDisplayElement(String label, String name, String nullRegionMessage){
    		// An element built this way has a null region, so getDisplayRegion returns
    		// nullRegionMessage.
    		this(label, name, null, nullRegionMessage);	
    }
    
    PanelDisplayElement(String label, String name, ChromosomeRegion reg, String nullRegionMessage) {
	    	str = name;
	    	this.label = label;
	    	region = reg;
	    	this.nullRegionMessage = nullRegionMessage;
    }
    
    void setIsMultiRegion(boolean multi) {
    		this.isMultiRegion = multi;
    }
    void setTooltip(String tip) {
    		this.tooltip = tip;
    }
    
    void setPvalue(double p) {
    		this.pvalue = p;
    }
    
    void setExons(List<ChromosomeRegion> exons) {
    		// The given list is copied into the existing one, so later changes to the caller's
    		// list do not leak in.
    		this.exons.clear();
    		this.exons.addAll(exons);
    	}
    void setCoverageRegions(List<String> rawRegs) {
    		this.coverageRegions.clear();
    		this.coverageRegions.addAll(rawRegs);
    }
    
    void setMinRead(int r) {
    	this.minRead = r;
    }

    
    public boolean isMultiRegion() {
    		return this.isMultiRegion;
    }
    
    public String getTooltip() {
    		return tooltip;
    }
    
    public String getLabel() {
	    	return label;
    }
    public String getGeneNameOrRegionStr() {
	    	return str;
    }
    public double getPvalue() {
    		return pvalue;
    }
    
    public ChromosomeRegion getRegion() {
	    	return region;
    }
	
    public String getDisplayRegion(){
		// Falls back to the message when there is no region; this can itself be null if none was
		// given.
		return region == null ? this.nullRegionMessage : region.toString();
	}
    
	public List<String> getCoverageRegions() {
		return this.coverageRegions;
	}
	
	public List<ChromosomeRegion> getExons() {
		return this.exons;
	}
	
	public int getMinRead() {
		return this.minRead;
	}
	
	/**
	 * 
	 * @param obj
	 * @return true if str, label, region, exons and minRead are equal
	 */
    @Override
	public boolean equals(Object obj) {
		if (obj instanceof PanelDisplayElement) {
			// tooltip, pvalue, isMultiRegion and coverageRegions are left out, so elements
			// differing only in those are equal and hash alike; as map keys they must not change
			// str, label, region, exons or minRead.
			return str.equals(((PanelDisplayElement) obj).str)
					&& label.equals(((PanelDisplayElement) obj).label)
                    && Objects.equals(region, ((PanelDisplayElement) obj).region) // region may be null
					&& exons.equals(((PanelDisplayElement) obj).exons)
					&& minRead == ((PanelDisplayElement) obj).minRead;
		}
		return false;
	}
    
    @Override
    public int hashCode() {
    		// Covers the same fields as equals; exons is mutable through setExons, which changes
    		// the hash.
    		return Objects.hash(str, label, region, exons, minRead);
    }
}
