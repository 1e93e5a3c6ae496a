/*
 * Builds a Swing editor for the track preferences held by a PrefTree: a tree table of tracks with
 * a Show checkbox and description, a reorderable track layout list below it, and a bottom area
 * with per-track plot option cards and global display settings. The constructor fills the tree
 * from the target's plain, region, knowledge base and linked sample preferences, then registers
 * two listeners on the target so later changes there are copied into the widgets. User edits go
 * the other way: checkboxes, drags, combo boxes and color buttons write into the target and call
 * fireTrackPreferencesChanged. nodesByPreference maps each preference to the one node object used
 * both as a tree row and as a layout list element, so the tree and the list share nodes.
 */
package bd.nexus.view.cn.preftree;

import bd.domainentities.newregions.RegionList;
import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.preferences.track.KbRegionTrackPreference;
import bd.nexus.view.preferences.track.LinkedSampleTrackPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.nexus.view.preferences.track.TrackPreferenceValue;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.TrackState;
import bd.uiutil.ColorButton;
import bd.uiutil.I18nSampleReviewTrackPreferencesLabels;
import bd.uiutil.ReorderableJList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerListModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement.CalledEventSize;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

import static legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement.DEFAULT_EVENT_SIZE;

/**
 * GUI code for the Track Preference Tree.
 */
public class TracksPrefTree {
    private static final int ONE_M = 1_000_000;
    /**
     * Layout list contents in display order; getTrackLayout reads the preferences from it top to
     * bottom, and setTrackVisible and setTrackLayout are what change it.
     */
    private DefaultListModel<PrefValueNode> listModel;
    /**
     * One tree node per preference, keyed by preference equality. setTrackLayout finds list
     * elements here and getAllTrackPreferences returns its keys, so an entry must be removed here
     * whenever its tree node is discarded.
     */
    private Map<TrackPreference, PrefValueNode> nodesByPreference;

    /**
     * Combo model of the preferences that have plot options, refilled by updatePlotOptionsView in
     * sortedPlotOptionsTrackPreferences order.
     */
    private final DefaultComboBoxModel<TrackPreference> plotTracks;
    private JComboBox<TrackPreference> trackBox;
    /**
     * One options panel per preference whose state is a PlotTrackState; cleared and rebuilt on
     * every updatePlotOptionsView.
     */
    private Map<TrackPreference, PlotOptionsPanel> plotOptionPanels;
    /**
     * Uses a CardLayout whose cards are named by each preference's full name; trackBox selection
     * picks the card shown.
     */
    private JPanel plotOptionView;
    private JXTreeTable tree;
    private PrefsTreeTableModel model;
    private JComponent rootComponent;
    /**
     * Controls tree editing and list dragging through updateEditable, and gates updateTrackLayout
     * so drags only reach the target when it is true.
     */
    private boolean editable = true;
    private PrefGroupNode root;
    private PrefGroupNode regionsGroupNode;
    private PrefGroupNode kbGroupNode;
    /**
     * The last region list passed to setRegions; the structure listener compares against it and
     * passes it as the old list so stale map entries are dropped.
     */
    private List<TrackPreferenceValue> regionPreferences;
    private List<TrackPreferenceValue> kbPreferences;
    /**
     * Relationship label to linked preferences, as last applied by setLinkedRelationships; the
     * constructor starts it empty so the first call has nothing to remove.
     */
    private Map<String, List<LinkedSampleTrackPreference>> linkedRelationships;

    /**
     * Created on the first setLinkedRelationships call and reused after that; only its children
     * are replaced.
     */
    private PrefGroupNode linkedSamplesPrefGroup;
    private PrefTree target;
    private JCheckBox genomeViewRainbowColoringCheckBox;
    private JComboBox<ProbeTrackVisualization> probeTrackVisualizationComboBox;
    private JComboBox<CalledEventSize> calledEventSizeComboBox;
    private ReorderableJList<PrefValueNode> trackList;

    /**
     * Rebuilds only the sections whose preference lists changed, by equals against the stored
     * copies. A change in linked relationships also rebuilds the plot option panels, because
     * linked preferences are part of getAllTrackPreferences and so can gain or lose plot panels.
     */
    private final PrefTree.StructureListener prefStructureListener = new PrefTree.StructureListener() {
        @Override
        public void preferencesStructureChanged() {

            List<TrackPreferenceValue> newRegionPrefs = target.getRegionTrackPreferencesOnly();

            if (!regionPreferences.equals(newRegionPrefs)) {

                // setRegions needs the previous list to drop its map entries, so the stored field
                // is replaced only after the rebuild.
                setRegions(regionsGroupNode, newRegionPrefs, regionPreferences);
                regionPreferences = newRegionPrefs;

            }

            List<TrackPreferenceValue> newKbPrefs = target.getKbTrackPreferencesOnly();

            if (!kbPreferences.equals(newKbPrefs)) {

                setRegions(kbGroupNode, newKbPrefs, kbPreferences);
                kbPreferences = newKbPrefs;

            }

            Map<String, List<LinkedSampleTrackPreference>> newLinkedPrefs = target.getLinkedSampleTrackPreferences();
            if (!linkedRelationships.equals(newLinkedPrefs)) {

                setLinkedRelationships(newLinkedPrefs);
                updatePlotOptionsView();

            }
        }
    };

    private static String i18nTranslate(String text) {
        return I18nSampleReviewTrackPreferencesLabels.translate(text);
    }

    /**
     * Copies each value from the target into the matching widget only when the two differ. Setting
     * a combo box selection fires its action listener, which writes the value back to the target
     * and fires again; with these checks that second pass finds nothing to change and stops.
     */
    private final PrefTree.PreferencesListener prefChangeListener = new PrefTree.PreferencesListener() {
        @Override
        public void preferencesChanged() {

            final List<TrackPreference> targetTrackLayout = target.getTrackLayout();

            if (isLayoutDifferent(targetTrackLayout)) {
                setTrackLayout(targetTrackLayout);
            }

            final List<TrackPreference> targetTrackPrefs = target.getAllTrackPreferences();

            // The rebuild recreates every panel from the preferences' current states rather than
            // patching the one that differs.
            if (isPlotOptionsDifferent(targetTrackPrefs)) {

                updatePlotOptionsView();
            }

            boolean targetGenomeColoring = target.isGenomeViewRainbowColoring();
            if (isGenomeViewRainbowColoringDifferent(targetGenomeColoring)) {
                setGenomeViewRainbowColoring(targetGenomeColoring);
            }

            final ProbeTrackVisualization probeTrackVisualization = target.getProbeTrackVisualization();

            if (isProbeTrackVisualizationDifferent(probeTrackVisualization)) {
                setProbeTrackVisualization(probeTrackVisualization);
            }

            final CalledEventSize calledEventSize = target.getCalledEventSize();

            if (isCalledEventSizeDifferent(calledEventSize)) {
                setCalledEventSize(calledEventSize);
            }
        }
    };

