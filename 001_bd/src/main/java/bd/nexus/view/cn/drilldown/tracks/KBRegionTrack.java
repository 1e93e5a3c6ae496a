/*
 * Shows knowledge-base regions for one event kind and one approval status as a track of labelled
 * bars. The regions are loaded through KbRegionsLoader, and for oncology samples they can be
 * filtered by the sample's cancer type. Each bar is coloured or striped by its event name.
 * Clicking a bar opens a view dialog, and the right-click menu offers modify, add-sample, approve
 * and delete. A menu action sets the shared kbDialogShowing state, then a worker fetches the event
 * in build() and builds the pane and dialog in use() on the JavaFX thread through a
 * KbDialogCreator. While an edit dialog is open, mouse events go to the edit coordinator.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Sample;
import bd.kb.KbRegionsLoader;
import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.dto.BasicRegionInfo;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.JFXDeleteDialog;
import bd.nexus.view.cn.drilldown.JFXReviewDialog;
import bd.nexus.view.cn.drilldown.JFXSubmitDialog;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SimilarCasesOptions;
import bd.nexus.view.cn.drilldown.StringTrack;
import bd.nexus.view.cn.drilldown.kb.ConstitEventKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbEventPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbReviewer;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.kb.KbDeleter;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.kb.OncolEventKbModelProperties;
import bd.nexus.view.cn.drilldown.kb.OncologyKbEventPane;
import bd.nexus.view.cn.drilldown.kb.OncologyKbReviewer;
import bd.nexus.view.cn.drilldown.kb.OncologySeqVarKbEventPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.components.RegionBarUpdPaintFactory;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;

/**
 * Track for all KB regions
 */
public class KBRegionTrack extends AbstractRegionTrack<BasicRegionInfo> {
    /**
     * Shared by every instance and filled on the first call to getSeqVarColorMap. It maps each
     * sequence-variant event name to a colour decoded from that event's colour string, and stays
     * null until a SEQVAR track first paints.
     */
    private static Map<String, Color> seqvarEventToColorMap = null;

    /**
     * Produces the striped paints that getKbEventPaint returns for the UPD event names.
     */
    private final RegionBarUpdPaintFactory updPaintFactory = new RegionBarUpdPaintFactory();
    /**
     * There is one creator per kind of dialog. Each holds the dialog type, menu label and editable
     * flag, and is reused for every region of this track.
     */
    private final KbViewDialogCreator kbViewDialogCreator = new KbViewDialogCreator();
    private final KbEditDialogCreator kbEditDialogCreator = new KbEditDialogCreator();
    private final KbAddSampleDialogCreator kbAddSampleDialogCreator = new KbAddSampleDialogCreator();
    private final KbReviewDialogCreator kbReviewDialogCreator = new KbReviewDialogCreator();
    private final KbDeleteDialogCreator kbDeleteDialogCreator = new KbDeleteDialogCreator();
    /**
     * Kept in a field because sampleInfo takes it through addWeakListener. This strong reference
     * ties the listener's lifetime to this track.
     */
    private final SampleInfo.Listener sampleInfoListener = this::cancerInfoChanged;
    private final SampleTestType testType;
    private final ApprovalStatus approvalStatus;
    private final EventKind eventType;
    private final PrefTree prefTree;
    private final SampleTypeModel sampleType;
    private final SampleInfo sampleInfo;
    private final RemoteKb remoteKb;
    private final KbRegionsLoader kbRegionsLoader;
    private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    private final HPOAccessor hpoAccessor;
    private final SampleReviewPrivilegesState lockEditPrivs;
    private final TracksController tracksController;
    private final String sampleName;
    private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;

    /**
     * The filter used by the last load. It stays null until setEvents runs, so a listener callback
     * before that always counts as a change and triggers a load.
     */
    private Map<CancerTypeSource, List<String>> currentCancerFilter = null;

    /**
     * Chosen once in the constructor. While an edit dialog is open, it receives mouse events and
     * is bound to the edited region's chromosome, start and end.
     */
    private final KbEditDialogCoordinator kbEditDialogCoordinator;
    /**
     * Type of the dialog opened from the context menu, or NONE. KbDialogCreator.dialogShowing sets
     * it, and dialogHidden and getCompletionException reset it. It hides the whole context menu
     * and decides where mouse events go.
     */
    private KbDialogType kbDialogShowing = KbDialogType.NONE;

