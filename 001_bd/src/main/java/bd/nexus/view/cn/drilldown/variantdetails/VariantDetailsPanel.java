package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dbentities.SampleTestType;
import bd.dbentities.core.DataStore;
import bd.domainentities.newregions.RegionFile;
import bd.kb.RemoteKb;
import bd.nexus.RegionSymbolTracksByBuild;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.lockedit.LockEditState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.dialog.BdiJfxPanel;
import bd.uiutil.UIResources;

import com.sun.javafx.application.PlatformImpl;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import javax.swing.SwingUtilities;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

/**
 * Swing wrapper for the JavaFX Variant Details view.
 **/
public class VariantDetailsPanel extends BdiJfxPanel {
    /**
     * Scene to clear the JavaFX panel.
     **/
    private static final Scene EMPTY_SCENE = new Scene(new Region());

    /**
     * The model for the Variant Details view, which implements most of the model required by the view.
     **/
    private final CallDataController model;

    /**
     * Gene table data for phenotypes and significance for gene symbols in genes regions displayed in the Variant Details
     * view.
     **/
    private final GenePhenotypeSignificancePanel genePanel;

    /**
     * Variant and sample classifications.
     **/
    private final EvidenceScoreModel evidenceScoreModel;

    /**
     * Drill down view creator.
     **/
    private final SampleDrillDownViewCreator creator;

    /**
     * The parent Swing window.
     **/
    private final Window window;

    /**
     * Class handling communication with the Genome Knowledge Base.
     **/
    private final RemoteKb remoteKb;

    /**
     * Delegate to data store.
     **/
    private final DataStore dataStore;

    /**
     * Indicates which region symbols will be used for display in a "Regions" tab in the "Variant Details" panel.
     **/
    private final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks;

    /**
     * Used to determine which region files will be used in a "Genes Table" in the "Variant Details" view.
     **/
    private final List<RegionFile> allRegionFiles;

    /**
     * The sub-panel currently being displayed.
     **/
    private AbstractVariantDetails currentPane;

    /**
     * Region files to be displayed in a "Genes Table" in the "Variant Details" view.
     **/
    private List<RegionFile> geneTableRegionFiles;

    /**
     * True until the gene region files have been selected on the first call to {@link #updateView(int)}.
     **/
    private boolean firstViewLoad = true;

    /**
     * Manages cross-thread communication with JFX and EDT.
     **/
    private final EdtJfxBridge edtJfxBridge;

    /**
     * Create a panel.
     *
     * @param model                 the model containing all data required to display segments and facets in this panel
     *                              as well as on other drilldown views
     * @param genePanel             provides phenotypes and significance for genes from a gene table
     * @param creator               used to create drilldown views
     * @param window                the parent Swing window
     * @param remoteKb              provides access to the Genome Knowledge Base
     * @param dataStore             delegate to data store
     * @param regionSymbolTracks    specifies the region symbols that should be displayed in the "Regions" tab
     * @param regionFiles           the list of available region files from the region repository for the relevant build
     * @param inMemoryLock          the lock acquisition in memory data store to be held when the panel has unsaved and
     *                              not yet committed edits
     * @param evidenceScoreModelJfx evidenceScoreModel
     */
    public VariantDetailsPanel(final CallDataController model,
                               final GenePhenotypeSignificancePanel genePanel,
                               final EvidenceScoreModel evidenceScoreModelJfx,
                               final SampleDrillDownViewCreator creator,
                               final Window window,
                               final RemoteKb remoteKb,
                               final DataStore dataStore,
                               final RegionSymbolTracksByBuild.RegionSymbolTracks regionSymbolTracks,
                               final List<RegionFile> regionFiles,
                               final StageSemaphore inMemoryLock) {
        this.model = model;
        this.genePanel = genePanel;
        this.evidenceScoreModel = evidenceScoreModelJfx;
        this.creator = creator;
        this.window = window;
        this.remoteKb = remoteKb;
        this.dataStore = dataStore;
        this.regionSymbolTracks = regionSymbolTracks;
        this.allRegionFiles = regionFiles;

        edtJfxBridge = new EdtJfxBridge(this, inMemoryLock);
    }

    /**
     * Called from the EDT thread.
     **/
    public void clear() {
        // Runs on the JavaFX thread and blocks the EDT until the scene is cleared, so a later
        // updateView never sees a stale currentPane.
        PlatformImpl.runAndWait(() -> {
            currentPane = null;
            setScene(EMPTY_SCENE);
        });
    }

    /**
     * Called from the EDT thread. This view is embedded in a JFXPanel and is not contained in a tab of the drilldown
     * panel.
     *
     * @param modelIndex the model index for the newly selected table row
     **/
    public void updateView(final int modelIndex) {
        // Fetched on the EDT so the JavaFX lambda below captures an already resolved value instead
        // of reading the model from the FX thread.
        final EventDetails det = model.getEventDetail(modelIndex);

        // A self-induced update comes from an edit or comment made in this pane; rebuilding would
        // discard its tab selection and editor state.
        if (currentPane != null && currentPane.isUpdateSelfInduced()) {
            // If the update call was initiated by saving an edit or commenting on the variant details pane,
            // the variant details pane can avoid building a view using the updated data,
            // and only need update the relevant data.
            PlatformImpl.runAndWait(() -> currentPane.refreshVariantSection(det));
            // The flag is reset after the refresh so that the next update from another source
            // rebuilds the view.
            currentPane.setUpdateSelfInduced(false);
            return;
        }

        if (firstViewLoad) {
            // Gene table region files depend only on the constructor inputs, so they are resolved
            // once, and the missing-track warning is shown only once.
            selectGeneRegionFiles(); //just need to do this once when the view is first used

            firstViewLoad = false;
        }

        // Keep the JavaFX platform alive after its last window is closed so the view can be shown again.
        Platform.setImplicitExit(false);
        // A full rebuild creates a new pane even when the same row is shown again, as in
        // finishProbes.
        createVariantDetailsScene(modelIndex);
    }