    public void setEditable(boolean value) {
        editable = value;
        updateEditable();
    }

    /**
     * Tree and list are created in initComponents; the null checks cover a call before they exist.
     */
    private void updateEditable() {

        final boolean value = editable;
        if (tree != null) {
            tree.setEditable(value);
        }
        if (trackList != null) {
            trackList.setDragEnabled(value);
        }
    }

    /**
     * Order matters here: initComponents must run first because addPreference inserts through
     * model, and setTrackLayout must follow all node creation because it looks nodes up in
     * nodesByPreference. Plain preferences go directly under root, then the Regions, Knowledge
     * Base and linked sample groups are appended in that order.
     */
    public TracksPrefTree(PrefTree target) {

        this.target = target;
        nodesByPreference = new HashMap<>();
        plotTracks = new DefaultComboBoxModel<>();
        plotOptionPanels = new HashMap<>();
        root = new PrefGroupNode("");
        rootComponent = initComponents();

        for (TrackPreferenceValue trackPref : target.getTrackPreferenceValues()) {
            addPreference(trackPref, root);
        }

        regionsGroupNode = new PrefGroupNode("Regions");
        model.insertNodeInto(regionsGroupNode, root, root.getChildCount());

        List<TrackPreferenceValue> tempTrackPrefs = target.getRegionTrackPreferencesOnly();
        // There are no earlier region preferences yet, so the old list is empty and no map entries
        // are removed.
        setRegions(regionsGroupNode, tempTrackPrefs, Collections.<TrackPreferenceValue>emptyList());
        regionPreferences = tempTrackPrefs;

        kbGroupNode = new PrefGroupNode("Knowledge Base");
        model.insertNodeInto(kbGroupNode, root, root.getChildCount());

        tempTrackPrefs = target.getKbTrackPreferencesOnly();
        setRegions(kbGroupNode, tempTrackPrefs, Collections.<TrackPreferenceValue>emptyList());
        kbPreferences = tempTrackPrefs;
        // Starting from an empty map lets setLinkedRelationships run its removal loop without
        // touching anything on this first call.
        linkedRelationships = Collections.emptyMap();
        setLinkedRelationships(target.getLinkedSampleTrackPreferences());
        setTrackLayout(target.getTrackLayout());
        setEditable(target.isEditable());
        updatePlotOptionsView();
        setGenomeViewRainbowColoring(target.isGenomeViewRainbowColoring());
        // Listeners are registered last so no notification reaches a half-built view.
        target.addTracksPreferencesListener(prefChangeListener);
        target.addStructureListener(prefStructureListener);
    }

    /**
     * Appends the node after the group's existing children and records it in the map; adding a
     * preference that is already in the map replaces the mapped node with the new one.
     */
    private void addPreference(TrackPreference trackPref, PrefGroupNode groupNode) {

        String prefLabel = trackPreferenceLabel(trackPref);
        String layoutLabel = trackPreferenceLayoutLabel(trackPref);
        PrefValueNode valueNode = new PrefValueNode(trackPref, target, this, prefLabel, layoutLabel);
        model.insertNodeInto(valueNode, groupNode, groupNode.getChildCount());
        nodesByPreference.put(trackPref, valueNode);
    }

    /**
     * Only the map entry is dropped; callers remove the tree nodes themselves with
     * removeAllChildrenFromParent.
     */
    private void removePreference(TrackPreference trackPref) {
        nodesByPreference.remove(trackPref);
    }

    /**
     * Tree label: plain data type, or for a linked sample preference the data type followed by the
     * relationship in brackets, so data type "X" with relationship "Y" gives "X[Y]".
     */
    private String trackPreferenceLabel(TrackPreference trackPref) {

        if (trackPref instanceof LinkedSampleTrackPreference) {

            LinkedSampleTrackPreference linkedPref = (LinkedSampleTrackPreference) trackPref;
            return String.format("%s[%s]", linkedPref.getDataType(), linkedPref.getRelationshipDescription());
        } else {
            return trackPref.getDataType();
        }
    }

