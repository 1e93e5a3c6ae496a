/*
 * Coverage summary for one panel element: minimum read depth, nucleotide totals and per-exon
 * counts below the minimum.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

public interface PanelBamCoverageResult {

	public Integer getMinimumReadDepth();
	
	public Long getNucCountBelowMin();

	public Double getNucCountTotal();

	public PanelDisplayElement getPanelElement();
	
	public Integer getNucCountBelowMinForExon(int index);

	default public long getNucAboveThresh() {
		// The total is truncated to a long and never goes below zero; e.g. a total of 100.7 with
		// 120 below gives -20, clamped to 0.
		long nucAboveThresh = getNucCountTotal().longValue() - getNucCountBelowMin(); 
		
		if (nucAboveThresh < 0) {
			nucAboveThresh = 0;
		}
		
		return nucAboveThresh;
	}
	
	public boolean isQueryRegionTooLarge();
	public boolean isQueryRegionUnqueryable();	
}
