/*
 * Shared base for CN-style variant detail views. getVariantSection stacks the ISCN header, a
 * DefaultBasicDetailsPane, optional overlap details, the probe table and the notes tabs.
 * getRegionSection puts the knowledge-base tables from makeKbTables and the overlap tables from
 * addOverlapTables into one vertical split pane, and subclasses decide which tables exist.
 * makeProfileKbTable scores each approved oncology profile of the sample's build by how much of
 * the call region its matching CNV events cover, then fills the table through a JavaFxWorker.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.core.DataStore;
import bd.domainentities.core.CallType;
import bd.domainentities.core.Modality;
import bd.domainentities.core.Profile;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyProfile;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.variantdetails.ProfileKBTable.ProfileKBRow;
import bd.nexus.view.profileview.ProfileService;
import bd.uiutil.JavaFxWorker;

import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;

import scala.Enumeration;

/**
 * Shared code for components displaying details for CN-style variant calls
 * (CNV+SNP-arrays)
 */
abstract class DefaultVariantDetails extends AbstractVariantDetails<CallDetails> {
	/**
	 * Also passed to the parent; this copy is what makeProfileKbTable uses to list oncology
	 * profiles.
	 */
	private final RemoteKb remoteKb;
	/**
	 * Used to build the Profile objects whose regions are loaded for scoring.
	 */
	private final DataStore dataStore;

	DefaultVariantDetails(int modelIndex, CallDataController callDataController,
                          GenePhenotypeSignificancePanel genePanel, EvidenceScoreModel evidenceScoreModel,
                          SampleDrillDownViewCreator creator, Window window, RemoteKb remoteKb, DataStore dataStore,
                          RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
                          List<RegionFile> geneTableRegionFiles, List<RegionFile> overlapTableRegionFiles,
                          EdtJfxBridge edtJfxBridge) {
		super(modelIndex, callDataController, genePanel, evidenceScoreModel, creator, window, regionSymbolTracks, geneTableRegionFiles,
		      overlapTableRegionFiles, edtJfxBridge, remoteKb);
		this.remoteKb = remoteKb;
		this.dataStore = dataStore;
	}

	/**
	 * Subclasses add their overlap tables here, after the KB tables are already in the split pane.
	 */
	abstract void addOverlapTables(SplitPane splitPane);

	TableView getProbeTable() {
		return new ProbeTable(details);
	}

	@Override
	VBox getVariantSection(int selectedTabIndex) {
		VBox pane = new VBox();
		pane.getStyleClass().add("variant-details-pane");
		pane.setMaxWidth(Double.NEGATIVE_INFINITY);

		final HBox variantHeader = getVariantHeader();
		variantHeader.getStyleClass().add("variant-details-header");
		pane.getChildren().add(variantHeader);

		// The basic-details pane gets modelIndex as its row index, so its edits go to this call's
		// row in the controller.
		basicDetailsPane = new DefaultBasicDetailsPane(getIncludedBasicFields(), modelIndex, details, callDataController,
				sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, creator.getParentOfOriginCalculation());
		pane.getChildren().add(basicDetailsPane);

		// The overlap section is added only when at least one overlap field is included.
		if (!getIncludedOverlapFields().isEmpty()) {
			pane.getChildren().add(makeOverlapDetails(getIncludedOverlapFields()));
		}

		TableView<?> probeTable = getProbeTable();
		pane.getChildren().add(probeTable);

		notesPane = new VariantTabsPane(details, modelIndex, sampleCallModel, creator);
		notesPane.getSelectionModel().select(selectedTabIndex);
		notesPane.getStyleClass().addAll("variant-section-constrained-width", "variant-notes-pane");
		// Handing the notes pane to the bridge lets sample privilege changes re-enable its buttons
		// later.
		edtJfxBridge.setNotesPane(notesPane);
		Pane notesWrapper = wrapNotesPane(notesPane);
		// The notes wrapper is the only child given a grow priority here, so it can take spare
		// vertical space.
		VBox.setVgrow(notesWrapper, Priority.SOMETIMES);
		pane.getChildren().add(notesWrapper);

		return pane;
	}

	private HBox getVariantHeader() {
		HBox headerPane = initializeVariantHeader();
		// The leading space separates the ISCN text from the header content made by
		// initializeVariantHeader; the ISCN string depends on sampleCallModel.hasProbesOnYPar().
		Label iscnLabel = new Label(" " + details.getISCN(sampleCallModel.hasProbesOnYPar()));
		iscnLabel.getStyleClass().add("bold-text");
		iscnLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		headerPane.getChildren().add(iscnLabel);
		return headerPane;
	}