    public KBRegionTrack(SampleTestType testType, EventKind eventType, ApprovalStatus approvalStatus, OrganismInfo organism,
                         PrefTree prefTree, SampleTypeModel sampleType, SampleInfo sampleInfo, RemoteKb remoteKb,
                         SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, HPOAccessor hpoAccessor,
                         SampleReviewPrivilegesState lockEditPrivs, TracksController tracksController, String sampleName,
                         PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        super(organism);
        this.testType = testType;
        this.approvalStatus = approvalStatus;
        this.eventType = eventType;
        this.prefTree = prefTree;
        this.sampleType = sampleType;
        this.sampleInfo = sampleInfo;
        this.remoteKb = remoteKb;
        // The loader is fixed to organism and test type. Event kind, approval status and cancer
        // filter are passed on each retrieveEvents call.
        this.kbRegionsLoader = new KbRegionsLoader(remoteKb, organism, testType);
        this.sampleLinkHandler = sampleLinkHandler;
        this.hpoAccessor = hpoAccessor;
        this.lockEditPrivs = lockEditPrivs;
        this.tracksController = tracksController;
        this.sampleName = sampleName;
        this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
        // SEQVAR tracks get the base coordinator; every other event kind gets the CN/AOH one,
        // which is handed this track.
        this.kbEditDialogCoordinator = EventKind.SEQVAR == eventType ? new KbEditDialogCoordinator() : new KbCnAohEditDialogCoordinator(this);

        // Runs last, so every field the callbacks read is already set when a listener fires.
        setupListeners();
    }


    public EventKind getEventKind() {
        return eventType;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Only becoming visible has an effect: the controller is asked to prepare the counterpart
        // track data for this same event kind and approval status. Hiding the track only goes to
        // the superclass.
        if (b) {
            tracksController.initCounterpartNonVisibleKbTrackData(eventType, approvalStatus);
        }
    }

    /**
     * Preference changes and sample-info changes both go to cancerInfoChanged, which reloads only
     * when the resulting filter differs.
     */
    private void setupListeners() {
        prefTree.addPreviousCasesQueryPreferencesListener(this::cancerInfoChanged);
        sampleInfo.addWeakListener(sampleInfoListener);
    }

    /**
     * Returns an empty map unless the sample type's test type is ONCOLOGY and the query mode is
     * MATCH_CANCER_TYPE. In that case, each non-empty WHO or OncoTree factor adds one entry with
     * the codes of the subtree under that code. For example, with only a WHO factor set, the map
     * has a single WHO key.
     */
    private Map<CancerTypeSource, List<String>> getCancerTypesQueryIfRelevant() {
        SimilarCasesOptions.KbQueryMode queryMode = prefTree.getKbQueryModePrefValue().getValue();
        Map<CancerTypeSource, List<String>> cancerTypes = new HashMap<>();
        // Tests the test type of sampleType, not the testType field passed to the constructor.
        if (sampleType.getTestType() == SampleTestType.ONCOLOGY &&
                queryMode == SimilarCasesOptions.KbQueryMode.MATCH_CANCER_TYPE) {

            String sampleWho = sampleInfo.getFactor(Sample.CANCER_WHO());
            String sampleOncoTree = sampleInfo.getFactor(Sample.CANCER_ONCOTREE());

            // A null or empty factor adds no key at all, rather than an entry with an empty list.
            if (sampleWho != null && !sampleWho.isEmpty()) {
                Set<String> whoCodes = CancerOntologies.getWHOTree().getSubTreeCodes(sampleWho);
                cancerTypes.put(CancerTypeSource.WHO, new ArrayList<>(whoCodes));
            }
            if (sampleOncoTree != null && !sampleOncoTree.isEmpty()) {
                Set<String> oncoCodes = CancerOntologies.getOncoTree().getSubTreeCodes(sampleOncoTree);
                cancerTypes.put(CancerTypeSource.ONCOTREE, new ArrayList<>(oncoCodes));
            }
        }
        return cancerTypes;
    }

    @Override
    public void setEvents() {
        // Always reloads, unlike cancerInfoChanged. It also records the filter so later callbacks
        // have something to compare against.
        currentCancerFilter = getCancerTypesQueryIfRelevant();
        loadKbRegions(currentCancerFilter);
    }

