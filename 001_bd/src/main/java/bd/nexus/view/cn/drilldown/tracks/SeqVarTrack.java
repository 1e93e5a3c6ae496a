/*
 * Shows one sample's sequence-variant calls as a read-only event track. It reports server access
 * as enabled and editing as disabled, and it rejects resize events. Event details come from the
 * TracksController, keyed by chromosome and event index. Right-clicking a call selects its region
 * and opens a menu to copy the location, submit to Kb when permitted, or open the region in a
 * configured region browser. Right-clicking empty space clears the selection and shows the
 * similar-sample preferences menu. Two static helpers map an integer call value to an event color
 * or a lowercase event name.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.AbstractEventTrack;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownViewCreator;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

import scala.Option;

public class SeqVarTrack extends AbstractEventTrack {
    
    public static final String NAME = "SeqVar";
    /**
     * This field initializer runs after the superclass constructor returns, so the inherited
     * sampleDrillDownViewCreator is already set when it is read. The map holds display names as
     * keys and URL bases as values.
     */
    private Map<String, String> regionBases = sampleDrillDownViewCreator.getOrganism().getRegionBasesAsMap();
    private final Trax trax;

    public SeqVarTrack(SampleDrillDownViewCreator sampleDrillDownViewCreator, Sample sample, TracksController controller, Trax trax) {
        super(CallDetails.CallType.SEQVAR, sampleDrillDownViewCreator, "", sample.name(), sample.sampleType(), controller);
        this.trax = trax;
    }
    
    @Override
    public boolean isServerAccessEnabled() {
        return true;
    }
    
    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected void onResizeEvent(int eventIndex, ValuedRegion<Integer> call, double newStart, double newStop) {
        //There is no call to edit here.
        throw new UnsupportedOperationException("Not expecting this method to be called for the SeqVarTrack");
    }
    
    @Override
    public CallDetails getEventDetail(int eventIndex) {
        // eventIndex must be a valid index into calls. The call is read only for its chromosome,
        // and the same index is then passed on to the controller.
        ValuedRegion<Integer> call = calls.get(eventIndex);
        return controller.getDetail(CallDetails.CallType.SEQVAR, call.chromosome(), eventIndex);
    }

    @Override
    public void handleRightClick(ContinuousMouseEvent e, final TrackView track) {
        // The hovered index and event are taken from callsElement. A null event means the pointer
        // is not over any call.
        int eventIndex = callsElement.getMouseOverEventIndex();
        ValuedRegion<Integer> event = callsElement.getMouseOverEvent();
        if(event == null) {
            clearSelection();
            showSimilarSampleViewPreferencesMenu();
            return;
        }
        final ChromosomeRegion region = event.getRegion();
        // The region is selected before the menu is built, so the highlighted range matches the
        // location the menu acts on.
        setSelectionRangeForRegion(region);
        JPopupMenu menu = new JPopupMenu();
        // The double-brace anonymous subclass attaches the listener while the item is constructed.
        // region is final so the listener can capture it.
        menu.add(new JMenuItem("Copy Location") {{
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // Copies region.toString() as text, and the selection also acts as its own
                    // clipboard owner.
                    StringSelection selection = new StringSelection(region.toString());
                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clipboard.setContents(selection, selection);
                }
            });
        }});
        SampleTestType testType = sampleDrillDownViewCreator.getSampleTypeModel().getTestType();
        // The detail is fetched with the same chromosome and index lookup that getEventDetail
        // uses.
        CallDetails callDetails = controller.getDetail(CallDetails.CallType.SEQVAR, region.chromosome(), eventIndex);

        // The Kb button is added only when allowKbSubmission accepts the call details, the
        // sample's test type and the lock/edit privileges.
        if (SubmitToKbAction.allowKbSubmission(callDetails, testType, sampleDrillDownViewCreator.getLockEditPrivs())) {
            menu.add(makeKbButton(callDetails, trax));
        }
        
        JMenu linkMenu = new JMenu("Browse Region");
        ButtonGroup bg = new ButtonGroup();
        // Adds one radio item per region base, labeled with its key plus "...". Clicking an item
        // opens the clicked region's URL, built by getRegionCompleteURL from that item's URL base.
        for(Map.Entry<String, String> ent : regionBases.entrySet()) {
            final String u = ent.getValue();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(ent.getKey()+"...") {{
                addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        SampleReviewUtils.displayURL(SampleReviewUtils.getRegionCompleteURL(region, u));
                    }
                });
            }};
            bg.add(item);
            // The item whose URL equals the default region base starts selected. The ButtonGroup
            // keeps only one item marked. getDefaultRegionBase() must not be null, because equals
            // is called on its result.
            item.setSelected(( sampleDrillDownViewCreator.getDefaultRegionBase()).equals(u));
            linkMenu.add(item);
        }
        // With an empty map, the Browse Region submenu is left out completely.
        if(regionBases.size() > 0) {
            menu.add(linkMenu);
        }
        // Shows the menu at offset 0,0 of the given track view, not at the mouse position.
        track.showPopupMenu(menu, 0, 0);
    }
    
    public static Color getSeqvarEventColor(int value) {
        // A value with no known event is drawn black. Otherwise the event's color string is parsed
        // by Color.decode; for example "#FF0000" gives pure red, and a string that cannot be
        // parsed throws NumberFormatException.
        Option<SeqVarEvent> optsve = SeqVarConstants.getSeqVarEvent(value);
        if(!optsve.isEmpty()) {
            return Color.decode(optsve.get().color());
        } else {
            return Color.black;
        }
    }

    public static String getSeqVarQueryCallType(int value) {
        // There is no black-style fallback here, unlike getSeqvarEventColor. The event's name is
        // lowercased with the default locale, so a name "ABC" yields "abc".
        SeqVarEvent sve = SeqVarConstants.getSeqVarEventOrThrow(value);
        return sve.name().toLowerCase();
    }
}