	@Override
	VBox getRegionSection() {
		VBox pane = new VBox(10);

		SplitPane splitPane = new SplitPane();
		splitPane.setOrientation(Orientation.VERTICAL);

		List<AbstractKBTable<?>> kbTables = makeKbTables();
		splitPane.getItems().addAll(kbTables);
		addOverlapTables(splitPane);

		// With no KB or overlap tables, the section stays empty: neither the header nor the split
		// pane is added.
		if (!splitPane.getItems().isEmpty()) {
			Label regionLabel = new Label("Region Details");
			regionLabel.getStyleClass().add("section-header");
			regionLabel.getStyleClass().add("bold-text");
			pane.getChildren().add(0, regionLabel);

			pane.getChildren().add(splitPane);
			// Make all divider positions evenly spaced, but also resizeable
			double[] dividers = new double[splitPane.getItems().size() - 1];
			// For n items there are n - 1 dividers, at positions (i + 1)/n. Three tables, for
			// example, get dividers at 1/3 and 2/3 of the height.
			for (int i = 0; i < dividers.length; i++) {
				dividers[i] = (i + 1) * 1.0 / splitPane.getItems().size();
			}
			splitPane.setDividerPositions(dividers);
			// The minimum height reserves 200 pixels per KB table and 120 per other table. Two KB
			// tables plus one overlap table give 2 × 200 + 120 = 520.
			splitPane.setMinHeight(kbTables.size() * 200 + (splitPane.getItems().size() - kbTables.size()) * 120);
		}
		return pane;
	}

	@Override
	String[] getGenes() {
		// Names of the genes in the organism's gene track that overlap the call region.
		List<String> genes = sampleCallModel.organism.genes().getOverlapping(details.region).extractValuesAsList();
		return genes.toArray(new String[0]);
	}

	void addTableToPane(TableView table, SplitPane pane) {
		// Binding the preferred width keeps the table as wide as the split pane when it resizes.
		table.prefWidthProperty().bind(pane.widthProperty());
		pane.getItems().add(table);
	}

	abstract List<AbstractKBTable<?>> makeKbTables();

	AbstractKBTable<ProfileKBRow> makeProfileKbTable() {
		final AbstractKBTable<ProfileKBRow> table = new ProfileKBTable(sampleTypeModel, creator.getOrganism(),
		                                                                creator.getSampleLinkHandler(),
		                                                                creator.getProfileLinkHandler(),
		                                                                creator.getSampleReviewController(),
		                                                                basicKbFormDelegator,
		                                                                pubMedInfoEditorDelegateAddReference);

		// The method returns the table as soon as the worker is started; its rows are supplied by
		// use() once build() has produced them.
		new JavaFxWorker<List<ProfileKBRow>>() {
			@Override
			protected List<ProfileKBRow> build() {
				final String build = sampleCallModel.organism.build();
				final int chrom = details.region.chromosome();
				final int start = (int) details.region.start();
				final int end = (int) details.region.end();
				List<ProfileKBRow> kbRows = new ArrayList<>();

				final ProfileService profileService = new ProfileService();
				// Each approved profile for the sample's build is checked, with a Profile built
				// from its KB id and build so its regions can be loaded.
				for (OncologyProfileEntry dto : remoteKb.getAllOncologyProfiles(build, ApprovalStatus.APPROVED)) {
					OncologyProfile kbProfile = dto.getProfile();
					String profileId = dto.getKbId().toIdString();
					Profile profile = new Profile(dataStore, kbProfile.getBuild(), profileId);
					try {
						// Only CNV regions of the call's own type, on chromosome chrom between
						// start and end, are loaded.
						ValuedGenome<Integer> regions = profileService.loadProfileRegions(profile, Modality.CNV(),
						                                                                  cnCallValueToType(details.value),
						                                                                  creator.getOrganism(),
						                                                                  chrom, start, chrom, end);
						// Frequency sums, over each loaded region, the fraction of the profile's
						// CNV samples carrying it times the share of the call region it overlaps.
						// A region with value 3 in a profile of 10 CNV samples, covering 500 of a
						// 1000-long call, adds 0.3 × 0.5 = 0.15.
						double frequency = 0;
						for (ValuedRegion<Integer> vr : regions.allRegions()) {
							double overlapStart = Math.max(vr.getRegion().start(), details.region.start());
							double overlapEnd = Math.min(vr.getRegion().end(), details.region.end());
							double sampleFraction = ((float) vr.getValue() /
									kbProfile.getKindSampleCounts().get(EventKind.CNV));
							double regionWeight = (overlapEnd - overlapStart) / details.region.length();
							frequency += sampleFraction * regionWeight;
						}

						// Profiles whose regions give no positive frequency are left out of the
						// table.
						if (frequency > 0) {
							kbRows.add(new ProfileKBRow(dto, frequency));
						}
					} catch (IOException io) {
						// A failed region load is rethrown as an unchecked exception, which stops
						// the loop for all remaining profiles.
						throw new IllegalStateException(io);
					}
				}

				return kbRows;
			}

			@Override
			protected void use(List<ProfileKBRow> kbRows) {
				table.setData(kbRows);
			}

		}.start();

		return table;
	}

	/**
	 * Maps call values -2, -1, 1 and 2 to big loss, loss, gain and high gain. Any other value,
	 * including 0, throws IllegalArgumentException, which aborts the profile scoring.
	 */
	private Enumeration.Value cnCallValueToType(int callValue) {
		if (callValue == -2) {
			return CallType.bigLoss();
		} else if (callValue == -1) {
			return CallType.loss();
		} else if (callValue == 1) {
			return CallType.gain();
		} else if (callValue == 2) {
			return CallType.highGain();
		} else {
			throw new IllegalArgumentException("No such call value for CN event type.");
		}
	}
}
