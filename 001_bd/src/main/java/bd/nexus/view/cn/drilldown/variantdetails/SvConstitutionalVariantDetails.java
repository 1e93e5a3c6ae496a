/*
 * Constitutional-workflow form of the SV details view. It passes every constructor argument
 * unchanged to SvVariantDetails and overrides only the gene column choice, so the gene table built
 * there shows the constitutional gene columns.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;

import java.awt.Window;
import java.util.List;

/**
 * Subclass of <code>SvVariantDetails</code> for constitutional workflow variants.
 */
class SvConstitutionalVariantDetails extends SvVariantDetails {

	SvConstitutionalVariantDetails(int modelIndex,
								   CallDataController callDataController,
								   GenePhenotypeSignificancePanel genePanel,
								   EvidenceScoreModel evidenceScoreModel,
								   SampleDrillDownViewCreator creator,
								   Window window,
								   RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
								   List<RegionFile> geneTableRegionFiles,
								   List<RegionFile> overlapTableRegionFiles,
								   EdtJfxBridge edtJfxBridge,
								   RemoteKb remoteKb) {
		
		super(modelIndex,
			  callDataController,
			  genePanel,
			  evidenceScoreModel,
			  creator,
			  window,
			  regionSymbolTracks,
			  geneTableRegionFiles,
			  overlapTableRegionFiles,
			  edtJfxBridge,
				remoteKb);
	}

	@Override
	List<GeneColumn> getIncludedGeneFields() {
		// constructGeneTable in SvVariantDetails passes whatever this returns to
		// SvGeneTableManager, so this one constant sets the gene table's columns for
		// constitutional variants.
		return SvGeneTableManager.CONSTITUTIONAL_GENE_COLUMNS;
	}
}
