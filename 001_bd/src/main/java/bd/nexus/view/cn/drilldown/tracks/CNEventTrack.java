/*
 * Builds the right-click menus of the copy-number event track and turns menu choices into edits on
 * the shared TracksController. A click on a call under the mouse gives per-call actions: set the
 * value, set mosaic, delete or resize. A click inside the selection gives range actions that add
 * calls over it or delete them. A click outside the selection offers whole-chromosome calls. Each
 * per-call edit is bracketed by pushTraxSelection then popTraxSelection, and call values are coded
 * 1 gain, -1 loss, 2 amplification and -2 big loss. The sample's sex decides whether a big loss is
 * named hemizygous or homozygous.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.Sample;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.SamplesWithSimilarCaseData;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.HemizygousUtil;
import bd.nexus.view.cn.drilldown.ResizeRegionDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

import scala.Option;

/**
 * Adds CN-specific menus, colours and naming to the array event track, and fixes the call type to
 * CN.
 */
public class CNEventTrack extends AbstractArrayEventTrack {
    private static final String CALL_PREFIX = "Call ";
    private static final String CALL_WHOLE_CHR_PREFIX = "Call Whole-Chromosome ";
    private static final String ADD_CALL_PREFIX = "Add ";
    /**
     * Read once from the sample and used to name big losses and events, through HemizygousUtil.
     */
    private final boolean isMale;