    private void cancerInfoChanged() {
        Map<CancerTypeSource, List<String>> cancerTypes = getCancerTypesQueryIfRelevant();
        // Map equality compares keys and list contents. A preference change that leaves the cancer
        // codes the same therefore causes no reload.
        if (!cancerTypes.equals(currentCancerFilter)) {
            currentCancerFilter = cancerTypes;
            loadKbRegions(cancerTypes);
        }
    }

    /**
     * build() queries this track's event kind and approval status with the given filter. use()
     * replaces the regions only for a non-null result, so a null result keeps the regions already
     * shown.
     */
    private void loadKbRegions(final Map<CancerTypeSource, List<String>> cancerTypes) {
        new BdProgresslessWorker<ValuedGenome<BasicRegionInfo>>() {
            @Override
            protected ValuedGenome<BasicRegionInfo> build() {
                return kbRegionsLoader.retrieveEvents(eventType, approvalStatus, cancerTypes);
            }

            @Override
            protected void use(ValuedGenome<BasicRegionInfo> vg) {
                if (vg != null) {
                    setRegion(vg);
                }
            }
        }.start();
    }

    /**
     * Linear scan of the current regions that compares only UUIDs, so any revision of the event
     * matches. The uuid argument must not be null, because equals is called on it.
     */
    public boolean hasEvent(UUID uuid) {
        for (int regionIndex = 0; regionIndex < strings.size(); regionIndex++) {
            if (uuid.equals(strings.get(regionIndex).getValue().getRegionId().getUuid()))
                return true;
        }
        return false;
    }

    /**
     * SEQVAR names look up the colour map, and unknown names fall back to black. For other kinds,
     * a name that appears as a value in CALL_TYPE_TO_KB_TYPE is coloured by its key, and any other
     * name goes to getKbEventPaint.
     */
    @Override
    public Paint getRegionPaint(final int i, final ValuedRegion<BasicRegionInfo> reg, final double x, final double y, final double height) {
        String kbEventName = reg.getValue().getEvent();

        if (eventType == EventKind.SEQVAR) {
            return getSeqVarColorMap().getOrDefault(kbEventName, Color.BLACK);
        } else {
            // cn-aoh

            for (Map.Entry<String, String> entry : KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE.entrySet()) {
                if (entry.getValue().equals(kbEventName)) {
                    return getKbEventColor(entry.getKey());
                }
            }
            return getKbEventPaint(kbEventName, x, y, height);
        }
    }

    /**
     * The three UPD names get a striped paint that starts at x and spans y to y + height, and each
     * name passes its own final argument to the factory. Any other name falls back to a flat
     * colour.
     */
    private Paint getKbEventPaint(String kbEventName, double x, double y, double height) {
        switch (kbEventName) {
            case "hUPD":
                return updPaintFactory.newUpdPaint(x, y, y + height, 8);
            case "isoUPD":
                return updPaintFactory.newUpdPaint(x, y, y + height, 9);
            case "UPD":
                return updPaintFactory.newUpdPaint(x, y, y + height, 10);
            default:
                return getKbEventColor(kbEventName);
        }
    }

    /**
     * Copy-number names read the ColorViewSettings instance on every call, so changed settings
     * show on the next repaint. The "Any" names and AOH use fixed UIConstants colours, and unknown
     * names are black.
     */
    private static Color getKbEventColor(String value) {
        switch (value) {
            case "Amplification":
                return ColorViewSettings.getInstance().highUp;
            case "Gain":
                return ColorViewSettings.getInstance().up;
            case "Loss":
                return ColorViewSettings.getInstance().down;
            case "Homozygous Loss":
                return ColorViewSettings.getInstance().highDown;
            case "Any Gain":
                return UIConstants.ANY_GAIN;
            case "Any Loss":
                return UIConstants.ANY_LOSS;
            case "Any CNV":
                return UIConstants.NAN_COLOR;
            case "AOH":
                return UIConstants.HOMOZYGOUS_COLOR;
            default:
                return Color.BLACK;
        }
    }

    /**
     * Built once from the Scala sequence of SeqVarEvents, converted with JavaConversions; later
     * calls return the same map. Color.decode throws NumberFormatException for a colour string it
     * cannot parse.
     */
    private static Map<String, Color> getSeqVarColorMap() {
        if (seqvarEventToColorMap == null) {
            seqvarEventToColorMap = new HashMap<>();
            for (SeqVarEvent seqVarEvent : JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
                seqvarEventToColorMap.put(seqVarEvent.name(), Color.decode(seqVarEvent.color()));
            }
        }
        return seqvarEventToColorMap;
    }

