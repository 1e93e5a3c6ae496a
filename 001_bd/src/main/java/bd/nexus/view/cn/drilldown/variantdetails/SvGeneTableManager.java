package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.view.GeneBaseInfo;
import bd.nexus.view.sv.callmodel.SvEventExtents;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Gene table that colors each row by which break ends of the event overlap that gene.
 */
class SvGeneTableManager extends GeneTableManager {

	/** We use the event extents to highlight whether the start and end of the event overlap the gene. */
	private final SvEventExtents eventExtents;

	SvGeneTableManager(TableView<GeneColumn.GeneItem> table,
					   List<GeneColumn> includedColumns,
					   List<RegionFile> regionData,
					   String[] genes,
					   List<ChromosomeRegion> callRegions,
					   OrganismInfo org,
					   RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
					   GeneBaseInfo geneBaseInfo,
					   SvEventExtents eventExtents) {
		
		super(table, includedColumns, regionData, genes, callRegions, org, regionSymbolTracks, geneBaseInfo);
		this.eventExtents = eventExtents;
	}

	/** We check the event extents to see if/where the break points overlap the gene. */
	@Override
	GeneColumn.GeneItem createGeneRow(String gene, Map<String, List<RegionManager.RegionValue>> namedRegions) {
		return new GeneColumn.GeneItem(gene, namedRegions, org.getExternalAnnotationMap(), geneBaseInfo, regionSymbolTracks, getHighlightColor(gene));
	}
	
	/**
	 * Returns null when neither break end touches the gene, which leaves the row without a
	 * highlight.
	 */
	private Color getHighlightColor(String gene) {
		Color highlightColor = null;
		
		// The lookup uses the upper-cased gene name; a gene missing from the map gives null and
		// the stream call below fails.
		Set<ChromosomeRegion> geneRegions = org.geneRegionMap().get(gene.toUpperCase());
		ChromosomeRegion eventStart = eventExtents.getStartRegion();
		ChromosomeRegion eventEnd = eventExtents.getEndRegion();
		boolean eventStartOverlapsGene = geneRegions.stream().anyMatch(eventStart::overlaps);
		boolean eventEndOverlapsGene = geneRegions.stream().anyMatch(eventEnd::overlaps);
		
		// Both ends must be checked first so a gene spanning both break ends gets yellow and not
		// one end's color.
		if(eventStartOverlapsGene && eventEndOverlapsGene)
			highlightColor = Color.LIGHTYELLOW;
		else if(eventStartOverlapsGene)
			highlightColor = Color.LIGHTBLUE;  // Note: this is not a mistake: we use blue for the start event because that is the color assigned to event end one.
		else if(eventEndOverlapsGene)
			highlightColor = Color.LIGHTPINK;

		return highlightColor;
	}
}
