/*
 * Builds a JavaFX pane with the details of one variant: a left scroll pane holding the variant
 * section, a center gene section that is split with a region section when one exists, and an ACMG
 * summary at the bottom when data is given. Subclasses supply the sections, the field lists and
 * the genes. This class supplies factories for the gene, SAP, overlap and knowledge-base tables,
 * and scores each knowledge-base row against the event region. Edit controls are enabled only
 * while the lock state shows the user holds the edit lock and may edit events. build must run
 * after construction, and the variant section it builds must create markedCbx and
 * basicDetailsPane, because the final enable step dereferences both.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dnacomputation.score.EventSimilarity;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;
import bd.nexus.view.cn.drilldown.lockedit.LockEditState;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.variantdetails.acmg.SummaryPanel;
import bd.nexus.view.dialog.JfxSwingModal;
import bd.uiutil.JavaFxWorker;
import bd.uiutil.UIShapes;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.BasicKbFormDelegatorInterpretationBtn;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.GeneEditorDelegateAddToEvent;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegateAddReference;
import bd.uiutil.fxcomponents.TableViewSkinBottomSortArrow;

import com.sun.javafx.application.PlatformImpl;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;

abstract class AbstractVariantDetails<T extends EventDetails> {
	/**
	 * Minimum width in pixels for both the variant section pane and the scroll pane around it; it
	 * is applied in build and again in refreshVariantSection.
	 */
	private final static int HTML_EDITOR_MIN_WIDTH = 450;

	// special scroll pane that changes its size depending on the amount of content in the pane
	private final DynamicWidthScrollPane variantInfoScrollPane = new DynamicWidthScrollPane();

	// state
	private final GenePhenotypeSignificancePanel genePanel;
	private final EvidenceScoreModel evidenceScoreModel;
	private final SampleReviewPrivilegesState lockEditPrivs;

	private final MatchingSampleCountDataManager matchingDataManager;
	private final VariantDetailsRegionSelectionData variantDetailsRegionSelection;
	private final List<RegionFile> overlapTableRegionFiles;
	private final ConstitutionalKbOverlappingEventQuery constitutionalKbOverlappingEventQuery;
	private final OncologyKbOverlappingEventQuery oncologyKbOverlappingEventQuery;

	/**
	 * Set to true by editListener whenever the user toggles the marked checkbox, so an update
	 * caused by this view can be told apart from others; nothing in this class resets it to false.
	 */
	private final AtomicBoolean updateSelfInduced = new AtomicBoolean();

	// Provides communications between EDT / Swing-with-locks and JFX GUI-of truth
	protected final EdtJfxBridge edtJfxBridge;

	// ui
	final CallDataController callDataController;
	private CheckBox markedCbx;
	private SummaryPanel acmgSummaryPanel;
	/**
	 * Snapshot of the edit rights, taken in the constructor and recomputed only through
	 * setAllowEdits.
	 */
	private boolean allowEdits;

	// state, filled in during construction and build(..)
	T details;
	int modelIndex;
	SampleCallModel sampleCallModel;
	SampleTypeModel sampleTypeModel;
	AbstractBasicDetailsPane<T> basicDetailsPane;
	BasicKbFormDelegator basicKbFormDelegator;
	PubMedInfoEditorDelegate pubMedInfoEditorDelegateAddReference;
	GeneEditorDelegate geneEditorDelegate;
	VariantTabsPane notesPane;
	SampleDrillDownViewCreator creator;
	Window window;
	RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;
	List<RegionFile> geneTableRegionFiles;
	VariantDetailsEditListener editListener;
	/**
	 * Taken from the bridge and passed to EdtEdit.basic when the marked flag is written to the
	 * call model.
	 */
	final StageSemaphore inMemoryLock;

	abstract List<ColumnIdentifier> getIncludedBasicFields();

	abstract List<ColumnIdentifier> getIncludedOverlapFields();

	abstract List<GeneColumn> getIncludedGeneFields();

	abstract VBox getVariantSection(int selectedTabIndex);

	abstract VBox getRegionSection();

	abstract Node getGeneContent(String[] genes, ReadOnlyDoubleProperty widthProperty);

	/**
	 * Pulls the call table model, sample type model, region selection, lock privileges and match
	 * manager from the controller and creator. Both knowledge-base queries share the one remoteKb.
	 * No UI is built until build.
	 */
	AbstractVariantDetails(int modelIndex, CallDataController callDataController, GenePhenotypeSignificancePanel genePanel,
		EvidenceScoreModel evidenceScoreModel, SampleDrillDownViewCreator creator, Window window,
		RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks, List<RegionFile> geneTableRegionFiles,
		List<RegionFile> overlapTableRegionFiles, EdtJfxBridge edtJfxBridge,
		RemoteKb remoteKb) {
		this.callDataController = callDataController;
		this.sampleCallModel = callDataController.getCallTableModel();
		this.modelIndex = modelIndex;
		this.sampleTypeModel = creator.getSampleTypeModel();
		this.variantDetailsRegionSelection = creator.variantDetailsRegionSelection();
		this.genePanel = genePanel;
		this.evidenceScoreModel = evidenceScoreModel;
		this.lockEditPrivs = creator.getLockEditPrivs();
		this.matchingDataManager = creator.getMatchManager();
		this.creator = creator;
		this.window = window;
		this.regionSymbolTracks = regionSymbolTracks;
		this.geneTableRegionFiles = geneTableRegionFiles;
		this.overlapTableRegionFiles = overlapTableRegionFiles;
		this.edtJfxBridge = edtJfxBridge;
		// Later changes to the lock state do not reach the controls unless setAllowEdits is
		// called.
		this.allowEdits = shouldAllowEdits(lockEditPrivs.getState());
		this.inMemoryLock = edtJfxBridge.getInMemoryLock();
		constitutionalKbOverlappingEventQuery = new ConstitutionalKbOverlappingEventQuery(remoteKb);
		oncologyKbOverlappingEventQuery = new OncologyKbOverlappingEventQuery(remoteKb);
		// Installed here so editListener is non-null before any marked checkbox listener can fire.
		addEditListener();
	}

	boolean isUpdateSelfInduced() {
		return updateSelfInduced.get();
	}

	void setUpdateSelfInduced(boolean value) {
		updateSelfInduced.set(value);
	}

	/**
	 * Rebuilds the variant section for the given details, keeping the currently selected notes
	 * tab, and replaces the scroll pane content. It is the refresher handed to
	 * AddInterpretationToEventSubmitter and is also run after the notes dialog closes.
	 */
	void refreshVariantSection(T det) {
		this.details = det;
		Pane pane = this.getVariantSection(this.getSelectedTabIndex());
		// since the standard CSS for ScrollPane does not have a min pref width, the below invocation seems to be ignored
		// hence why we have included the DynamicWidthScrollPane
		pane.setMinWidth(HTML_EDITOR_MIN_WIDTH);
		this.variantInfoScrollPane.setContent(pane);
	}

	int getSelectedTabIndex() {
		// Falls back to the first tab while notesPane has not been created yet.
		return this.notesPane != null ? this.notesPane.getSelectionModel().getSelectedIndex() : 0;
	}

	/**
	 * The knowledge-base form, PubMed and gene editor delegates are created before
	 * getVariantSection runs, so table factories called while the sections are built receive
	 * non-null delegates.
	 */
	public Pane build(T details, PreloadedAcmgData acmgData, int selectedTabIndex) {
		this.details = details;

		// Passing refreshVariantSection means a submitted interpretation redraws the left pane
		// with the updated details.
		final AddInterpretationToEventSubmitter<T> addInterpretationToEventSubmitter
			= new AddInterpretationToEventSubmitter<>(this.details, lockEditPrivs, this.creator.getPersistenceManager(), this::refreshVariantSection);
		this.basicKbFormDelegator = new BasicKbFormDelegatorInterpretationBtn(
			addInterpretationToEventSubmitter,
			lockEditPrivs);

		final AddReferenceToSampleSubmitter addReferenceToSampleSubmitter
			= new AddReferenceToSampleSubmitter(this.creator.getSampleInfo(), this.creator.getSampleTypeModel(), lockEditPrivs);

		this.pubMedInfoEditorDelegateAddReference = new PubMedInfoEditorDelegateAddReference(addReferenceToSampleSubmitter, lockEditPrivs);

		final AddRelevantGenesToEventSubmitter addGenesToEventSubmitter = new AddRelevantGenesToEventSubmitter(this.modelIndex, this.callDataController);
		this.geneEditorDelegate = new GeneEditorDelegateAddToEvent(addGenesToEventSubmitter, lockEditPrivs);

		BorderPane rootPane = new BorderPane();
		Insets margins = new Insets(1);

		Pane pane = this.getVariantSection(selectedTabIndex);
		pane.setMinWidth(HTML_EDITOR_MIN_WIDTH); // OK to be unbound because of the ScrollBar on the right
		this.variantInfoScrollPane.setContent(pane);
		this.variantInfoScrollPane.getStyleClass().add("main-pane");
		this.variantInfoScrollPane.setFitToHeight(true);
		this.variantInfoScrollPane.setMinWidth(HTML_EDITOR_MIN_WIDTH);
		this.variantInfoScrollPane.setMaxWidth(Double.NEGATIVE_INFINITY); // can never ever ever be bigger than the max width of the content, i.e null is not good enough
		rootPane.setLeft(this.variantInfoScrollPane);
		BorderPane.setMargin(this.variantInfoScrollPane, margins);

		ScrollPane detailInfoScrollPane = new ScrollPane();
		detailInfoScrollPane.getStyleClass().add("main-pane");
		GridPane geneSection = getGeneSection();
		VBox regionSection = getRegionSection();
		// An empty region section means the gene section fills the center alone, with no split
		// pane.
		if (regionSection.getChildren().isEmpty()) {
			detailInfoScrollPane.setContent(geneSection);
		} else {
			SplitPane detailInfoSplitPane = new SplitPane(geneSection, regionSection);
			// The divider is reset to the middle on every width change of the root pane, so a
			// divider the user dragged moves back when the window is resized.
			rootPane.widthProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
				detailInfoSplitPane.setDividerPositions(.5);
			});
			detailInfoScrollPane.setContent(detailInfoSplitPane);
		}
		detailInfoScrollPane.setFitToHeight(true);
		detailInfoScrollPane.setFitToWidth(true);
		rootPane.setCenter(detailInfoScrollPane);
		BorderPane.setMargin(detailInfoScrollPane, margins);

		// Without ACMG data acmgSummaryPanel stays null, which updateEditableComponentsEnable
		// checks before using it.
		if (acmgData != null) {
			this.acmgSummaryPanel = new SummaryPanel(acmgData, window);
			HBox summaryPanelView = this.acmgSummaryPanel.getView();
			summaryPanelView.getStyleClass().add("main-pane");
			rootPane.setBottom(summaryPanelView);
			BorderPane.setMargin(summaryPanelView, margins);
		}

		// Applies the allowEdits snapshot to the controls that were just built.
		this.updateEditableComponentsEnable();
		return rootPane;
	}

	/**
	 * Creates markedCbx, which updateEditableComponentsEnable needs. It must therefore be called
	 * while the variant section is built and before build finishes.
	 */
	HBox initializeVariantHeader() {
		HBox headerPane = new HBox();
		this.markedCbx = this.makeMarkEventBox();
		headerPane.getChildren().add(this.markedCbx);
		Label variantLabel = new Label("Variant");
		variantLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		variantLabel.setPadding(new Insets(0, 0, 0, 2));
		variantLabel.getStyleClass().add("bold-text");
		headerPane.getChildren().add(variantLabel);
		return headerPane;
	}

	private void updateEditableComponentsEnable() {
		this.markedCbx.setDisable(!this.allowEdits);
		this.basicDetailsPane.updateEnabled(this.allowEdits);
		if (this.acmgSummaryPanel != null) {
			this.acmgSummaryPanel.updateEnabled(this.allowEdits);
		}
	}

	private static boolean shouldAllowEdits(LockEditState privilegesState) {
		// Both conditions must hold. For example, a user who may edit events while another user
		// holds the lock gets false.
		return privilegesState.isLockedForEditByMe() && privilegesState.canEditEvents();
	}

	void setAllowEdits(LockEditState privilegeSnapshot) {
		this.allowEdits = shouldAllowEdits(privilegeSnapshot);
		this.updateEditableComponentsEnable();
	}

	/**
	 * The initial state is set before the listener is attached, so loading the stored value writes
	 * nothing back. Each toggle first flags the update as self-induced and then writes the new
	 * value into the call model row at modelIndex under inMemoryLock.
	 */
	private CheckBox makeMarkEventBox() {
		final CheckBox markEventBox = new CheckBox();
		markEventBox.setSelected(this.details.isEventMarked());
		markEventBox.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
			this.editListener.variantDataEdited();
			EdtEdit.basic(this.inMemoryLock, () -> this.sampleCallModel.updateEventMarked((Boolean)newValue, this.modelIndex));
		});
		return markEventBox;
	}

	GridPane getGeneSection() {
		GridPane pane = new GridPane();
		pane.setVgap(10);
		String[] genes = this.getGenes();
		// The header shows the gene count; for example, three genes give "Gene Details (3)".
		Label geneLabel  = new Label("Gene Details (" + genes.length + ")");
		geneLabel.getStyleClass().add("section-header");
		geneLabel.getStyleClass().add("bold-text");
		pane.add(geneLabel, 0, 0);
		Node geneContent = getGeneContent(genes, pane.widthProperty());
		pane.add(geneContent, 0, 1);
		GridPane.setVgrow(geneContent, Priority.ALWAYS);
		pane.setMinWidth(300);
		return pane;
	}

	abstract String[] getGenes();

	/**
	 * The table follows the given width property and is at least 200 high. Its columns and rows
	 * come from constructGeneTable, which subclasses may override.
	 */
	TableView makeGeneTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		TableView<GeneColumn.GeneItem> table = new TableView<>();
		table.setSkin(new TableViewSkinBottomSortArrow<>(table));
		table.prefWidthProperty().bind(widthProperty);
		table.setMinHeight(200);
		constructGeneTable(table, genes);
		return table;
	}

	/**
	 * The manager receives the event's own region as its only region.
	 */
	protected void constructGeneTable(TableView<GeneColumn.GeneItem> table, String[] genes) {
		new GeneTableManager(table,
			getIncludedGeneFields(),
			geneTableRegionFiles,
			genes,
			Collections.singletonList(details.getRegion()),
			sampleCallModel.organism,
			regionSymbolTracks,
			creator.getGeneBaseInfo())
			.create();
	}

	SAPTable makeSapTable(String[] genes, ReadOnlyDoubleProperty widthProperty) {
		SAPTable sapTable = new SAPTable(this.details, genes, this.genePanel, this.evidenceScoreModel, this.edtJfxBridge);
		sapTable.prefWidthProperty().bind(widthProperty);
		return sapTable;
	}

	OverlapDetailsPane makeOverlapDetails(List<ColumnIdentifier> overlapFields) {
		return new OverlapDetailsPane(
			overlapFields,
			this.details,
			this.matchingDataManager,
			this.edtJfxBridge);
	}

	/**
	 * regionName picks which stored selection filters the overlap region files. An empty name
	 * keeps them all.
	 */
	RegionOverlapTable makeOverlapTable(String name, String regionName) {
		List<RegionFile> regionFiles = getRegionFiles(regionName);
		return new RegionOverlapTable(
			name,
			regionFiles,
			this.sampleCallModel.organism,
			this.details.getRegion());
	}

	/**
	 * Stacks a small expand button in the top right corner over the notes tabs. Clicking it opens
	 * a modal dialog with every tab, preselecting the tab that was showing.
	 */
	Pane wrapNotesPane(VariantTabsPane notesTab) {
		StackPane wrapperPane = new StackPane();

		AnchorPane floatingButtonLayer = new AnchorPane();
		final Button expandButton = new Button();
		this.notesPane.getVariantInterpController().setExpandButton(expandButton);

		expandButton.setMaxSize(10, 10);
		AnchorPane.setRightAnchor(expandButton, 0.0);
		AnchorPane.setTopAnchor(expandButton, 0.0);
		floatingButtonLayer.getChildren().add(expandButton);
		// Turning off bounds picking lets clicks on the empty part of the overlay reach the notes
		// tabs beneath it.
		floatingButtonLayer.setPickOnBounds(false);

		expandButton.setGraphic(UIShapes.getFxGroup("expand"));
		expandButton.getStyleClass().addAll("expand-button");

		expandButton.setOnAction(event -> {
			Optional<VariantTabsPane.VariantExtensionDataTab> prevSelectedTab = notesTab.getCurrentTab();

			JfxSwingModal dialog = VariantTabsPane.createStandaloneModalDialog(
				this.window,
				this.modelIndex,
				this.details,
				this.sampleCallModel,
				this.creator,
				EnumSet.allOf(VariantTabsPane.VariantExtensionDataTab.class),
				prevSelectedTab.orElse(null));

			// The dialog is shown on the Swing thread, so the JavaFX action handler returns at
			// once. After it closes, the refresh runs on the JavaFX thread, and only if the user
			// still holds the lock and may edit events.
			SwingUtilities.invokeLater(() -> {
				// dialog.showModal() blocks the current thread until the dialog is closed
				dialog.showModal();

				// refresh the variant section once the dialog has been closed, to show edits made in it
				if (this.lockEditPrivs.canEditEvents() && this.lockEditPrivs.isLockedForEditByMe()) {
					PlatformImpl.runAndWait(() -> refreshVariantSection(this.details));
				}
			});

		});

		wrapperPane.getChildren().add(notesTab);
		wrapperPane.getChildren().add(floatingButtonLayer);
		return wrapperPane;
	}

	/**
	 * Keeps the overlap files whose name matches the last path segment of any entry selected for
	 * this type. For example, a selection of "x/y/z" keeps only a file named z.
	 */
	private List<RegionFile> getRegionFiles(String type) {
		Set<String> selectionData = this.selectionToEndOfPath(this.variantDetailsRegionSelection.getSelection(type));
		List<RegionFile> prunedRegionFiles = new ArrayList<>();
		for(RegionFile regionFile: this.overlapTableRegionFiles) {
			if(type.isEmpty() || this.shouldInclude(regionFile.name(), selectionData)) {
				prunedRegionFiles.add(regionFile);
			}
		}
		return prunedRegionFiles;
	}

	private Set<String> selectionToEndOfPath(Set<String> rawSelectionData) {
		Set<String> result = new HashSet<>(rawSelectionData.size());
		for(String select: rawSelectionData) {
			// Only the part after the last "/" is kept; an entry without "/" is kept whole.
			String[] fullpath = select.split("/");
			result.add(fullpath[fullpath.length-1]);
		}
		return result;
	}

	private boolean shouldInclude(String colName, Set<String> selection) {
		return selection.contains(colName);
	}

	private void addEditListener(){
		// The listener only raises the self-induced flag; the caller decides when to clear it.
		this.editListener = () -> {
			this.setUpdateSelfInduced(true);
		};
	}

	ConstitutionalKbTable createConstitutionalKbTable() {
		return new ConstitutionalKbTable(
			this.sampleTypeModel,
			this.creator.getOrganism(),
			this.creator.getSampleLinkHandler(),
			this.creator.getSampleReviewController(),
			this.creator.getHpoAccessor(),
			this.basicKbFormDelegator,
			this.pubMedInfoEditorDelegateAddReference,
			this.geneEditorDelegate);
	}

	/**
	 * build() queries the constitutional knowledge base for events overlapping the current event,
	 * using the organism's genome build string, and scores each result with computeSimilarity.
	 * use() then hands the rows to the table.
	 */
	void loadConstitutionalKbTable(AbstractKBTable<ConstitutionalKbTable.ConstitutionalKBRow> table) {
		new JavaFxWorker<List<ConstitutionalKbTable.ConstitutionalKBRow>>() {
			@Override
			protected List<ConstitutionalKbTable.ConstitutionalKBRow> build() {
				String build = AbstractVariantDetails.this.sampleCallModel.organism.build();
				return AbstractVariantDetails.this.constitutionalKbOverlappingEventQuery.searchOverlappingEvents(build, AbstractVariantDetails.this.details)
					.stream()
					.map(dto -> new ConstitutionalKbTable.ConstitutionalKBRow(dto, computeSimilarity(dto.getStart(), dto.getEnd())))
					.collect(Collectors.toList());
			}

			@Override
			protected void use(List<ConstitutionalKbTable.ConstitutionalKBRow> kbRows) {
				table.setData(kbRows);
			}
		}.start();
	}

	OncologyKBTable createOncologyKbTable() {
		return new OncologyKBTable(
			this.sampleTypeModel,
			this.creator.getOrganism(),
			this.creator.getSampleLinkHandler(),
			this.creator.getSampleReviewController(),
			this.basicKbFormDelegator,
			this.pubMedInfoEditorDelegateAddReference,
			this.geneEditorDelegate);
	}

	/**
	 * Same flow as loadConstitutionalKbTable, but with the oncology query and row type.
	 */
	void loadOncologyKbTable(AbstractKBTable<OncologyKBTable.OncologyKBRow> table) {
		new JavaFxWorker<List<OncologyKBTable.OncologyKBRow>>() {
			@Override
			protected List<OncologyKBTable.OncologyKBRow> build() {
				String build = AbstractVariantDetails.this.sampleCallModel.organism.build();
				return AbstractVariantDetails.this.oncologyKbOverlappingEventQuery.searchOverlappingEvents(build, AbstractVariantDetails.this.details)
					.stream()
					.map(dto -> new OncologyKBTable.OncologyKBRow(dto, computeSimilarity(dto.getStart(), dto.getEnd())))
					.collect(Collectors.toList());
			}

			@Override
			protected void use(List<OncologyKBTable.OncologyKBRow> kbRows) {
				table.setData(kbRows);
			}
		}.start();
	}

	/**
	 * Places the knowledge-base entry's start and end on the event's own chromosome and scores
	 * that region against the event region with EventSimilarity.regionScore.
	 */
	private Double computeSimilarity(double start, double end) {
		return EventSimilarity.regionScore(
			new ChromosomeRegion(
				this.creator.getOrganism(),
				this.details.getRegion().chromosome(),
				start,
				end),
			this.details.getRegion());
	}

	// Reports a vertical content bias and widens the preferred width by the scroll bar width when vertical scrolling is needed
	private static class DynamicWidthScrollPane extends ScrollPane {
		private static final double EMPTY_GAP_WIDTH = 8.0;
		private static final double SCROLL_BAR_WIDTH = 17.0;
		private static final double SCROLL_BAR_HEIGHT = 14.0;

		/**
		 * A vertical bias makes the parent settle the height first and pass it to
		 * computePrefWidth, which needs it to decide whether a vertical scroll bar will show.
		 */
		public Orientation getContentBias() {
			return Orientation.VERTICAL;
		}

		public double computePrefWidth(double height) {
			// The content must be non-null; build sets it before the pane is laid out.
			Node content = this.getContent();
			double prefHeight = content.prefHeight(-1);
			double prefWidth = content.prefWidth(height);
			// If the content plus a horizontal bar's height fits, no vertical bar is needed and
			// only the gap is added. For example, content 300 high in a 400 viewport gives 314 <
			// 400, so 8 is added. Content 390 high gives 404, so 17 is added.
			double extraWidth = (prefHeight + SCROLL_BAR_HEIGHT < height) ? EMPTY_GAP_WIDTH : SCROLL_BAR_WIDTH;
			return (prefWidth + extraWidth);
		}
	}
}
