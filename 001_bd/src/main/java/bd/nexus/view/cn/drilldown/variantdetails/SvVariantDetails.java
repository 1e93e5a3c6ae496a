/*
 * Builds the drill-down details view for a structural variant. The variant section stacks a header
 * ending in the event's ISCN string, an SvBasicDetailsPane for the fixed basic fields and a tabbed
 * notes pane. The gene section lists genes overlapping the event regions; for gene-disruption
 * event types each region is first widened on both sides. Those genes are computed once and
 * cached, and the table is built by SvGeneTableManager with the event extents so break-end
 * overlaps are highlighted. Subclasses only choose the gene columns.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvEventExtents;
import bd.nexus.view.sv.callmodel.SvEventExtentsVisitor;
import bd.uiutil.UIResources;

import java.awt.Window;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Structural variant specific version of <code>AbstractVariantDetails</code>. This class is extended by
 * subclasses to accommodate data needed for oncology vs. constitutional workflows.
 * 
 */
abstract class SvVariantDetails extends AbstractVariantDetails<SvEventDetails> {

	/**
	 * Padding added on each side of a gene-disruption region, in the same units as region start
	 * and end; the tooltip reports it in kb, so 25000 becomes 25kb per side and 50kb in total.
	 */
	private static final int GENE_INTERRUPT_PADDING_HALF_W = 25000;

	/**
	 * Cache filled on the first getGenes call and never reset afterwards; null means not yet
	 * computed.
	 */
	private String[] genes;