    /**
     * Layout list label, returned by PrefValueNode.toString: knowledge base preferences become
     * "KB-" plus event kind name, a colon and the data type; every other preference reuses the
     * tree label.
     */
    private String trackPreferenceLayoutLabel(TrackPreference trackPref) {

        if (trackPref instanceof KbRegionTrackPreference) {
            KbRegionTrackPreference kbPref = (KbRegionTrackPreference) trackPref;
            return String.format("KB-%s: %s", kbPref.getEventKindName(), kbPref.getDataType());
        } else {
            return trackPreferenceLabel(trackPref);
        }
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Create the subtree for a list of existing region preferences.
     * <p>
     * Prerequisites: rootNode has no children.
     *
     * @param parent the parent node for the subtree.
     * @param prefs  the input preferences for this subtree.
     */
    private void buildRegionPrefsSubtree(PrefGroupNode parent, List<TrackPreferenceValue> prefs) {
        // Each full name is split on "/"; a leading source element is dropped, the remaining
        // elements except the last become nested groups, and the last element is not used because
        // the node's label comes from the data type. For "Knowledge Base/A/B/t" the group path is
        // [A, B]; for "Other/A/t" it is [Other, A]; a single-element name adds the preference
        // straight under parent.
        for (TrackPreferenceValue pref : prefs) {
            String fullName = pref.getFullName();
            String[] pathElements = fullName.split("/");

            // remove the root path elements
            int cpyStart = 0;
            // A leading element counts as a source only if it equals PrefTree's display name for
            // the region source or the literal "Knowledge Base". Such a name needs at least one
            // more element after it, or copyOfRange gets a start past its end and throws.
            if (PrefTree.getRegionSourceDisplayName(RegionList.REGION()).equals(pathElements[0]) ||
                    "Knowledge Base".equals(pathElements[0])) {

                cpyStart = 1;
            }

            // Copies from cpyStart up to but excluding the last element, so "Knowledge Base/A/t"
            // yields just [A].
            String[] groupPath = Arrays.copyOfRange(pathElements, cpyStart, pathElements.length - 1);

            PrefGroupNode containingGroup = parent;
            // Walks down one level per element, reusing existing groups so preferences sharing a
            // prefix end up in the same subtree.
            for (String element : groupPath) {
                containingGroup = findOrCreateSubgroup(containingGroup, element);
            }
            addPreference(pref, containingGroup);
        }
    }

    /**
     * Ordered first try to find the matching folder.
     * In there aren't any insert the new node before the first existing entry (which must be a track preference)
     * or just add at the end if there are no other entries.
     *
     * @param parent    the parent node to search at one level
     * @param groupName the groupName to match
     * @return the found node of the newly inserted one.
     */
    private PrefGroupNode findOrCreateSubgroup(PrefGroupNode parent, String groupName) {

        // Scans the parent's children once: a group with a matching label is returned at once;
        // otherwise the scan notes the index of the first value node and, under one specific
        // parent group, the index of the "For Decision Tree" group. getLabel returns the label
        // after i18nTranslate, so the match is made against the translated text.
        int specialDtNodeIndex = -1;
        int firstNonGroupIndex = -1;
        for (int i = 0; i < model.getChildCount(parent); i++) {
            Object subNode = model.getChild(parent, i);
            if (subNode instanceof PrefGroupNode) {
                PrefGroupNode childNode = (PrefGroupNode) model.getChild(parent, i);

                if (groupName.equals(childNode.getLabel())) {
                    return childNode;
                } else if (parent.getLabel().equals("BioDiscovery Provided Regions") &&
                        childNode.getLabel().equals("For Decision Tree")) {

                    // the Decision Tree category should come after other regions
                    specialDtNodeIndex = i;
                }
            } else if (subNode instanceof PrefValueNode && firstNonGroupIndex < 0) {

                firstNonGroupIndex = i;
            }
        }
        PrefGroupNode newNode = new PrefGroupNode(groupName);

        // Placement of a new group: at the end by default, before the first value node so groups
        // stay above leaves, and before the decision tree group when there is one, which keeps
        // that group last among groups. For children [G1, DT, V1] both indexes are set (1 and 2)
        // and the new group lands at 1, giving [G1, new, DT, V1].
        int insertIndex = parent.getChildCount();

        if (firstNonGroupIndex >= 0) {
            insertIndex = firstNonGroupIndex;
        }

        if (specialDtNodeIndex >= 0) {
            insertIndex = specialDtNodeIndex;
        }

        model.insertNodeInto(newNode, parent, insertIndex);

        return newNode;
    }

    /**
     * Updates the region prefs subtree by first removing all previous
     * region preferences from the prefs map and then inserting the new ones.
     *
     * @param group    subtree to clear out and rebuild.
     * @param prefs    the new region prefs.
     * @param oldPrefs the old region prefs.
     */
    private void setRegions(PrefGroupNode group, List<TrackPreferenceValue> prefs, List<TrackPreferenceValue> oldPrefs) {

        // Map entries for the old preferences are removed before the rebuild re-adds entries for
        // the new ones. Doing it after the rebuild would delete the fresh entries of any
        // preference equal in both lists, since the map is keyed by equality.
        for (TrackPreferenceValue oldPref : oldPrefs) {
            removePreference(oldPref);
        }

        model.removeAllChildrenFromParent(group);
        buildRegionPrefsSubtree(group, prefs);
    }

    /**
     * A new list of the map's keys, so callers may change it freely; HashMap gives it no defined
     * order, and it covers plain, region, knowledge base and linked preferences alike.
     */
    public List<TrackPreference> getAllTrackPreferences() {
        return new ArrayList<TrackPreference>(nodesByPreference.keySet());
    }

    public List<TrackPreference> getTrackLayout() {

        List<TrackPreference> selectedTracks = new ArrayList<>();
        Enumeration<PrefValueNode> e = listModel.elements();

        while (e.hasMoreElements()) {
            PrefValueNode valueNode = e.nextElement();
            selectedTracks.add(valueNode.getPreference());
        }

        return selectedTracks;
    }

    /**
     * Preferences are matched by full name in list order, so [A, B] against [B, A] counts as
     * different, and two distinct objects with the same full name count as the same track.
     */
    private boolean isLayoutDifferent(List<TrackPreference> newLayout) {

        List<TrackPreference> uiTrackLayout = getTrackLayout();

        if (newLayout.size() != uiTrackLayout.size()) {
            return true;
        }

        Iterator<TrackPreference> newIterator = newLayout.iterator();
        Iterator<TrackPreference> uiIterator = uiTrackLayout.iterator();

        while (newIterator.hasNext() && uiIterator.hasNext()) {

            TrackPreference newTrack = newIterator.next();
            TrackPreference uiTrack = uiIterator.next();

            if (!(newTrack.getFullName().equals(uiTrack.getFullName()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only preferences that already have a panel, each against its current state; the cast
     * relies on panels existing only for preferences whose state was a PlotTrackState when the
     * panels were built.
     */
    private boolean isPlotOptionsDifferent(List<TrackPreference> prefs) {

        for (Map.Entry<TrackPreference, PlotOptionsPanel> entry : this.plotOptionPanels.entrySet()) {

            TrackPreference pref = entry.getKey();
            PlotTrackState state = (PlotTrackState) pref.getTrackState();
            PlotOptionsPanel plotOptionsPanel = entry.getValue();

            if (plotOptionsPanel.isStateDifferentFromUI(state)) {

                return true;
            }
        }

        return false;
    }

    private boolean isGenomeViewRainbowColoringDifferent(boolean coloring) {
        return coloring != genomeViewRainbowColoringCheckBox.isSelected();
    }

    private void setGenomeViewRainbowColoring(boolean coloring) {
        genomeViewRainbowColoringCheckBox.setSelected(coloring);
    }

    /**
     * Both values are enum constants (the combo is filled from values()), so identity comparison
     * is equality here.
     */
    private boolean isProbeTrackVisualizationDifferent(ProbeTrackVisualization ptv) {
        return probeTrackVisualizationComboBox.getSelectedItem() != ptv;
    }

    private void setProbeTrackVisualization(ProbeTrackVisualization ptv) {
        probeTrackVisualizationComboBox.setSelectedItem(ptv);
    }

    private boolean isCalledEventSizeDifferent(CalledEventSize size) {
        return calledEventSizeComboBox.getSelectedItem() != size;
    }

    private void setCalledEventSize(CalledEventSize size) {
        calledEventSizeComboBox.setSelectedItem(size);
    }

    /**
     * Keeps the preferences whose current state is a PlotTrackState, in input order; only these
     * get a plot options panel.
     */
    private List<TrackPreference> trackPrefsWithPlotOptions(List<TrackPreference> trackPrefs) {

        List<TrackPreference> result = new ArrayList<>();

        for (TrackPreference pref : trackPrefs) {
            TrackState state = pref.getTrackState();

            if (state instanceof PlotTrackState) {

                result.add(pref);
            }
        }

        return result;
    }

    /**
     * Sets the track list to the given list of TrackPreference objects
     *
     * @param selectedTracks set of tracks and their states to display in the list.
     */
    public void setTrackLayout(List<TrackPreference> selectedTracks) {
        // The list is rebuilt from scratch. A node already added is skipped, so a preference
        // listed twice appears once, at its first position.
        listModel.clear();
        for (TrackPreference pref : selectedTracks) {
            PrefValueNode node = nodesByPreference.get(pref);
            if (!listModel.contains(node)) {
                listModel.addElement(node);
            }
        }
        // Tells the tree table that everything below the root may have changed so its rows are
        // redrawn.
        model.firePathChanged(new TreePath(root));
    }

    /**
     * Sets the preference's showing flag, then adds or removes its node from the layout list and
     * pushes the new layout to the target; firing the change is left to the caller.
     */
    private void setTrackVisible(PrefValueNode valueNode, boolean setVisible) {

        TrackPreference prefValue = valueNode.getPreference();
        prefValue.setIsShowing(setVisible);

        if (setVisible) {
            if (!listModel.contains(valueNode)) {

                // The new row goes just after the selected row, except when row 0 is selected,
                // where it goes in at index 0 above it. With row 2 selected it is inserted at 3;
                // with no selection it is appended. The new row is then selected and scrolled into
                // view.
                int insert = trackList.getSelectedIndex();
                if (insert >= 0) { // 0-based
                    if (insert != 0) {
                        insert++;
                    }
                    listModel.add(insert, valueNode);
                    trackList.setSelectedIndex(insert);
                } else {
                    listModel.addElement(valueNode);
                    insert = listModel.getSize() - 1; // 0-based
                    trackList.setSelectedIndex(insert);
                }

                trackList.ensureIndexIsVisible(insert);
            }
        } else {
            // The selection index is taken before removal so the same index stays selected,
            // picking the row that moved up into it. If that index now equals the list size it
            // steps back one: with three rows and row 2 selected, removing a row leaves size 2 and
            // selects row 1.
            int i = trackList.getSelectedIndex();
            listModel.removeElement(valueNode);

            if (i == listModel.getSize()) {
                i--;
            }

            if (i >= 0 && i < listModel.getSize()) {
                // select element i
                trackList.setSelectedIndex(i);
            }

            int index = trackList.getSelectedIndex();

            if (index >= 0) { // i.e. track selected
                trackList.ensureIndexIsVisible(index);
            }
        }

        // This push is not gated by editable, unlike updateTrackLayout.
        target.setTrackLayout(getTrackLayout());
    }

    /**
     * Recreates every plot options panel from current states, then refills the combo model and the
     * card panel in sorted order; each card is added under the preference's full name, the same
     * key trackBox uses to show it.
     */
    private void updatePlotOptionsView() {

        List<TrackPreference> plotOptionsTrackPrefs = trackPrefsWithPlotOptions(this.getAllTrackPreferences());

        this.plotOptionPanels.clear();

        for (TrackPreference x : plotOptionsTrackPrefs) {
            PlotOptionsPanel p = new PlotOptionsPanel();
            p.setPlotTrack(x);
            this.plotOptionPanels.put(x, p);
        }

        List<TrackPreference> optionPrefs = sortedPlotOptionsTrackPreferences(plotOptionsTrackPrefs);

        plotOptionView.removeAll();
        plotTracks.removeAllElements();

        for (TrackPreference pref : optionPrefs) {
            PlotOptionsPanel optionsPanel = plotOptionPanels.get(pref);
            plotTracks.addElement(pref);
            plotOptionView.add(optionsPanel, pref.getFullName());
        }
    }

    /**
     * Orders by data type in reverse lexical order (o2 compared with o1), so "Segments" sorts
     * ahead of "Probes".
     */
    private final Comparator<TrackPreference> prefDataTypeComparator = new Comparator<TrackPreference>() {
        @Override
        public int compare(TrackPreference o1, TrackPreference o2) {
            return o2.getDataType().compareTo(o1.getDataType());
        }
    };
    private static final String PREF_NODE_PATH_SEPARATOR = "/";
    private static final String PREF_NODE_ROOT_LABEL = "";

    /**
     * Result is all non-linked plot preferences sorted by the comparator, followed by each
     * relationship's plot preferences, grouped in the map's iteration order and sorted within each
     * group. removeAll and retainAll work by equals, so a preference equal to a linked one only
     * appears in the linked part.
     */
    private List<TrackPreference> sortedPlotOptionsTrackPreferences(Collection<TrackPreference> plotOptionPrefs) {

        List<TrackPreference> nonLinkedPrefs = new ArrayList<>(plotOptionPrefs);
        List<TrackPreference> linkedPrefs = new ArrayList<>();
        Map<String, List<LinkedSampleTrackPreference>> allLinkedPrefs = target.getLinkedSampleTrackPreferences();

        for (List<LinkedSampleTrackPreference> prefList : allLinkedPrefs.values()) {
            nonLinkedPrefs.removeAll(prefList);
        }

        Collections.sort(nonLinkedPrefs, prefDataTypeComparator);

        for (List<LinkedSampleTrackPreference> prefList : allLinkedPrefs.values()) {

            List<TrackPreference> perRelationOptionPrefs = new ArrayList<>();
            perRelationOptionPrefs.addAll(prefList);
            // Keeps only the linked preferences that have plot options, preserving their
            // relationship grouping.
            perRelationOptionPrefs.retainAll(plotOptionPrefs);

            Collections.sort(perRelationOptionPrefs, prefDataTypeComparator);
            linkedPrefs.addAll(perRelationOptionPrefs);
        }

        List<TrackPreference> result = new ArrayList<>();
        result.addAll(nonLinkedPrefs);
        result.addAll(linkedPrefs);

        return result;
    }

    /**
     * Called after a drag in the layout list; when not editable the reordered list is not sent to
     * the target.
     */
    private void updateTrackLayout() {
        if (editable) {
            target.setTrackLayout(getTrackLayout());
            target.fireTrackPreferencesChanged();

        }
    }

    /**
     * Base tree row holding a translated label for the tree and a translated layout label for the
     * list. The untranslated label is passed to the superclass as the node's user object;
     * getTooltip returns null so rows without an override show no tooltip.
     */
    abstract static class PrefNode extends DefaultMutableTreeTableNode {

        final String label;
        final String layoutLabel;

        /**
         * A single label serves as both the tree label and the layout label.
         */
        private PrefNode(String label, boolean allowsChildren) {
            this(label, label, allowsChildren);
        }

        private PrefNode(String label, String layoutLabel, boolean allowsChildren) {
            super(label, allowsChildren);
            this.label = i18nTranslate(label);
            this.layoutLabel = i18nTranslate(layoutLabel);
        }

        String getLabel() {
            return label;
        }

        String getTooltip() {
            return null;
        }
    }

    /**
     * Node that groups other nodes and holds no value of its own.
     */
    static class PrefGroupNode extends PrefNode {

        PrefGroupNode(String groupLabel) {
            super(groupLabel, true);
        }

        /**
         * A group has no values, so any write is rejected with an exception naming the column.
         */
        @Override
        public void setValueAt(Object o, int col) {
            throw new UnsupportedOperationException("No value to set on PrefGroup column " + col);
        }

        /**
         * Only the Track column has a value; the Show and Description cells are null, which is
         * what the column 1 NullableValueCellRenderer receives for group rows.
         */
        @Override
        public Object getValueAt(int i) {
            switch (i) {
                case 0:
                    return getLabel();
                case 1:
                    return null;
                case 2:
                    return null;
                default:
                    return "";
            }
        }

        @Override
        public boolean isEditable(int i) {
            return false;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }
    }

    /**
     * Leaf row for one preference. It keeps both the PrefTree and this view so that a Show edit
     * goes through setTrackVisible, which updates the layout list, before the change is fired.
     */
    static class PrefValueNode extends PrefNode {
        TrackPreference preference;
        TracksPrefTree prefTreeUI;
        PrefTree prefTree;

        PrefValueNode(TrackPreference pref, PrefTree prefTree, TracksPrefTree prefTreeUI, String label, String layoutLabel) {

            super(label, layoutLabel, false);
            this.preference = pref;
            this.prefTree = prefTree;
            this.prefTreeUI = prefTreeUI;
        }

        TrackPreference getPreference() {
            return preference;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int i) {
            switch (i) {
                case 0:
                    return getLabel();
                case 1:
                    // A Boolean, matching the Boolean class given to column 1 so the checkbox
                    // renderer and editor apply.
                    return preference.isShowing();
                case 2:
                    return i18nTranslate(preference.getDescription());
                default:
                    return "";
            }

        }

        /**
         * Only the Show column is handled; writes to other columns are ignored. The cast expects
         * the Boolean produced by the checkbox editor.
         */
        @Override
        public void setValueAt(Object o, int i) {
            switch (i) {
                case 1:
                    prefTreeUI.setTrackVisible(this, (Boolean) o);
                    prefTree.fireTrackPreferencesChanged();
                    break;
            }

        }

        @Override
        public boolean isEditable(int i) {
            return i == 1;
        }

        /**
         * HTML table with the label and a translated Yes/No for Show; the description row is added
         * only when the description is non-null and non-empty. Label and description are inserted
         * into the HTML as they are.
         */
        @Override
        public String getTooltip() {
            String result = "<html><table border='0'>";
            result += "<tr><td valign='top'>" + i18nTranslate("Track") + ":</td><td>" + getLabel() + "</td></tr>";
            result += "<tr><td valign='top'>" + i18nTranslate("Show") + ":</td><td>"
                    + (preference.isShowing() ? i18nTranslate("Yes") : i18nTranslate("No")) + "</td></tr>";
            if (preference.getDescription() != null && !preference.getDescription().isEmpty()) {
                result += "<tr><td valign='top'>" + i18nTranslate("Description")
                        + ":</td><td width='250'>" + i18nTranslate(preference.getDescription()) + "</td></tr>";
            }
            result += "</table></html>";
            return result;
        }

        /**
         * The layout list's default renderer shows toString, so list rows use the layout label,
         * for example the "KB-" form for knowledge base tracks, while the tree shows the plain
         * label.
         */
        @Override
        public String toString() {
            return layoutLabel;
        }
    }

    /**
     * Editor for one track's PlotTrackState. Each control's listener takes the current state,
     * calls the matching setter, stores the returned state with setTrackState and fires a change
     * on the target; it is an inner class because those listeners need target.
     */
    class PlotOptionsPanel extends JPanel {
        final ColorButton probeColor;
        final JCheckBox probesVisible;
        final ColorButton segmentColor;
        final JCheckBox segmentsVisible;
        final ColorButton movingAverageLineColor;
        final JCheckBox movingAverageLineVisible;
        final DoubleTextField movingAverageWindowSize;
        final JSpinner movingAverageLineWidth;
        final DoubleModel windowSizeModel;
        /**
         * Null while setPlotTrack is loading values into the widgets; every listener checks it, so
         * that programmatic setup does not write back into the preference.
         */
        private TrackPreference probeTrack;

        public void setPlotTrack(final TrackPreference plotTrack) {

            PlotTrackState state = (PlotTrackState) plotTrack.getTrackState();
            // Cleared first because setBackground and setSelected below fire the property and item
            // listeners; probeTrack is only set again after all widgets hold the state's values.
            this.probeTrack = null;
            this.probeColor.setBackground(state.probeColor);
            this.segmentColor.setBackground(state.segmentColor);
            this.movingAverageLineColor.setBackground(state.movingAverageLineColor);
            this.probesVisible.setSelected(state.probesVisible);
            this.segmentsVisible.setSelected(state.segmentsVisible);
            this.movingAverageLineVisible.setSelected(state.movingAverageLineVisible);
            // The state holds the window size in bases and the field shows megabases: 8,000,000 is
            // shown as 8.0.
            this.windowSizeModel.setValue(state.movingAverageWindowSize / 1E06);
            // The spinner's list holds the strings "1" through "10"; SpinnerListModel rejects a
            // value not in that list with IllegalArgumentException, so the width must lie in that
            // range.
            this.movingAverageLineWidth.setValue(String.valueOf(state.movingAverageLineWidth));

            // Moving average controls stay enabled only for the "Probes" data type; a fresh panel
            // is built on every rebuild, so they never need to be re-enabled.
            if (!"Probes".equals(plotTrack.getDataType())) {
                this.disableMovingAverage();
            }

            this.probeTrack = plotTrack;
        }

        public PlotOptionsPanel() {

            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            // live updating mechanisms
            probeColor = new ColorButton();
            // Component.setBackground fires a "background" property change, which is how a new
            // color reaches the state; other property names are ignored.
            probeColor.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        if (evt.getPropertyName().equals("background")) {
                            probeTrack.setTrackState(state.setProbeColor(probeColor.getBackground()));
                            target.fireTrackPreferencesChanged();
                        }
                    }
                }
            });

            segmentColor = new ColorButton();
            segmentColor.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        if (evt.getPropertyName().equals("background")) {
                            probeTrack.setTrackState(state.setSegmentColor(segmentColor.getBackground()));
                            target.fireTrackPreferencesChanged();
                        }
                    }
                }
            });