    public CNEventTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample, TracksController controller, Trax trax, boolean canEditTrack) {
        super(CallDetails.CallType.CN, sampleDrillDownViewCreator, trax, sample.name(), sample.sampleType(), controller, canEditTrack);
        Option<Gender> sampleGender = sample.gender();
        // An undefined gender, or any value other than Male, leaves isMale false, so an
        // unknown-sex sample is named as non-male.
        isMale = sampleGender.isDefined() && sampleGender.get() == Gender.Male;
    }

    @Override
    protected SamplesWithSimilarCaseData querySimilarEvents(AbstractEventTrack.SimilarSamplesQuery query, DomainQueryClient client) {
        // The chromosome name is lower-cased before it goes to the query client.
        String chromName = query.region.getRegion().chromName().toLowerCase();

        // Only the CN-agnostic search is handled here; every other similarity query goes to the
        // superclass unchanged.
        if (query.similarityParams.cnAgnostic) {
            return client.retrieveCnAgnosticSamplesWithSimilarCaseData(
                    getQueryCallType(query.region),
                    chromName,
                    (int) query.region.start(),
                    (int) query.region.end(),
                    query.similarityParams.sampleTypeNames,
                    query.similarityParams.minimumSimilarityScore,
                    query.presentationParams.resultLimit,
                    query.presentationParams.sortKey.scalaSortKey
            );
        }

        return super.querySimilarEvents(query, client);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e) {
        // -1 means no call is under the mouse, so the selection is cleared and only the
        // similar-sample preferences menu is shown.
        int eventIndex = callsElement.getMouseOverEventIndex();
        if (eventIndex == -1) {
            clearSelection();
            showSimilarSampleViewPreferencesMenu();
            return;
        }
        final ValuedRegion<Integer> event = calls.get(eventIndex);

        final ChromosomeRegion region = event.getRegion();
        // Selecting the call's region first makes the highlighted range match the call the menu
        // acts on.
        setSelectionRangeForRegion(region);
        Action deleteCallsAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                int c = JOptionPane.showConfirmDialog(
                        CNEventTrack.this,
                        "Delete Selected Event?",
                        "Delete",
                        JOptionPane.OK_CANCEL_OPTION);

                if (c == JOptionPane.OK_OPTION) {
                    pushTraxSelection();
                    // The call is identified by chromosome plus its index within that chromosome,
                    // both captured when the menu was built, not when the item is chosen.
                    controller.deleteCall(CallDetails.CallType.CN, region.chromosome(), eventIndex);
                    clearSelection();
                    popTraxSelection();
                }
            }
        };
        Action addGainAction = new AbstractAction(CALL_PREFIX + "Gain") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pushTraxSelection();
                // The value codes passed here (1, -1, 2, -2) are the same ones getCNEventColor
                // maps to colours.
                controller.modifyCallValue(CallDetails.CallType.CN, region.chromosome(), eventIndex, 1);
                popTraxSelection();
            }
        };
        Action addLossAction = new AbstractAction(CALL_PREFIX + "Loss") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pushTraxSelection();
                controller.modifyCallValue(CallDetails.CallType.CN, region.chromosome(), eventIndex, -1);
                popTraxSelection();
            }
        };
        Action addHighGainAction = new AbstractAction(CALL_PREFIX + "Amplification") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pushTraxSelection();
                controller.modifyCallValue(CallDetails.CallType.CN, region.chromosome(), eventIndex, 2);
                popTraxSelection();
            }
        };
        // The label is chosen once, when the menu is built, from the region and the sample's sex.
        Action addHomozygousLossAction = new AbstractAction(CALL_PREFIX + getBigLossName(region)) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                pushTraxSelection();
                controller.modifyCallValue(CallDetails.CallType.CN, region.chromosome(), eventIndex, -2);
                popTraxSelection();
            }
        };
        Action addMosaicAction = new AbstractAction("Set as Mosaic") {
            @Override
            public void actionPerformed(ActionEvent e) {
                pushTraxSelection();
                // modifyMosaicOnly changes only the mosaic flag and passes no copy-number value.
                controller.modifyMosaicOnly(CallDetails.CallType.CN, region.chromosome(), eventIndex, MosaicCallValue.YES);
                popTraxSelection();
            }
        };
        Action addNotMosaicAction = new AbstractAction("Set as Non-Mosaic") {
            @Override
            public void actionPerformed(ActionEvent e) {
                pushTraxSelection();
                controller.modifyMosaicOnly(CallDetails.CallType.CN, region.chromosome(), eventIndex, MosaicCallValue.NO);
                popTraxSelection();
            }
        };

        // Every action also needs isEditable(). A value item is greyed out when the call already
        // has that value; for example, a call of -1 disables "Call Loss" and leaves the other
        // three enabled.
        deleteCallsAction.setEnabled(isEditable());
        addGainAction.setEnabled(isEditable() && event.getValue() != 1);
        addLossAction.setEnabled(isEditable() && event.getValue() != -1);
        addHighGainAction.setEnabled(isEditable() && event.getValue() != 2);
        addHomozygousLossAction.setEnabled(isEditable() && event.getValue() != -2);
        // The mosaic state comes from the mouse-over element, not from the ValuedRegion, and
        // disables whichever of the two mosaic items matches it.
        addMosaicAction.setEnabled(isEditable() && callsElement.getMouseOverMosaic() != MosaicCallValue.YES);
        addNotMosaicAction.setEnabled(isEditable() && callsElement.getMouseOverMosaic() != MosaicCallValue.NO);


        JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem("Copy Location") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        StringSelection selection = new StringSelection(region.toString());
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // The same StringSelection is passed as both the contents and the
                        // clipboard owner.
                        clipboard.setContents(selection, selection);
                    }
                });
            }
        });
        JMenu linkMenu = new JMenu("Browse Region");
        ButtonGroup bg = new ButtonGroup();
        // One radio item is made per regionBases entry; the key is the label and the value is the
        // URL base. The ButtonGroup keeps at most one item checked.
        for (Map.Entry<String, String> ent : regionBases.entrySet()) {
            final String u = ent.getValue();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
                {
                    addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                        }
                    });
                }
            };
            bg.add(item);
            // The entry whose base equals the creator's default region base is shown as checked.
            item.setSelected(sampleDrillDownViewCreator.getDefaultRegionBase().equals(u));
            linkMenu.add(item);
        }
        // With no region bases the empty "Browse Region" submenu is left out.
        if (regionBases.size() > 0) {
            menu.add(linkMenu);
        }
        SampleTestType testType = sampleDrillDownViewCreator.getSampleTypeModel().getTestType();
        final CallDetails callDetails = controller.getDetail(CallDetails.CallType.CN, region.chromosome(), eventIndex);
        // The knowledge-base item depends only on allowKbSubmission, so it can appear even when
        // canEditTrack is false.
        if (SubmitToKbAction.allowKbSubmission(callDetails, testType, sampleDrillDownViewCreator.getLockEditPrivs())) {
            menu.add(makeKbButton(callDetails, trax));
        }
        JMenuItem modify = new JMenuItem("Modify...") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        Window parentWindow = SwingUtilities.getWindowAncestor(trax);

                        RegionSearchService regionSearchService = sampleDrillDownViewCreator.getRegionSearchService();
                        boolean hasProbeData = hasProbeData(region.chromosome());
                        ResizeRegionDialog.ModifiedRegion modifiedRegion =
                                ResizeRegionDialog.chooseModifiedRegion(parentWindow, regionSearchService, hasProbeData, region);
                        // A null result means the dialog gave no region, and the call is left as
                        // it was.
                        if (modifiedRegion != null) {
                            ChromosomeRegion r = modifiedRegion.getRegion();
                            int newStart = (int) r.start();
                            int newEnd = (int) r.end();
                            // When snapping is requested, both new ends are moved to the nearest
                            // probe midpoint on the call's chromosome before the resize.
                            if (modifiedRegion.isSnapToProbesRequested()) {
                                newStart = findClosestMidPoint(region.chromosome(), newStart);
                                newEnd = findClosestMidPoint(region.chromosome(), newEnd);
                            }
                            // The original index and event go along with the new bounds, so
                            // onResizeEvent knows which call to change.
                            onResizeEvent(eventIndex, event, newStart, newEnd);
                        }
                    }
                });
            }
        };
        modify.setEnabled(isEditable());

        // When canEditTrack is false none of the edit items are added, and the menu keeps only
        // Copy Location, Browse Region and the optional KB item.
        if (canEditTrack) {
            menu.add(modify);
            menu.add(deleteCallsAction);
            menu.add(addGainAction);
            menu.add(addLossAction);
            menu.add(addHighGainAction);
            menu.add(addHomozygousLossAction);
            menu.add(addMosaicAction);
            menu.add(addNotMosaicAction);
        }
        track.showPopupMenu(menu, 0, 0);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e, final TrackView track) {
        // Only the x coordinate is tested, because the y passed in is the selection's own y. A
        // click outside the selection's horizontal span gets the whole-chromosome menu instead.
        if (!getSelectionRect().contains(e.getX(), getSelectionRect().getY())) {
            handleUnselectedRightClick(track);
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        double x1 = getSelectionRect().getX();
        double x2 = x1 + getSelectionRect().getWidth();
        // round the selection bounds before looking up overlapping calls
        x1 = Math.round(x1);
        // For example, x=1000.4 and width 499.8 give bounds 1000 and 1500, since 1500.2 rounds to
        // 1500.
        x2 = Math.round(x2);

        // The overlapping calls are used only to decide whether Delete is enabled.
        ValuedRegionList<Integer> overlapping = calls.getOverlapping(x1, x2);

        final int chrom = trax.getChromosome();
        // The region spans the rounded bounds on the track's current chromosome and is the target
        // of every action in this menu.
        final ChromosomeRegion region = ChromosomeRegion.createWithinChromosome(
                sampleDrillDownViewCreator.getOrganism(), chrom, x1, x2);
        Action deleteCallsAction = new AbstractAction("Delete") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                int c = JOptionPane.showConfirmDialog(
                        CNEventTrack.this,
                        "Delete selected region?",
                        "Delete",
                        JOptionPane.OK_CANCEL_OPTION);

                if (c == JOptionPane.OK_OPTION) {
                    pushTraxSelection();
                    // This deletes by region, unlike the per-call menu, which deletes one call by
                    // its index.
                    controller.deleteRegion(CallDetails.CallType.CN, region);
                    clearSelection();
                    popTraxSelection();
                }
            }
        };
        Action addGainAction = new AbstractAction(CALL_PREFIX + "Gain") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // addEvent receives a display name built with the "Add " prefix, the selected
                // region and the value code.
                addEvent(ADD_CALL_PREFIX + "Gain", region, 1);
            }
        };
        Action addLossAction = new AbstractAction(CALL_PREFIX + "Loss") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                addEvent(ADD_CALL_PREFIX + "Loss", region, -1);
            }
        };
        Action addHighGainAction = new AbstractAction(CALL_PREFIX + "Amplification") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                addEvent(ADD_CALL_PREFIX + "Amplification", region, 2);
            }
        };
        Action addHomozygousLossAction = new AbstractAction(CALL_PREFIX + getBigLossName(region)) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The big-loss name is worked out again when the action runs, using the same
                // region and sex as the label.
                addEvent(ADD_CALL_PREFIX + getBigLossName(region), region, -2);
            }
        };
        // Delete is enabled only when at least one call overlaps the rounded selection; the add
        // actions need only isEditable().
        deleteCallsAction.setEnabled(isEditable() && overlapping.size() > 0);
        addGainAction.setEnabled(isEditable());
        addLossAction.setEnabled(isEditable());
        addHighGainAction.setEnabled(isEditable());
        addHomozygousLossAction.setEnabled(isEditable());
        menu.add(new JMenuItem("Copy Location") {
            {
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        StringSelection selection = new StringSelection(region.toString());
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(selection, selection);
                    }
                });
            }
        });
        JMenu linkMenu = new JMenu("Browse Region");
        ButtonGroup bg = new ButtonGroup();
        for (Map.Entry<String, String> ent : regionBases.entrySet()) {
            final String u = ent.getValue();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
                {
                    addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent actionEvent) {
                            SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                        }
                    });
                }
            };
            bg.add(item);
            item.setSelected(sampleDrillDownViewCreator.getDefaultRegionBase().equals(u));
            linkMenu.add(item);
        }
        if (regionBases.size() > 0) {
            menu.add(linkMenu);
        }
        // The range menu has no mosaic or Modify items, and its edit items appear only when
        // canEditTrack is true.
        if (canEditTrack) {
            menu.add(deleteCallsAction);
            menu.add(addGainAction);
            menu.add(addLossAction);
            menu.add(addHighGainAction);
            menu.add(addHomozygousLossAction);
        }
        track.showPopupMenu(menu, 0, 0);
    }

    /**
     * HemizygousUtil decides from the region and the sample's sex; otherwise the loss is named
     * "Homozygous Loss".
     */
    private String getBigLossName(ChromosomeRegion region) {
        return HemizygousUtil.isHemizygousEvent(region, isMale) ? "Hemizygous Loss" : "Homozygous Loss";
    }

    /**
     * Used when the click falls outside the selection. It offers gain or loss calls over the whole
     * current chromosome and a way to select that chromosome.
     */
    private void handleUnselectedRightClick(final TrackView track) {
        OrganismInfo organism = sampleDrillDownViewCreator.getOrganism();
        final int chrom = trax.getChromosome();
        int start = organism.getChromosome(chrom).minStart;
        int end = organism.getChromosome(chrom).maxEnd;
        // The chromosome's extent runs from the organism's minStart to maxEnd for that chromosome.
        final ChromosomeRegion wholeChromosome = new ChromosomeRegion(organism, chrom, start, end);

        JPopupMenu popupMenu = new JPopupMenu();

        Action setWholeChromosomeGainAction = new AbstractAction(CALL_WHOLE_CHR_PREFIX + "Gain") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                addEvent(ADD_CALL_PREFIX + "Gain", wholeChromosome, 1);

            }
        };
        // These items depend only on isEditable(), not on canEditTrack, so they are added to the
        // menu even for tracks that cannot be edited.
        setWholeChromosomeGainAction.setEnabled(isEditable());

        Action setWholeChromosomeLossAction = new AbstractAction(CALL_WHOLE_CHR_PREFIX + "Loss") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                addEvent(ADD_CALL_PREFIX + "Loss", wholeChromosome, -1);

            }
        };
        setWholeChromosomeLossAction.setEnabled(isEditable());

        Action selectWholeChromosomeAction = new AbstractAction("Select Whole Chromosome") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Selection only; no call is added or changed.
                setSelectionRange(wholeChromosome.start(), wholeChromosome.end());
            }
        };

        popupMenu.add(setWholeChromosomeGainAction);
        popupMenu.add(setWholeChromosomeLossAction);
        popupMenu.add(selectWholeChromosomeAction);


        track.showPopupMenu(popupMenu, 0, 0);

    }

    /**
     * Maps the value codes to the shared colour settings. Any other value, such as 0 or 3, returns
     * null, so callers must handle a missing colour.
     */
    public static Color getCNEventColor(int value) {
        switch (value) {
            case 1:
                return ColorViewSettings.getInstance().up;
            case -1:
                return ColorViewSettings.getInstance().down;
            case 2:
                return ColorViewSettings.getInstance().highUp;
            case -2:
                return ColorViewSettings.getInstance().highDown;
        }
        return null;
    }

    @Override
    public String getEventName(ValuedRegion<Integer> reg) {
        // The hemizygous naming applies only when the track's call type is CN.
        boolean isHemizygousRegion = callType == CallDetails.CallType.CN && HemizygousUtil.isHemizygousEvent(reg.getRegion(), isMale);
        return getEventName(reg, isHemizygousRegion);
    }

    public static String getCnQueryCallType(int value) {
        // Any negative value gives "loss"; zero and positive values give "gain". For example, -2
        // gives "loss" and 0 gives "gain".
        return value < 0 ? "loss" : "gain";
    }

}