    @Override
    String getLabel(BasicRegionInfo val) {
        return val.getLabel();
    }

    @Override
    public String getToolTipText(int i) {
        // The tooltip is the region's classification, not its label.
        BasicRegionInfo regionInfo = strings.get(i).getValue();
        return regionInfo.getClassification();
    }

    @Override
    protected StringTrack<BasicRegionInfo>.StringTrackMouseAdapter createMouseAdapter() {
        return new KBRegionTrackMouseAdapter();
    }

    /**
     * Every region is treated as a link, so clicking any bar leads to handleLinkClicked.
     */
    @Override
    protected boolean hasLink(int i, BasicRegionInfo info) {
        return true;
    }

    /**
     * If the controller already holds a VIEW dialog under this region's id, that dialog is brought
     * to front rather than opening a second one. Otherwise a worker matching the test type fetches
     * the event and shows it read-only. This path never calls dialogShowing, so an open view
     * dialog does not hide the context menu.
     */
    @Override
    protected void handleLinkClicked(BasicRegionInfo regionInfo) {
        KbId id = regionInfo.getRegionId();

        KbProgressObserverKey existingCheckKey = new KbProgressObserverKey(KbDialogType.VIEW, id.toIdString());
        KbDialogManipulator preexistingDialog = tracksController.getKbProgress(existingCheckKey);
        if (preexistingDialog != null) {
            preexistingDialog.dialogToFront();
        } else if (testType == SampleTestType.ONCOLOGY) {
            new OncologyEventWorker(id, kbViewDialogCreator).start();
        } else {
            new ConstitutionalEventWorker(id, kbViewDialogCreator).start();
        }
    }

    /**
     * The menu is built fresh on each right-click, and every item is left out while a menu dialog
     * is showing. Modify needs the submit privilege and passes canEditEvent. Approve needs a
     * TO_BE_REVIEWED track and the approve privilege. Delete needs an APPROVED track and the
     * delete privilege.
     */
    @Override
    public void handleRightClick(int regionIndex) {

        JPopupMenu menu = new JPopupMenu();

        boolean isKbDialogShowing = kbDialogShowing != KbDialogType.NONE;

        if (!isKbDialogShowing && lockEditPrivs.canSubmitKB() && kbEditDialogCreator.canEditEvent(regionIndex)) {
            menu.add(new KbEventPaneAction(regionIndex, kbEditDialogCreator));
        }
        if (!isKbDialogShowing && approvalStatus == ApprovalStatus.TO_BE_REVIEWED && lockEditPrivs.canApproveKb()) {
            menu.add(new KbEventPaneAction(regionIndex, kbReviewDialogCreator));
        }
        if (!isKbDialogShowing && approvalStatus == ApprovalStatus.APPROVED && lockEditPrivs.getPrivileges().contains(Privilege.delete_kb_entries())) {
            menu.add(new KbEventPaneAction(regionIndex, kbDeleteDialogCreator));
        }
        // "Add this sample" is still listed when the sample is already an example case, but
        // disabled.
        if (!isKbDialogShowing && shouldShowAddThisSampleOption(regionIndex)) {
            boolean enabled = !exampleCasesContainsSample(regionIndex);
            // menu.add(Action) returns the created JMenuItem, so setEnabled acts on that menu
            // entry.
            menu.add(new KbEventPaneAction(regionIndex, kbAddSampleDialogCreator)).setEnabled(enabled);
        }

        // The menu is shown at offset 0,0 relative to the track component.
        track.showPopupMenu(menu, 0, 0);
    }

    /**
     * Allowed on APPROVED or TO_BE_REVIEWED tracks, with the submit privilege and the same
     * pending-revision rule as Modify. The test type must also be constitutional or oncology.
     */
    private boolean shouldShowAddThisSampleOption(int regionIndex) {
        boolean validPrivileges = (approvalStatus == ApprovalStatus.APPROVED || approvalStatus == ApprovalStatus.TO_BE_REVIEWED)
                && lockEditPrivs.canSubmitKB() && kbAddSampleDialogCreator.canEditEvent(regionIndex);

        boolean validTestType = testType == SampleTestType.CONSTITUTIONAL || testType == SampleTestType.ONCOLOGY;

        return validPrivileges && validTestType;
    }

