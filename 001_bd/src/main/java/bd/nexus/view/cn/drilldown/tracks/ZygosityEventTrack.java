/*
 * Handles SNP zygosity calls in a drill-down track and offers two context menus, one for a single
 * call and one for a selected range. It also holds static maps from a call value to a colour and
 * to a query call type. The call menu edits the call at the hovered index through the
 * TracksController: delete, change the value, toggle mosaic or resize. The range menu deletes
 * every call in the range or adds a new call over it. Calls, callsElement, regionBases, trax and
 * the selection helpers come from AbstractArrayEventTrack.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.ResizeRegionDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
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
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * A track that displays allele calls in a graphical format.
 *
 */
@SuppressWarnings("serial")
public class ZygosityEventTrack extends AbstractArrayEventTrack
{
    public ZygosityEventTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample,
            final TracksController controller, Trax trax, boolean canEditTrack)
    {
        // Fixes the base track to the SNP call type and passes the sample's name and type to it.
        super(CallDetails.CallType.SNP, sampleDrillDownViewCreator, trax, sample.name(), sample.sampleType(), controller, canEditTrack);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e) {
        final int eventIndex = callsElement.getMouseOverEventIndex();
        // An index of -1 means the pointer is not over any call. In that case the selection is
        // cleared and the preferences menu is shown instead.
        if (eventIndex == -1)
        {
            clearSelection();
            showSimilarSampleViewPreferencesMenu();
            return;
        }

        // Every action below captures this index and region and uses them later when a menu item
        // is chosen.
        final ValuedRegion<Integer> event = calls.get(eventIndex);
        final ChromosomeRegion region = event.getRegion();
        // Highlights the call's region as the selection while the menu is open.
        setSelectionRangeForRegion(region);
        final Component comp = this;
        final Action deleteSnpCallsAction = new AbstractAction("Delete")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                int c = JOptionPane.showConfirmDialog(comp, "Delete Selected Event?", "Delete", JOptionPane.OK_CANCEL_OPTION);
                if (c == JOptionPane.OK_OPTION)
                {
                		// The controller change is wrapped in a push and pop of the Trax
                		// selection, so the selection saved before the edit is restored after it.
                		pushTraxSelection();
                    controller.deleteCall(CallDetails.CallType.SNP, region.chromosome(), eventIndex);
                    clearSelection();
                    popTraxSelection();
                }
            }
        };

        final Action addSnpAllelicImbalanceAction = new AbstractAction("Call Allelic Imbalance")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                pushTraxSelection();
                // Sets the value to 3, the allelic imbalance value in selectColor, and sets mosaic
                // to NO at the same time.
                controller.modifyCallValueAndMosaic(CallDetails.CallType.SNP, region.chromosome(), eventIndex, 3, MosaicCallValue.NO);
                popTraxSelection();
            }
        };
        final Action addSnpAOHAction = new AbstractAction("Call AOH")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Sets the value to 1, the AOH value in getSnpQueryCallType. The mosaic flag is
                // left as it is.
                controller.modifyCallValue(CallDetails.CallType.SNP, region.chromosome(), eventIndex, 1);
            }
        };
        
        Action addMosaicAction = new AbstractAction("Set as Mosaic")
        {
            public void actionPerformed(ActionEvent e)
            {
            		pushTraxSelection();
                controller.modifyMosaicOnly(CallDetails.CallType.SNP, region.chromosome(), eventIndex, MosaicCallValue.YES);
                popTraxSelection();
            }
        };
        Action addNotMosaicAction = new AbstractAction("Set as Non-Mosaic")
        {
            public void actionPerformed(ActionEvent e)
            {
            		pushTraxSelection();
                controller.modifyMosaicOnly(CallDetails.CallType.SNP, region.chromosome(), eventIndex, MosaicCallValue.NO);
                popTraxSelection();
            }
        };
        Action addAOHMosaicAction = new AbstractAction("Call AOH and Set as Mosaic")
        {
            public void actionPerformed(ActionEvent e)
            {
            		pushTraxSelection();
                controller.modifyCallValueAndMosaic(CallDetails.CallType.SNP, region.chromosome(), eventIndex, 1, MosaicCallValue.YES);
                popTraxSelection();
            }
        };

        final JPopupMenu menu = new JPopupMenu();
        // Copies the region's text form to the system clipboard. The same StringSelection serves
        // as both the contents and the owner.
        menu.add(new JMenuItem("Copy Location") {
            {
                addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        StringSelection selection = new StringSelection(region.toString());
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(selection, selection);
                        
                    }
                });
            }
        });

        //add browse menu
        JMenu linkMenu = new JMenu("Browse Region");
        final ButtonGroup bg = new ButtonGroup();
        // Adds one radio item for each region base, each opening a URL built from this region and
        // that base. The item whose base equals the default starts checked, and the ButtonGroup
        // allows only one to be checked.
        for(Map.Entry<String,String> ent : regionBases.entrySet()) {
            final String u = ent.getValue();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
                {addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                    }
                });}
            };
            bg.add(item);
            item.setSelected(sampleDrillDownViewCreator.getDefaultRegionBase().equals(u));
            linkMenu.add(item);            
        }
        // The browse submenu is added only when there is at least one region base.
        if(regionBases.size() > 0) menu.add(linkMenu);

        //add submit to KB button
        SampleTestType testType = sampleDrillDownViewCreator.getSampleTypeModel().getTestType();
        CallDetails callDetails = controller.getDetail(CallDetails.CallType.SNP, region.chromosome(), eventIndex);
        // The knowledge-base item is added only if allowKbSubmission accepts this call's details,
        // the sample test type and the lock-edit privileges.
        if(SubmitToKbAction.allowKbSubmission(callDetails, testType, sampleDrillDownViewCreator.getLockEditPrivs())) {
            menu.add(makeKbButton(callDetails, trax));
        }
        
        JMenuItem modify = new JMenuItem("Modify...")
            {
                {addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent e)
                    {
                    	Window parentWindow = SwingUtilities.getWindowAncestor(ZygosityEventTrack.this.trax);
                    	RegionSearchService regionSearchService=ZygosityEventTrack.this.sampleDrillDownViewCreator.getRegionSearchService();                    	
            				boolean hasProbeData = hasProbeData(region.chromosome());
							ResizeRegionDialog.ModifiedRegion modifiedRegion=ResizeRegionDialog.chooseModifiedRegion(parentWindow, regionSearchService, hasProbeData, region);

							// A null result means the dialog gave no new region, and the call is
							// left as it is.
							if(modifiedRegion != null)
                        {
                        ChromosomeRegion r = modifiedRegion.getRegion();
                        // The new bounds are cast to int. If snapping is requested, each end moves
                        // separately to the closest midpoint on the call's chromosome before
                        // onResizeEvent applies the resize.
                        int newStart = (int)r.start();
                        int newEnd = (int)r.end();
                        if (modifiedRegion.isSnapToProbesRequested()) {
                            newStart = findClosestMidPoint(region.chromosome(), newStart);
                            newEnd = findClosestMidPoint(region.chromosome(), newEnd);
                        }
                        onResizeEvent(eventIndex, event, newStart, newEnd);
                    }
                    }
                });}
            };


        // Records whether the controller finds a CN call for the same region. If it does, all
        // three mosaic actions below are disabled.
        boolean hasMatchingCN = controller.findCallByRegion(
                CallDetails.CallType.CN, event.getRegion()).isPresent();
        modify.setEnabled(isEditable());
        deleteSnpCallsAction.setEnabled(isEditable());
        // Each value-changing action is disabled when the call already holds that value. For
        // example, a call with value 1 gets a disabled "Call AOH".
        addSnpAllelicImbalanceAction.setEnabled(isEditable() && (event.getValue() != 3));
        addSnpAOHAction.setEnabled(isEditable() && (event.getValue() != 1));
        // The mosaic actions need an editable track and a call with value 1. Each is enabled only
        // if the hovered call's mosaic state is not already the one it would set.
        addMosaicAction.setEnabled(
                isEditable() && (callsElement.getMouseOverMosaic()
                != MosaicCallValue.YES)
                && (event.getValue() == 1)
                && !hasMatchingCN);
        addNotMosaicAction.setEnabled(
                isEditable() && (callsElement.getMouseOverMosaic()
                != MosaicCallValue.NO)
                && (event.getValue() == 1)
                && !hasMatchingCN);
        // The combined AOH-and-mosaic action needs a call whose value is not 1 and whose mosaic
        // state is not already YES.
        addAOHMosaicAction.setEnabled(
                isEditable() && (callsElement.getMouseOverMosaic() 
                        != MosaicCallValue.YES)
                && (event.getValue() != 1)
                && !hasMatchingCN);
        // The edit items are added only when canEditTrack is set, and isEditable above decides
        // whether they are enabled. The mosaic pair appears only for value 1 and the combined
        // action only for value 3, so other values show neither.
        if (canEditTrack)
        {
        	menu.add(modify);
        	menu.add(deleteSnpCallsAction);
        	menu.add(addSnpAllelicImbalanceAction);
        	menu.add(addSnpAOHAction);
        	if (event.getValue() == 1)
        	{
        	    menu.add(addMosaicAction);
        	    menu.add(addNotMosaicAction);
        	}
        	else if (event.getValue() == 3)
        	{
        	    menu.add(addAOHMosaicAction);
        	}
        }

        // The menu is shown through the track view at offset 0, 0.
        track.showPopupMenu(menu, 0, 0);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e, TrackView track)
    {
        // Goes on only if the click's x lies inside the selection rectangle. The rectangle's own y
        // is used for the test, so only the horizontal position counts.
        if(!getSelectionRect().contains(e.getX(), getSelectionRect().getY())) return;
        JPopupMenu menu = new JPopupMenu();
        // The bounds are rounded, and x2 is built from the already rounded x1. For example, x
        // 100.4 and width 50.3 give x1 100 and x2 round(150.3), which is 150.
        final double x1 = Math.round(getSelectionRect().getX());
        final double x2 = Math.round(x1 + getSelectionRect().getWidth());
        // The overlapping calls are used only to decide whether Delete is enabled.
        ValuedRegionList<Integer> overlapping = calls.getOverlapping(x1, x2);
        ValuedRegionLists.MutableValuedRegionList<Integer> calls = this.calls;
        int chrom = trax.getChromosome();
        // The range region is built on the chromosome that trax shows now, not on one taken from a
        // call.
        ChromosomeRegion region = ChromosomeRegion.createWithinChromosome(
                sampleDrillDownViewCreator.getOrganism(), chrom, x1, x2);

        final Action deleteSnpCallsAction = new AbstractAction("Delete")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                int c = JOptionPane.showConfirmDialog(ZygosityEventTrack.this, "Delete selected region?",
                        "Delete", JOptionPane.OK_CANCEL_OPTION);
                if (c == JOptionPane.OK_OPTION)
                {
                    // Deletes the whole selected range through the controller rather than
                    // individual calls by index.
                    controller.deleteRegion(CallDetails.CallType.SNP, region);
                    clearSelection();
                }
            }
        };

        final Action addSnpAllelicImbalanceAction = new AbstractAction("Call Allelic Imbalance")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                // Asks addEvent to create a new call over the range with value 3. The AOH action
                // below does the same with value 1.
                addEvent("Add Allelic Imbalance", region, 3);
            }
        };
        final Action addSnpAOHAction = new AbstractAction("Call AOH")
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                addEvent("Add AOH", region, 1);
            }
        };

        // Delete is enabled only when at least one call overlaps the range. The two add actions
        // need only an editable track.
        deleteSnpCallsAction.setEnabled(isEditable() && overlapping.size() > 0);
        addSnpAllelicImbalanceAction.setEnabled(isEditable());
        addSnpAOHAction.setEnabled(isEditable());
        menu.add(new JMenuItem("Copy Location") {
            {
                addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        StringSelection selection = new StringSelection(region.toString());
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        clipboard.setContents(selection, selection);
                        
                    }
                });
            }
        });
        
        //add browse menu
        JMenu linkMenu = new JMenu("Browse Region");
        final ButtonGroup bg = new ButtonGroup();
        for(Map.Entry<String,String> ent : regionBases.entrySet()) {
            final String u = ent.getValue();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey() + "...") {
                {addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                    }
                });}
            };
                        bg.add(item);
                        item.setSelected(sampleDrillDownViewCreator.getDefaultRegionBase().equals(u));
                        linkMenu.add(item);            
        }
        if(regionBases.size() > 0) menu.add(linkMenu);


        // The edit actions are added only when canEditTrack is set. Copy Location and Browse
        // Region are always offered.
        if (canEditTrack)
        {
        	menu.add(deleteSnpCallsAction);
        	menu.add(addSnpAllelicImbalanceAction);
        	menu.add(addSnpAOHAction);
        }

        track.showPopupMenu(menu, 0, 0);
    }

    /**
     * Value 0 maps to the missing colour, values 1 and 4 to 7 to the homozygous colour, and 3 to
     * the allelic imbalance colour. Any other value, 2 among them, throws
     * IllegalArgumentException.
     */
    public static Color selectColor(int callValue)
    {
        switch (callValue)
        {
            case 0:
                return UIConstants.MISSING_COLOR;
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
                return UIConstants.HOMOZYGOUS_COLOR;
            case 3:
                return UIConstants.ALLELE_IMBALANCE_COLOR;
            default:
                throw new IllegalArgumentException("Unrecognized zygosity call value:" + callValue);
        }
    }

    /**
     * Value 1 maps to AOH, 4 and 5 to heterodisomic UPD, and 6 and 7 to isodisomic UPD. Every
     * other value, 0 and 3 among them, yields an empty string.
     */
    public static String getSnpQueryCallType(int value)
    {
        switch (value)
        {
        	    case 1:
                return bd.dbentities.EventConstants.AOH();
            case 4:
            case 5:
                return bd.dbentities.EventConstants.HET_UPD();
            case 6:
            case 7:
                return bd.dbentities.EventConstants.ISO_UPD();
            default:
                return "";
        }
    }
}