            movingAverageLineColor = new ColorButton();
            movingAverageLineColor.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        if (evt.getPropertyName().equals("background")) {
                            probeTrack.setTrackState(
                                    state.setMovingAverageLineColor(movingAverageLineColor.getBackground()));
                            target.fireTrackPreferencesChanged();
                        }
                    }
                }
            });

            probesVisible = new JCheckBox(i18nTranslate("Probes Visible / Color"));
            // ItemListener also fires on programmatic setSelected, hence the probeTrack check.
            probesVisible.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();

                        PlotTrackState newState = state.setProbesVisible(probesVisible.isSelected());
                        probeTrack.setTrackState(newState);
                        target.fireTrackPreferencesChanged();
                    }
                }
            });

            segmentsVisible = new JCheckBox(i18nTranslate("Segments Visible / Color"));
            segmentsVisible.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        probeTrack.setTrackState(state.setSegmentsVisible(segmentsVisible.isSelected()));
                        target.fireTrackPreferencesChanged();
                    }
                }
            });

            movingAverageLineVisible = new JCheckBox(i18nTranslate("Moving Avg Line Visible / Color"));
            movingAverageLineVisible.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        probeTrack.setTrackState(state.setMovingAverageLineVisible(movingAverageLineVisible.isSelected()));
                        target.fireTrackPreferencesChanged();
                    }
                }
            });

            // String list model, so the listener below parses the selected value back to an int.
            movingAverageLineWidth = new JSpinner(new SpinnerListModel(lineWidthSpinnerList()));
            movingAverageLineWidth.setPreferredSize(new Dimension(50, 20));
            movingAverageLineWidth.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        probeTrack.setTrackState(state.setMovingAverageLineWidth(Integer.parseInt((String) movingAverageLineWidth.getValue())));
                        target.fireTrackPreferencesChanged();
                    }
                }
            });

            windowSizeModel = new DoubleModel(8.0, 0.001, 100.0);
            movingAverageWindowSize = new DoubleTextField(windowSizeModel);
            movingAverageWindowSize.setPreferredSize(new Dimension(50, 20));
            windowSizeModel.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (probeTrack != null) {
                        PlotTrackState state = (PlotTrackState) probeTrack.getTrackState();
                        // Converts megabases back to bases: 2.5 in the field is stored as
                        // 2,500,000.
                        probeTrack.setTrackState(state.setMovingAverageWindowSize(windowSizeModel.getValue() * 1E06));
                        target.fireTrackPreferencesChanged();
                    }
                }
            });

            // assemble components

            c.gridx = 0;
            // Outer grid: column 0 holds the visibility checkboxes, column 1 their color buttons,
            // one row each for probes and segments, and column 2 holds the moving average box
            // spanning both rows.
            c.gridy = 0;
            c.weightx = 0.01;
            c.anchor = GridBagConstraints.LINE_END;
            c.insets = new Insets(17, 20, 0, 0);

            this.add(probesVisible, c);
            c.gridx = 1;
            c.gridy = 0;
            c.weightx = 0.05;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(17, 0, 0, 0);
            this.add(probeColor, c);

            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 0.01;
            c.anchor = GridBagConstraints.LINE_END;
            c.insets = new Insets(0, 20, 0, 0);
            this.add(segmentsVisible, c);
            c.gridx = 1;
            c.gridy = 1;
            c.weightx = 0.05;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(0, 0, 0, 0);
            this.add(segmentColor, c);

            // Moving average box: row 0 holds the visibility checkbox, its color, the thickness
            // label and spinner; row 1 puts the window size label and field under the thickness
            // pair.
            JPanel movingAveragePanel = new JPanel();
            movingAveragePanel.setLayout(new GridBagLayout());
            GridBagConstraints cBox = new GridBagConstraints();
            movingAveragePanel.setBorder(new TitledBorder(i18nTranslate("Moving average")));

            // Add a label for movingAverageLineWidth and movingAverageWindowSize
            JLabel widthLabel = new JLabel(i18nTranslate("Line thickness") + ":");
            JLabel sizeLabel = new JLabel(i18nTranslate("Window size (Mb)") + ":");

            cBox.gridx = 0;
            cBox.gridy = 0;
            cBox.anchor = GridBagConstraints.LINE_END;
            cBox.weightx = 0.05;
            cBox.insets = new Insets(0, 5, 0, 0);
            movingAveragePanel.add(movingAverageLineVisible, cBox);
            cBox.gridx = 1;
            cBox.anchor = GridBagConstraints.LINE_START;
            cBox.weightx = 0.1;
            cBox.insets = new Insets(0, 0, 0, 0);
            movingAveragePanel.add(movingAverageLineColor, cBox);
            cBox.gridx = 2;
            cBox.anchor = GridBagConstraints.LINE_END;
            cBox.weightx = 0.1;
            cBox.insets = new Insets(0, 0, 0, 0);
            movingAveragePanel.add(widthLabel, cBox);
            cBox.gridx = 3;
            cBox.anchor = GridBagConstraints.LINE_END;
            cBox.weightx = 0.1;
            cBox.insets = new Insets(0, 3, 0, 11);
            movingAveragePanel.add(movingAverageLineWidth, cBox);

            // Add sizeLabel and movingAverageWindowSize on the row below widthLabel
            cBox.gridx = 2;
            cBox.gridy = 1;
            cBox.anchor = GridBagConstraints.LINE_END;
            cBox.weightx = 0.1;
            cBox.insets = new Insets(0, 0, 20, 0);
            movingAveragePanel.add(sizeLabel, cBox);

            cBox.gridx = 3;
            cBox.gridy = 1;
            cBox.anchor = GridBagConstraints.LINE_END;
            cBox.weightx = 0.1;
            cBox.insets = new Insets(0, 3, 20, 11);
            movingAveragePanel.add(movingAverageWindowSize, cBox);

            c.gridx = 2;
            c.gridy = 0;
            c.weightx = 0.9;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(0, 0, 0, 0);
            // Spans rows 0 and 1 so the box sits beside both the probes and segments rows.
            c.gridheight = 2;
            this.add(movingAveragePanel, c);
        }

        /**
         * Produces "1" through "10".
         */
        private List<String> lineWidthSpinnerList() {
            List<String> lineWidths = new ArrayList<>();
            return addIntegerSequenceToList(lineWidths, 1, 10, 1);
        }

        /**
         * Appends begin, begin + interval and so on while the value is at most end, so the end is
         * inclusive: 1, 10, 1 gives ten entries. A non-positive interval would never reach the
         * end.
         */
        private List<String> addIntegerSequenceToList(List<String> arr, int begin, int end, int interval) {

            for (int i = begin; i <= end; i += interval) {
                arr.add(String.valueOf(i));
            }

            return arr;
        }

        private void disableMovingAverage() {
            movingAverageLineVisible.setEnabled(false);
            movingAverageLineColor.setEnabled(false);
            movingAverageLineWidth.setEnabled(false);
            movingAverageWindowSize.setEnabled(false);
        }

        /**
         * True as soon as any widget disagrees with the state. The window size is compared as an
         * exact double after dividing by 1E06, so even a rounding difference counts as a change.
         */
        public boolean isStateDifferentFromUI(PlotTrackState otherState) {
            return probesVisible.isSelected() != otherState.probesVisible ||
                    !probeColor.getBackground().equals(otherState.probeColor) ||
                    segmentsVisible.isSelected() != otherState.segmentsVisible ||
                    !segmentColor.getBackground().equals(otherState.segmentColor) ||
                    movingAverageLineVisible.isSelected() != otherState.movingAverageLineVisible ||
                    !movingAverageLineColor.getBackground().equals(otherState.movingAverageLineColor) ||
                    windowSizeModel.getValue() != otherState.movingAverageWindowSize / 1E06 ||
                    Integer.parseInt((String) movingAverageLineWidth.getValue()) != otherState.movingAverageLineWidth;
        }
    }

    /**
     * Same removal-before-rebuild order as setRegions: map entries for the old relationships are
     * dropped, the group's children are cleared, then one subgroup per relationship key is
     * appended in the map's iteration order with its preferences, and the new map is stored.
     */
    private void setLinkedRelationships(Map<String, List<LinkedSampleTrackPreference>> updatedRelations) {

        for (List<LinkedSampleTrackPreference> linkedPrefs : linkedRelationships.values()) {
            for (LinkedSampleTrackPreference pref : linkedPrefs) {
                removePreference(pref);
            }
        }

        // Created lazily and appended at the end of root; in the constructor this places it after
        // the Regions and Knowledge Base groups.
        if (linkedSamplesPrefGroup == null) {
            linkedSamplesPrefGroup = new PrefGroupNode("Linked Sample Relationship");
            model.insertNodeInto(linkedSamplesPrefGroup, root, root.getChildCount());
        }

        model.removeAllChildrenFromParent(linkedSamplesPrefGroup);

        for (Map.Entry<String, List<LinkedSampleTrackPreference>> linkedEntry : updatedRelations.entrySet()) {
            String relationshipLabel = linkedEntry.getKey();
            PrefGroupNode relationPrefGroup = new PrefGroupNode(relationshipLabel);
            model.insertNodeInto(relationPrefGroup, linkedSamplesPrefGroup, linkedSamplesPrefGroup.getChildCount());

            List<LinkedSampleTrackPreference> relationPrefs = linkedEntry.getValue();
            for (LinkedSampleTrackPreference trackPreference : relationPrefs) {
                addPreference(trackPreference, relationPrefGroup);
            }
        }
        linkedRelationships = updatedRelations;
    }

    /**
     * Creates every widget, the tree table model and the list model, and lays them out. It must
     * run before any node is inserted, since addPreference depends on model.
     */
    private JComponent initComponents() {

        genomeViewRainbowColoringCheckBox = new JCheckBox(i18nTranslate("Rainbow Color for Genome View"));
        // An action listener fires only on user clicks, not on setSelected, so
        // setGenomeViewRainbowColoring from the preferences listener does not write back.
        genomeViewRainbowColoringCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton checkBox = (AbstractButton) e.getSource();
                target.setGenomeViewRainbowColoring(checkBox.isSelected());
                target.fireTrackPreferencesChanged();
            }
        });

        probeTrackVisualizationComboBox = new JComboBox<>(ProbeTrackVisualization.values());
        // The initial selection is set before the listener is added, so building the view does not
        // write to the target.
        probeTrackVisualizationComboBox.setSelectedItem(target.getProbeTrackVisualization());
        probeTrackVisualizationComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                ProbeTrackVisualization selection = (ProbeTrackVisualization) probeTrackVisualizationComboBox.getSelectedItem();
                // A null selection is stored as the enum's default value instead.
                target.setProbeTrackVisualization(selection == null ? ProbeTrackVisualization.getDefaultValue() : selection);
                target.fireTrackPreferencesChanged();
            }
        });

        JPanel calledEventSizePanel = new JPanel();
        calledEventSizePanel.add(new JLabel(i18nTranslate("Ideogram Event Size") + ":"));

        calledEventSizeComboBox = new JComboBox<>(CalledEventSize.values());
        calledEventSizeComboBox.setSelectedItem(target.getCalledEventSize());
        calledEventSizeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                CalledEventSize selection = (CalledEventSize) calledEventSizeComboBox.getSelectedItem();
                target.setCalledEventSize(selection == null ? DEFAULT_EVENT_SIZE : selection);
                target.fireTrackPreferencesChanged();
            }
        });

        calledEventSizePanel.add(calledEventSizeComboBox);

        // Tooltips come from the node under the mouse; empty space has no path and gets no
        // tooltip.
        tree = new JXTreeTable() {
            @Override
            public String getToolTipText(MouseEvent event) {

                TreePath path = getPathForLocation(event.getX(), event.getY());
                if (path == null) {
                    return null;
                }
                PrefNode n = (PrefNode) path.getLastPathComponent();
                return n.getTooltip();
            }
        };

        tree.addKeyListener(new JXTreeTableArrowKeyListener(tree));
        tree.getTableHeader().setReorderingAllowed(false);
        tree.setLeafIcon(null);
        listModel = new DefaultListModel<>();
        trackList = new ReorderableJList<PrefValueNode>() {
            @Override
            public String getToolTipText(MouseEvent event) {
                java.awt.Point p = event.getPoint();
                // JList returns -1 only for an empty list; below the last row it returns the last
                // index, so that row's tooltip is shown.
                int location = locationToIndex(p);
                // empty list
                if (location < 0) {
                    return null;
                }
                PrefValueNode pref = listModel.getElementAt(location);
                return pref.getTooltip();
            }
        };
        trackList.addDragActionListener(new ReorderableJList.DragActionListener() {
            @Override
            public void dragActionPerformed(DragSourceDropEvent dsde) {
                updateTrackLayout();
            }
        });
        // Column names and classes must stay in the same order as the 0, 1, 2 indexes used by the
        // nodes' getValueAt, setValueAt and isEditable.
        model = new PrefsTreeTableModel(root, Arrays.asList(i18nTranslate("Track"),
                        i18nTranslate("Show"),
                        i18nTranslate("Description")),
                Arrays.asList(String.class, Boolean.class, String.class));
        trackList.setModel(listModel);
        tree.setTreeTableModel(model);

        // The Show column keeps the table's Boolean renderer and editor, wrapped so group rows
        // with a null value can be handled.
        TableCellRenderer booleanRenderer = tree.getDefaultRenderer(Boolean.class);
        tree.getColumnModel().getColumn(1).setCellRenderer(new NullableValueCellRenderer(booleanRenderer));

        TableCellEditor booleanEditor = tree.getDefaultEditor(Boolean.class);
        tree.getColumnModel().getColumn(1).setCellEditor(new SelectedBackgroundCellEditor(booleanEditor));

        tree.getColumnModel().getColumn(0).setWidth(300);
        tree.getColumnModel().getColumn(0).setPreferredWidth(300);
        tree.getColumnModel().getColumn(0).setMinWidth(300);

        // The Show column is fixed at 80 pixels; with AUTO_RESIZE_LAST_COLUMN the Description
        // column takes up any width change.
        tree.getColumnModel().getColumn(1).setWidth(80);
        tree.getColumnModel().getColumn(1).setPreferredWidth(80);
        tree.getColumnModel().getColumn(1).setMinWidth(80);
        tree.getColumnModel().getColumn(1).setMaxWidth(80);
        tree.getColumnModel().getColumn(1).setResizable(false);

        tree.getColumnModel().getColumn(2).setPreferredWidth(600);
        tree.getSelectionModel().setSelectionInterval(0, 0);

        JScrollPane treeScroll = new JScrollPane(tree);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        split.setTopComponent(treeScroll);

        JPanel trackListPanel = new JPanel(new BorderLayout());
        trackListPanel.add(new JScrollPane(trackList), BorderLayout.CENTER);

        JLabel title = new JLabel();
        title.setText(i18nTranslate("Track Layout"));
        title.setHorizontalAlignment(JLabel.CENTER);

        trackListPanel.add(title, BorderLayout.PAGE_START);
        split.setBottomComponent(trackListPanel);

        tree.setAutoResizeMode(JXTreeTable.AUTO_RESIZE_LAST_COLUMN);
        JPanel outer = new JPanel(new BorderLayout());

        JPanel plotOptionsPanel = new JPanel(new GridBagLayout());
        plotOptionView = new JPanel(new CardLayout());
        trackBox = new JComboBox<TrackPreference>();
        // Shows the tree label instead of the preference's toString.
        trackBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                String labelText = trackPreferenceLabel((TrackPreference) value);
                label.setText(labelText);
                return label;
            }
        });
        trackBox.setModel(plotTracks);
        // Shows the card added under the selected preference's full name in updatePlotOptionsView.
        trackBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackPreference pref = (TrackPreference) trackBox.getSelectedItem();
                if (pref != null) {
                    ((CardLayout) plotOptionView.getLayout()).show(plotOptionView, pref.getFullName());
                }
            }
        });

        JPanel trackColoringTitle = new JPanel();
        trackColoringTitle.setLayout(new MigLayout("inset 5"));
        trackColoringTitle.add(new JLabel(i18nTranslate("Colors for")));
        trackColoringTitle.add(trackBox, "width 0:pref:250");
        trackColoringTitle.add(new JLabel(i18nTranslate("Track") + ":"));

        JPanel probeTrackVisualizationPanel = new JPanel();
        probeTrackVisualizationPanel.add(new JLabel(i18nTranslate("Probe Track Visualization") + ":"));
        probeTrackVisualizationPanel.add(probeTrackVisualizationComboBox);

        // Bottom area grid: row 0 holds the color track selector, probe visualization, event size
        // and rainbow checkbox; row 1 holds the option cards spanning all four columns.
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        plotOptionsPanel.add(trackColoringTitle, c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.CENTER;
        plotOptionsPanel.add(probeTrackVisualizationPanel, c);

        c.gridx = 2;
        plotOptionsPanel.add(calledEventSizePanel, c);

        c.gridx = 3;
        c.anchor = GridBagConstraints.LINE_END;
        plotOptionsPanel.add(genomeViewRainbowColoringCheckBox, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 4;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(15, 0, 15, 0);
        plotOptionsPanel.add(plotOptionView, c);

        outer.add(split, BorderLayout.CENTER);
        outer.add(plotOptionsPanel, BorderLayout.PAGE_END);
        // The tree side of the split gets 70 percent of any extra height, the layout list the
        // rest.
        split.setResizeWeight(0.7);

        return outer;
    }

}