    /**
     * Exact, case-sensitive comparison of each example case name against this sample's name.
     */
    private boolean exampleCasesContainsSample(int regionIndex) {
        BasicRegionInfo regionInfo = strings.get(regionIndex).getValue();
        Collection<ExampleCaseInfo> exampleCasesList = regionInfo.getExampleCases();
        return exampleCasesList.stream().map(ExampleCaseInfo::getName).anyMatch(s -> s.equals(sampleName));
    }

    /**
     * One menu entry, labelled by its creator. The region index is resolved against the current
     * strings list only when the entry is chosen.
     */
    private class KbEventPaneAction extends AbstractAction {

        private final int regionIndex;
        private final KbDialogCreator dialogCreator;

        KbEventPaneAction(int regionIndex, KbDialogCreator dialogCreator) {
            super(dialogCreator.getMenuLabel());
            this.regionIndex = regionIndex;
            this.dialogCreator = dialogCreator;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            BasicRegionInfo regionInfo = strings.get(regionIndex).getValue();
            KbId regionId = regionInfo.getRegionId();

            // Marked before the fetch starts, so the menu stays suppressed while the event loads.
            // If the fetch returns nothing, getCompletionException resets the state.
            dialogCreator.dialogShowing(regionIndex);

            if (testType == SampleTestType.ONCOLOGY) {
                new OncologyEventWorker(regionId, dialogCreator).start();
            } else {
                new ConstitutionalEventWorker(regionId, dialogCreator).start();
            }
        }
    }

    /**
     * Base class for a fetch that ends in a dialog. As a KbDialogManipulator, the controller can
     * hand it back by key, which is how handleLinkClicked finds an open view dialog.
     */
    private abstract class KbEventDialogWorker<T> extends BdProgresslessWorker<T> implements KbDialogManipulator {

        protected final KbId regionId;
        protected final KbDialogCreator dialogCreator;

        private Dialog<?> resultDialog;

        /**
         * Stores the dialog before showing it, so getDialog already works when the shown handler
         * registers this worker with the controller. showAndWait returns only after the dialog
         * closes.
         */
        void showDialog(Dialog<?> dialog) {
            this.resultDialog = dialog;
            dialog.setOnShown(event ->
                    tracksController.kbProgressStart(
                            new KbProgressObserverKey(dialogCreator.type, regionId.toIdString()), this));
            dialog.setOnHidden(event -> {
                tracksController.kbProgressFinish(
                        new KbProgressObserverKey(dialogCreator.type, regionId.toIdString()));
                // Resets kbDialogShowing, and for edit creators also closes the coordinator, after
                // the controller entry is removed.
                dialogCreator.dialogHidden();
            });
            dialog.showAndWait();
        }

        @Override
        public Dialog<?> getDialog() {
            return resultDialog;
        }

        public KbEventDialogWorker(KbId regionId, KbDialogCreator dialogCreator) {
            this.regionId = regionId;
            this.dialogCreator = dialogCreator;
        }
    }

    /**
     * Fetches the constitutional event at this track's approval status. A DTO with no
     * sequence-variant data gets the plain constitutional pane; one with that data gets the SeqVar
     * pane.
     */
    private class ConstitutionalEventWorker extends KbEventDialogWorker<Optional<ConstitutionalDto>> {

        ConstitutionalEventWorker(KbId regionId, KbDialogCreator dialogCreator) {
            super(regionId, dialogCreator);
        }

        @Override
        protected Optional<ConstitutionalDto> build() {
            return remoteKb.getConstitutionalEvent(regionId, approvalStatus);
        }

        @Override
        protected void use(Optional<ConstitutionalDto> result) {
            // The supplier runs only when the Optional is empty. It clears the progress entry and
            // dialog state before the exception is thrown.
            final ConstitutionalDto dto = result.orElseThrow(() -> getCompletionException(regionId, "constitutional"));

            // Panes and dialogs are JavaFX controls, so they are created and shown on the JavaFX
            // application thread.
            Platform.runLater(() -> {
                ConstitutionalKbEventPane pane = (dto.getData().getSeqVarData() == null) ?
                        new ConstitutionalKbEventPane(dto, sampleType, organism, sampleLinkHandler, dialogCreator.isEditable(), hpoAccessor, pubMedInfoEditorDelegate) :
                        new ConstitutionalSeqVarKbEventPane(dto, sampleType, organism, sampleLinkHandler, dialogCreator.isEditable(), hpoAccessor, pubMedInfoEditorDelegate);
                Dialog<ButtonType> dialog = dialogCreator.createConstitutionalDialog(pane);
                showDialog(dialog);
            });
        }
    }