	SvVariantDetails(int modelIndex,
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
			  edtJfxBridge, remoteKb);
	}


	@Override
	List<ColumnIdentifier> getIncludedBasicFields() {
		// Every identifier here except EVNT and CLASSIFICATION has its own branch in
		// SvBasicDetailsPane.getElementFor; those two are built by the base pane.
		return Arrays.asList(ColumnIdentifier.EVNT,
							 ColumnIdentifier.CLASSIFICATION,
							 ColumnIdentifier.SV_QUALITY,
							 ColumnIdentifier.SV_MOLECULE_COUNT,
							 ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE,
							 ColumnIdentifier.SV_VAF,
                             ColumnIdentifier.SV_ZYGOSITY,
							 ColumnIdentifier.LEN);
	}

	@Override
	List<ColumnIdentifier> getIncludedOverlapFields() {
		return Collections.emptyList();
	}

	@Override
	VBox getVariantSection(int selectedIndex) {
		final VBox pane = new VBox();
		pane.getStyleClass().add("variant-details-pane");
		pane.setSpacing(5);

		HBox variantHeaderPane = getVariantHeader();
		variantHeaderPane.getStyleClass().addAll("variant-details-header", "variant-section-constrained-width");

		pane.getChildren().add(variantHeaderPane);

		// Assigns the inherited basicDetailsPane field, with the parent-of-origin calculation
		// taken from the view creator.
		basicDetailsPane = new SvBasicDetailsPane(getIncludedBasicFields(),
												  modelIndex,
												  details,
												  callDataController,
												  sampleCallModel,
												  sampleTypeModel,
												  window,
												  editListener,
												  edtJfxBridge,
												  creator.getParentOfOriginCalculation());
		pane.getChildren().add(basicDetailsPane);

		notesPane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator);
		// selectedIndex selects the notes tab to show when the section is rebuilt.
		notesPane.getSelectionModel().select(selectedIndex);
		notesPane.getStyleClass().addAll("variant-section-constrained-width", "variant-notes-pane");
		// The bridge gets this notes pane instance, so it must be set each time a new pane is
		// created here.
		edtJfxBridge.setNotesPane(notesPane);

		final Pane notesWrapper = wrapNotesPane(notesPane);
		// SOMETIMES lets the notes wrapper take spare vertical height in the VBox.
		VBox.setVgrow(notesWrapper, Priority.SOMETIMES);
		pane.getChildren().add(notesWrapper);
		return pane;
	}

	private HBox getVariantHeader() {
		final HBox headerPane = initializeVariantHeader();
		final Label iscnLabel = new Label(' ' + details.getIscn());  // prefix a space to separate the iscn string from the preceding header content
		iscnLabel.getStyleClass().add("bold-text");
		// In JavaFX, NEGATIVE_INFINITY is USE_PREF_SIZE, so the label's minimum width equals its
		// preferred width and the ISCN text is not shrunk or cut off.
		iscnLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		headerPane.getChildren().add(iscnLabel);
		return headerPane;
	}


	@Override
	GridPane getGeneSection() {
		final GridPane gp = new GridPane();
		// The count is the size of the cached gene array, e.g. three genes give "Gene Details
		// (3)".
		Label geneLabel = new Label("Gene Details (" + getGenes().length + ')');

		HBox hbox = new HBox();
		hbox.setSpacing(5);
		hbox.getChildren().add(geneLabel);

		ImageView iv = UIResources.loadIconFx("info.png");
		// The info icon and its tooltip are added only when the icon resource loads; otherwise the
		// header holds just the label.
		if (iv != null) {
			Tooltip.install(iv, new Tooltip(getTooltipText()));
			hbox.getChildren().add(iv);
		}

		geneLabel.getStyleClass().add("section-header");
		geneLabel.getStyleClass().add("bold-text");
		// This second getGenes call returns the array cached by the first, so the header count and
		// the table list the same genes.
		Node vbox = getGeneContent(getGenes(), gp.widthProperty());

		gp.add(hbox, 0, 0);
		gp.add(vbox, 0, 1);

		return gp;
	}

	@Override
	protected void constructGeneTable(TableView<GeneColumn.GeneItem> table, String[] genes) {
		// Passing the event extents lets the manager color each gene row: light yellow when both
		// break ends overlap the gene, light blue for break end one only, light pink for break end
		// two only.
		new SvGeneTableManager(table, getIncludedGeneFields(), geneTableRegionFiles, genes, details.getRegions(), sampleCallModel.organism, regionSymbolTracks, creator.getGeneBaseInfo(), getEventExtents()).create();
	}

	@Override
	VBox getRegionSection() {
		return new VBox();
	}

	@Override
	String[] getGenes() {
		// The set removes genes found in more than one region; the resulting array follows HashSet
		// order, not sorted order.
		if(genes == null) {
			HashSet<String> genesSet = new HashSet<>();
			for (ChromosomeRegion region : details.getRegions()) {
				// Only gene-disruption event types are padded; other types look up genes in the
				// region as reported.
				if (BngType.isGeneDisruptionEventType(getBngType())) {
					region = padGeneInterruptRegion(region);
				}
				genesSet.addAll(sampleCallModel.organism.genes().getOverlapping(region).extractValuesAsList());
			}
			genes = genesSet.toArray(new String[0]);
		}
		return genes;
	}

	/**
	 * Pads a region on both left and right sides used to identify genes encapsulated by a gene interrupt type event.
	 */
	private ChromosomeRegion padGeneInterruptRegion(ChromosomeRegion orig) {
		OrganismInfo org = orig.getOrganism();
		ChromosomeInfo chrom = org.getChromosome(orig.chromosome());

		// Start and end are clamped to the chromosome bounds, e.g. a start of 10000 gives
		// max(minStart, -15000), which is minStart when that is 0.
		double start = Math.max(chrom.minStart, orig.start() - GENE_INTERRUPT_PADDING_HALF_W);
		double end = Math.min(chrom.maxEnd, orig.end() + GENE_INTERRUPT_PADDING_HALF_W);

		return new ChromosomeRegion(org, orig.chromosome(), start, end);
	}

	@Override
	Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		return new VBox(makeGeneTable(genes, widthProperty));
	}

	private String getTooltipText() {
		// Break end one is shown in blue and break end two in red here, matching the start and end
		// highlight colors used by SvGeneTableManager.
		String text = "Blue=break end one.\nRed =break end two.\nYellow=both break ends.\n";
		BngType type = getBngType();

		// 25000 / 1000.0 gives 25.0; the integer formatter then renders 50.0 as "50" and 25.0 as
		// "25".
		double halfPadKbDouble = GENE_INTERRUPT_PADDING_HALF_W / 1000.0; // padding on one side of a break end, in kb
		String fullPadKb = NumberFormat.getIntegerInstance().format(halfPadKbDouble*2);
		String halfPadKb = NumberFormat.getIntegerInstance().format(halfPadKbDouble);

		// Inverted duplication is tested before the gene-disruption check, so it always gets its
		// own wording.
		if (type == BngType.INVERTED_DUPLICATION) {
			text += "Non-highlighted=intervening region + " + fullPadKb + "kb region surrounding the event ("
					+ halfPadKb + "kb on either side.)";
		} else if (BngType.isGeneDisruptionEventType(type)) {
			text += "Non-highlighted=genes within a "+fullPadKb+"kb region surrounding each break end ("
					+halfPadKb+"kb on either side.)";
		} else {
			text += "Non-highlighted=intervening region.";
		}
		return text;
	}
	
	private SvEventExtents getEventExtents() {
		// A visitor is built around these details and applied to the vendor info to derive the
		// start and end regions used for highlighting.
		return details.acceptVendorInfoVisitor(new SvEventExtentsVisitor(details));
	}
	
	private BngType getBngType() {
		// The BNG event type is read from the Bionano-specific vendor info through a
		// method-reference visitor.
		return details.acceptVendorInfoVisitor(BnSvInfo::getBngType);
	}

}