    private void createVariantDetailsScene(final int modelIndex) {
        final EventDetails details = model.getEventDetail(modelIndex);
        // The tab index is read before currentPane is replaced so the new pane can reopen the same
        // tab; 0 is used when nothing was shown yet.
        final int previouslySelectedTabIndex = currentPane != null ? currentPane.getSelectedTabIndex() : 0;
        // This runs on the calling thread before the FX block, so any loading done here does not
        // hold the JavaFX thread.
        final PreloadedAcmgData acmgData = PreloadedAcmgData
                .preloadAcmgDataIfRelevant(modelIndex, model, genePanel, creator, allRegionFiles);

        // The EDT waits until the new pane is built and set, so currentPane is assigned before
        // updateView returns.
        PlatformImpl.runAndWait(() -> {
            // Determine if associated test type is ONCOLOGY
            final boolean isOncologyTestType =
                    (creator.getSampleTypeModel().getTestType() == SampleTestType.ONCOLOGY);

            // Each call type has a constitutional and an oncology pane. SEQVAR and SV panes take
            // remoteKb last and take no dataStore.
            switch (details.getCallType()) {
                case CN:
                    if (isOncologyTestType) {
                        currentPane = new CNOncologyVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window, remoteKb, dataStore,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge);
                    } else {
                        currentPane = new CNVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window, remoteKb, dataStore,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge);
                    }
                    break;
                case SNP:
                    if (isOncologyTestType) {
                        currentPane = new SNPOncologyVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window, remoteKb, dataStore,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge);
                    } else {
                        currentPane = new SNPVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window, remoteKb, dataStore,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge);
                    }
                    break;
                case SEQVAR:
                    if (isOncologyTestType) {
                        currentPane = new SeqvarOncologyVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge, remoteKb);
                    } else {
                        currentPane = new SeqvarVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge, remoteKb);
                    }
                    break;
                case SV:
                    if (isOncologyTestType) {
                        currentPane = new SvOncologyVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge, remoteKb);
                    } else {
                        currentPane = new SvConstitutionalVariantDetails(modelIndex, model, genePanel,
                                evidenceScoreModel, creator, window,
                                regionSymbolTracks, geneTableRegionFiles, allRegionFiles, edtJfxBridge, remoteKb);
                    }
                    break;
                default:
                    // Any call type without a pane here fails the whole update; currentPane keeps
                    // the pane built for the earlier row.
                    throw new CompletionException(
                            "Call type not supported in variant details panel: " + details.getCallType());
            }

            final Pane root = currentPane.build(details, acmgData, previouslySelectedTabIndex);
            final Scene scene = new Scene(root);
            // Constrain the root pane to the width of the scene
            root.setPrefWidth(scene.getWidth());
            root.setMinWidth(scene.getWidth());
            root.setMaxWidth(scene.getWidth());

            // Added after the scene exists, because stylesheets attach to the scene and not to the
            // root pane.
            scene.getStylesheets().add(UIResources.getResourceUrl("stylesheets/variantdetails.css").toString());

            setScene(scene);
        });
    }

    public EdtJfxBridge getEdtJfxBridge() {
        return edtJfxBridge;
    }

    /**
     * Called once the background probes for the current view have finished; rebuilds the view for the row currently
     * shown so that data which arrived late is displayed.
     */
    public void finishProbes() {
        // Does nothing when no row has been shown or after clear().
        if (currentPane != null) {
            final int modelIndex = currentPane.modelIndex;

            // Goes through updateView, so a pending self-induced flag makes this only refresh the
            // variant section instead of rebuilding.
            updateView(modelIndex);
        }
    }

    /**
     * When the lock edit state changes, change the edit state for the current panel.
     *
     * @param state the new state for the support editing lock
     */
    void updateEditable(LockEditState state) {
        // An edit state that arrives while no pane is shown is dropped; a pane built later does
        // not receive it here.
        if (currentPane != null) {
            currentPane.setAllowEdits(state);
        }
    }

    /**
     * From the available region files, tries to identify each individual file needed by the Variant Details view for all
     * gene table panels (which do not include genes displayed as overlaps).
     **/
    private void selectGeneRegionFiles() {
        // Duplicate names across tracks collapse into one requested region.
        final HashSet<String> requestedRegions = new HashSet<>();
        for (final List<String> regionNames : regionSymbolTracks.regions()) {
            requestedRegions.addAll(regionNames);
        }
        final HashMap<String, RegionFile> regionFilesByName = new HashMap<>();
        for (final RegionFile regionFile : allRegionFiles) {
            final String regionName = regionFile.name();
            if (requestedRegions.contains(regionName)) {
                // When several files share a requested name, the first one in allRegionFiles wins.
                regionFilesByName.putIfAbsent(regionName, regionFile);
            }
        }
        // Whatever remains after this step had no matching file, and those names are listed in the
        // warning.
        requestedRegions.removeAll(regionFilesByName.keySet());
        if (!requestedRegions.isEmpty()) {
            final String missingRegions = String.join("\n", requestedRegions);
            // The dialog is parented to the ancestor of window rather than to window itself.
            DialogUtil.displayMessageDialog(SwingUtilities.getWindowAncestor(window),
                    "<html> The following region tracks were not found and will not be used in the<br>" +
                            "Variant Details tab: </html>",
                    missingRegions,
                    "Warning");
        }

        // The order follows HashMap iteration, not the order of the tracks or of allRegionFiles.
        geneTableRegionFiles = new ArrayList<>(regionFilesByName.values());
    }

}