    /**
     * Oncology counterpart of ConstitutionalEventWorker. Its panes are not given the sample type
     * or the HPO accessor.
     */
    private class OncologyEventWorker extends KbEventDialogWorker<Optional<OncologyDto>> {
        OncologyEventWorker(KbId regionId, KbDialogCreator dialogCreator) {
            super(regionId, dialogCreator);
        }

        @Override
        protected Optional<OncologyDto> build() {
            return remoteKb.getOncologyEvent(regionId, approvalStatus);
        }

        @Override
        protected void use(Optional<OncologyDto> result) {
            final OncologyDto dto = result.orElseThrow(() -> getCompletionException(regionId, "oncology"));

            Platform.runLater(() -> {
                OncologyKbEventPane pane = (dto.getData().getSeqVarData() == null) ?
                        new OncologyKbEventPane(dto, organism, sampleLinkHandler, dialogCreator.isEditable(), pubMedInfoEditorDelegate) :
                        new OncologySeqVarKbEventPane(dto, organism, sampleLinkHandler, dialogCreator.isEditable(), pubMedInfoEditorDelegate);
                Dialog<ButtonType> dialog = dialogCreator.createOncologyDialog(pane);
                showDialog(dialog);
            });
        }
    }

    /**
     * Finishes the progress entry keyed by the current kbDialogShowing before resetting it to
     * NONE; in the reverse order the key would carry NONE. It logs the event's UUID and revision
     * and returns an exception for the caller to throw. The testType parameter here is only the
     * word used in the log.
     */
    private CompletionException getCompletionException(KbId regionId, String testType) {
        tracksController.kbProgressFinish(new KbProgressObserverKey(kbDialogShowing, regionId.toIdString()));
        kbDialogShowing = KbDialogType.NONE;
        Logger.getLogger(this.getClass().getPackage().getName()).severe(String.format(
                "Failed to retrieve event details for %s event with id: %s and version: %d",
                testType, regionId.getUuid(), regionId.getRevision()));
        return new CompletionException("Failed to retrieve event details.");
    }

    /**
     * One strategy per menu action: dialog type, menu label and whether panes are editable, plus a
     * dialog factory for each pane family. Overrides of dialogShowing and dialogHidden must call
     * super to keep kbDialogShowing in step.
     */
    private abstract class KbDialogCreator {

        private final KbDialogType type;
        private final String menuLabel;
        private final boolean editable;

        void dialogShowing(int regionIndex) {
            kbDialogShowing = type;
        }

        void dialogHidden() {
            kbDialogShowing = KbDialogType.NONE;
        }

        abstract Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane);

        abstract Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane);

        public KbDialogCreator(KbDialogType type, String menuLabel, boolean editable) {
            this.type = type;
            this.menuLabel = menuLabel;
            this.editable = editable;
        }

        public KbDialogType getType() {
            return type;
        }

        public String getMenuLabel() {
            return menuLabel;
        }

        public boolean isEditable() {
            return editable;
        }
    }

    /**
     * Read-only pane in a view-only dialog, the dialog opened by link clicks.
     */
    private class KbViewDialogCreator extends KbDialogCreator {

        KbViewDialogCreator() {
            super(KbDialogType.VIEW, "View", false);
        }

        @Override
        Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
            return new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());
        }

        @Override
        Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
            return new JFXViewOnlyDialog<>(pane.getWindowTitle(), pane.build(), pane.getAuditForm());
        }
    }

    /**
     * Editable pane in a submit dialog. Its type is EDIT, so mouse events go to the edit
     * coordinator while it is open.
     */
    private class KbEditDialogCreator extends KbDialogCreator {

        KbEditDialogCreator() {
            super(KbDialogType.EDIT, "Modify", true);
        }

        KbEditDialogCreator(String menuLabel) {
            super(KbDialogType.EDIT, menuLabel, true);
        }

        /**
         * On an APPROVED track, editing is refused when the controller reports a pending event
         * with the same UUID for this event kind. For example, an approved region that already has
         * a pending revision shows no Modify entry. On other tracks this is always true.
         */
        boolean canEditEvent(int regionIndex) {
            boolean canEditEvent = true;
            if (approvalStatus == ApprovalStatus.APPROVED) {
                UUID uuid = strings.get(regionIndex).getValue().getRegionId().getUuid();
                canEditEvent = !tracksController.kbRegionTrackHasPendingEvent(eventType, uuid);
            }
            return canEditEvent;
        }

        @Override
        Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
            // The pane is built before its properties are read, and the coordinator is bound to
            // the pane's chromosome, start and end properties.
            HBox eventUI = pane.build();
            ConstitEventKbModelProperties props = pane.getDtoProperties();
            EventKind eventKind = props.getModel().getEventKind();
            // The revision token is captured when the dialog is created and sent with a
            // pending-event update.
            RevToken revToken = props.getModel().getAudit().getRevToken();
            kbEditDialogCoordinator.bindToDtoRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
            // Appends any extra example cases; plain Modify adds none.
            props.getExampleCases().addAll(getAdditionalExampleCase());

            Runnable updatePendingEvent;
            ApprovalStatus[] tracksToUpdate;

            // On a TO_BE_REVIEWED track, the pending event is updated with the captured token and
            // only that track refreshes. Otherwise a new revision is created, which refreshes both
            // the pending and the approved tracks.
            if (approvalStatus == ApprovalStatus.TO_BE_REVIEWED) {
                updatePendingEvent = () -> remoteKb.updatePendingConstitutionalEvent(props.getModel(), revToken);
                tracksToUpdate = new ApprovalStatus[] {ApprovalStatus.TO_BE_REVIEWED};
            } else { // revision
                updatePendingEvent = () -> remoteKb.createRevisionConstitutionalEntry(props.getModel());
                tracksToUpdate = new ApprovalStatus[] {ApprovalStatus.TO_BE_REVIEWED, ApprovalStatus.APPROVED};
            }

            KbEventSubmitter<ConstitutionalDto> kbEventSubmitter = new KbEventSubmitter<>(pane.getDtoProperties(), pane.canSubmit(), updatePendingEvent, tracksController, eventKind, tracksToUpdate);
            return new JFXSubmitDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbEventSubmitter);
        }

        /**
         * Same flow as createConstitutionalDialog, using the oncology update and revision calls.
         */
        @Override
        Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
            HBox eventUI = pane.build();
            OncolEventKbModelProperties props = pane.getDtoProperties();
            EventKind eventKind = props.getModel().getEventKind();
            RevToken revToken = props.getModel().getAudit().getRevToken();
            kbEditDialogCoordinator.bindToDtoRegion(props.getChrProperty(), props.getStartProperty(), props.getEndProperty());
            props.getExampleCases().addAll(getAdditionalExampleCase());

            Runnable updatePendingEvent;
            ApprovalStatus[] tracksToUpdate;

            if (approvalStatus == ApprovalStatus.TO_BE_REVIEWED) {
                updatePendingEvent = () -> remoteKb.updatePendingOncologyEvent(props.getModel(), revToken);
                tracksToUpdate = new ApprovalStatus[] {ApprovalStatus.TO_BE_REVIEWED};
            } else { // revision
                updatePendingEvent = () -> remoteKb.createRevisionOncologyEntry(props.getModel());
                tracksToUpdate = new ApprovalStatus[] {ApprovalStatus.TO_BE_REVIEWED, ApprovalStatus.APPROVED};
            }

            KbEventSubmitter<OncologyDto> kbEventSubmitter = new KbEventSubmitter<>(pane.getDtoProperties(), pane.canSubmit(), updatePendingEvent, tracksController, eventKind, tracksToUpdate);
            return new JFXSubmitDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbEventSubmitter);
        }

        @Override
        void dialogShowing(int regionIndex) {
            super.dialogShowing(regionIndex);
            kbEditDialogCoordinator.dialogOpened(regionIndex);
        }

        @Override
        void dialogHidden() {
            super.dialogHidden();
            kbEditDialogCoordinator.dialogClosed();
        }

        /**
         * Hook for subclasses; returns a new, empty list here.
         */
        ArrayList<ExampleCaseInfo> getAdditionalExampleCase() {
            return new ArrayList<>();
        }
    }

    /**
     * Edit flow under a different label that adds the current sample as an example case with an
     * empty second field. It shares EDIT's type, mouse routing and pending-revision check.
     */
    private class KbAddSampleDialogCreator extends KbEditDialogCreator {

        KbAddSampleDialogCreator() {
            super("Add this sample");
        }

        @Override
        ArrayList<ExampleCaseInfo> getAdditionalExampleCase() {
            ArrayList<ExampleCaseInfo> list = new ArrayList<>();
            list.add(new ExampleCaseInfo(sampleName, ""));
            return list;
        }
    }

    /**
     * Non-editable pane in an approval dialog. The reviewer gets the region id read from the
     * pane's property and the revision token at creation.
     */
    private class KbReviewDialogCreator extends KbDialogCreator {
        KbReviewDialogCreator() {
            super(KbDialogType.REVIEW, "Approve", false);
        }

        @Override
        Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
            HBox eventUI = pane.build();
            ConstitEventKbModelProperties props = pane.getDtoProperties();
            KbId regionId = props.getRegionIdProperty().get();
            RevToken revToken = props.getModel().getAudit().getRevToken();
            EventKind eventKind = props.getModel().getEventKind();
            ConstitutionalKbReviewer kbReviewer = new ConstitutionalKbReviewer(tracksController, eventKind, regionId, revToken, remoteKb);
            return new JFXReviewDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbReviewer);
        }

        @Override
        Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
            HBox eventUI = pane.build();
            OncolEventKbModelProperties props = pane.getDtoProperties();
            KbId regionId = props.getRegionIdProperty().get();
            RevToken revToken = props.getModel().getAudit().getRevToken();
            EventKind eventKind = props.getModel().getEventKind();
            OncologyKbReviewer kbReviewer = new OncologyKbReviewer(tracksController, eventKind, regionId, revToken, remoteKb);
            return new JFXReviewDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbReviewer);
        }
    }

    /**
     * Non-editable pane in a delete dialog. Unlike review, the deleter is given no revision token.
     */
    private class KbDeleteDialogCreator extends KbDialogCreator {
        KbDeleteDialogCreator() {
            super(KbDialogType.DELETE, "Delete", false);
        }

        @Override
        Dialog<ButtonType> createConstitutionalDialog(ConstitutionalKbEventPane pane) {
            HBox eventUI = pane.build();
            ConstitEventKbModelProperties props = pane.getDtoProperties();
            KbId regionId = props.getRegionIdProperty().get();
            EventKind eventKind = props.getModel().getEventKind();
            KbDeleter kbDeleter = new KbDeleter.ConstitutionalDeleter(tracksController, eventKind, regionId, remoteKb);
            return new JFXDeleteDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbDeleter);
        }

        @Override
        Dialog<ButtonType> createOncologyDialog(OncologyKbEventPane pane) {
            HBox eventUI = pane.build();
            OncolEventKbModelProperties props = pane.getDtoProperties();
            KbId regionId = props.getRegionIdProperty().get();
            EventKind eventKind = props.getModel().getEventKind();
            KbDeleter kbDeleter = new KbDeleter.OncologyDeleter(tracksController, eventKind, regionId, remoteKb);
            return new JFXDeleteDialog(pane.getWindowTitle(), eventUI, pane.getAuditForm(), kbDeleter);
        }
    }

    /**
     * While an EDIT dialog (Modify or "Add this sample") is showing, press, release, move and drag
     * go only to the edit coordinator. At all other times the track's default handling applies.
     */
    protected class KBRegionTrackMouseAdapter extends StringTrack<BasicRegionInfo>.StringTrackMouseAdapter {

        protected KBRegionTrackMouseAdapter() {
        }

        @Override
        public void mousePressed(ContinuousMouseEvent e) {
            if (kbDialogShowing == KbDialogType.EDIT) {
                kbEditDialogCoordinator.mousePressed(e);
            } else {
                super.mousePressed(e);
            }
        }

        @Override
        public void mouseReleased(ContinuousMouseEvent e) {
            if (kbDialogShowing == KbDialogType.EDIT) {
                kbEditDialogCoordinator.mouseReleased(e);
            } else {
                super.mouseReleased(e);
            }
        }

        @Override
        public void mouseMoved(ContinuousMouseEvent e) {
            if (kbDialogShowing == KbDialogType.EDIT) {
                kbEditDialogCoordinator.mouseMoved(e);
            } else {
                super.mouseMoved(e);
            }
        }

        @Override
        public void mouseDragged(ContinuousMouseEvent e) {
            if (kbDialogShowing == KbDialogType.EDIT) {
                kbEditDialogCoordinator.mouseDragged(e);
            } else {
                super.mouseDragged(e);
            }
        }
    }
}
