/*
 * Builds the filter side panel: a quick bar of event-type toggle buttons and a search field above
 * a pipeline view of filter nodes, and keeps both in step with the filter state. The constructor
 * creates the bypass, lock, inactivation and bypass-intent controllers, registers each with the
 * coordinator, and hands them all to the pipeline view. constructContent must run before any
 * refresh, because it creates the search field and only then registers the listener whose
 * callbacks re-render the view and copy the stored search string back into the field. Typing in
 * the search field writes the trimmed text to the STRING_SEARCH preference and fires a preference
 * change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.EventTypeFilterAction;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SearchField;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.uiutil.I18nTableAndPlotLabels;
import bd.uiutil.components.AbstractSidePanelItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import scala.Option;

/**
 * This class represents the side panel containing the event filters
 *
 */
@SuppressWarnings("serial")
public class EventFilterSidePanel extends AbstractSidePanelItem {

    /**
     * Preferred width in pixels of the content panel; the height is left to the layout.
     */
    private static final int WIDTH = 260;

    private PrefTree prefTree;

    private FilterController filterController;

    private ModelFilterCoordinator modelFilterCoordinator;

    private boolean hasLinkCalculator;

    /**
     * Created by constructContent through makeQuickBar and placed in the NORTH slot of the content
     * panel.
     */
    private Component quickBar;

    private EventFilterPipelineView eventTypeTabs;
    /**
     * Created inside makeQuickBar, so it stays null until constructContent has run.
     */
    private SearchField searchField;

    /**
     * Each defined action yields one toggle button in the quick bar; an empty Option adds no
     * button.
     */
    private Option<Action> cnEventFilterAction;
    private Option<Action> aohEventFilterAction;
    private Option<Action> snvEventFilterAction;
    private Option<Action> svEventFilterAction;

    private NodeBypassController nodeBypassController;
    private NodeInactivationController nodeInactivationController;
    private LockableFilterNodeController nodeLockController;

    private BypassIntentController bypassIntentController;

    /**
     * Source of region-match updates; the bypass-intent controller is registered as its listener.
     */
    private MatchingSampleCountDataManager regionMatchData;

    public EventFilterSidePanel(PrefTree prefTree,
            FilterController filterController,
            ModelFilterCoordinator modelFilterCoordinator,
            boolean hasLinkCalculator,
            Option<Action> cnEventFilterAction, Option<Action> aohEventFilterAction,
            Option<Action> snvEventFilterAction, Option<Action> svEventFilterAction,
            MatchingSampleCountDataManager regionMatchData, ModelFilterCoordinationObservers cursorUpdater) {
        super(I18nTableAndPlotLabels.translate("Filters"));

        this.filterController = filterController;
        this.modelFilterCoordinator = modelFilterCoordinator;
        this.hasLinkCalculator = hasLinkCalculator;
        this.prefTree = prefTree;
        // Fetched once and shared by every controller built below, so they all act on the same
        // filter graph.
        BuiltinFilter builtinFilter = filterController.getBuiltinFilter();

        this.cnEventFilterAction = cnEventFilterAction;
        this.aohEventFilterAction = aohEventFilterAction;
        this.snvEventFilterAction = snvEventFilterAction;
        this.svEventFilterAction = svEventFilterAction;

        // The controllers are created before the pipeline view because the view receives them all;
        // each is also registered with the coordinator so it hears coordinated preference changes.
        nodeBypassController = new NodeBypassController(prefTree, builtinFilter);
        modelFilterCoordinator.addCoordinatedPreferencesListener(nodeBypassController);

        nodeLockController = new LockableFilterNodeController(prefTree, builtinFilter);
        modelFilterCoordinator.addCoordinatedPreferencesListener(nodeLockController);

        // Without a link calculator the shared NO_OP controller is used, so the view always gets a
        // non-null controller; it is still registered like the others.
        nodeInactivationController = hasLinkCalculator ?
                new NodeInactivationControllerImpl(
                        builtinFilter.getNodeIdentifiers(), builtinFilter.getNodeInactivationMap()) :
                        NodeInactivationController.NO_OP_NODE_ACTIVATION_CONTROLLER;
        modelFilterCoordinator.addCoordinatedPreferencesListener(nodeInactivationController);

        this.regionMatchData = regionMatchData;
        // Unlike the other controllers, this one is fed both by region-match data updates and by
        // coordinated preference changes, and it reaches the view separately from the plain bypass
        // controller.
        bypassIntentController = new BypassIntentController(prefTree, builtinFilter, modelFilterCoordinator,
                regionMatchData);

        regionMatchData.addWeakUpdateListener(bypassIntentController);
        modelFilterCoordinator.addCoordinatedPreferencesListener(bypassIntentController);

        // update sidepanel items
        eventTypeTabs = new EventFilterPipelineView(prefTree, filterController.getBuiltinFilter(), hasLinkCalculator,
                nodeBypassController, nodeInactivationController, nodeLockController, bypassIntentController,
                regionMatchData, cursorUpdater);
    }

    @Override
    public JPanel constructContent() {
        JPanel result = new JPanel();
        result.setLayout(new BorderLayout());
        // Fixes the preferred width at WIDTH while keeping the panel's own preferred height.
        result.setPreferredSize(new Dimension(WIDTH, result.getPreferredSize().height));

        // The quick bar must exist before reConstruct adds it, and makeQuickBar also creates
        // searchField, which reevaluate writes to; registering the listener after this means its
        // callbacks never meet a null field.
        quickBar = makeQuickBar();
        reConstruct(result);

        // re-render whenever the filter or the call data changes
        modelFilterCoordinator.addModelFilterChangeListener(new ModelFilterChangeListener() {

            @Override
            public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
                // full re-render
                reevaluate();
            }

            @Override
            public void callDataChanged(CallDataChangeEvent e) {
                reevaluate();
            }
        });

        return result;
    }

    public void setEditable(boolean editable) {
        eventTypeTabs.setEditable(editable);
    }

    /**
     * When current equals total, the custom button background is cleared and the tooltip is plain;
     * otherwise it turns orange and the tooltip appends the difference, e.g. current 40 and total
     * 50 give the translated "Filter events (10 removed)".
     */
    public void updateBackground(int current, int total) {
        boolean filtered = (current == total);
        setCustomButtonBg(filtered ? null : Color.ORANGE);

        String tooltip = filtered
                ? I18nTableAndPlotLabels.translate("Filter events")
                        : I18nTableAndPlotLabels.translate("Filter events") +
                        " (" + (total - current) + " " + I18nTableAndPlotLabels.translate("removed") + ")";
                        this.getButton().setToolTipText(tooltip);
    }

    // full re-render
    private void reevaluate() {
        // Refreshes edge counts and unit indicators first, then copies the stored search string
        // into the field so it matches a value changed elsewhere.
        eventTypeTabs.rerender();

        searchField.setText(getStringSearchPreference().getValue());
    }

    private EventFilterPreferenceValue<String> getStringSearchPreference() {
        // The cast checks only the raw type; the String type argument is unchecked, so a
        // preference holding another value type would fail only where getValue is used as a
        // String.
        return (EventFilterPreferenceValue<String>) prefTree.getNamedFilterPreference("STRING_SEARCH");
    }

    private Component makeQuickBar() {
        int HEIGHT = 24;

        JPanel result = new JPanel();
        result.setLayout(new MigLayout("fill, gapx 2px, ins 2px"));
        // The width of 1 has no effect because the NORTH slot of BorderLayout stretches the bar to
        // full width and uses only this preferred height of 24.
        result.setPreferredSize(new Dimension(1, HEIGHT));

        // Buttons are added in the fixed order cn, aoh, snv, sv, each pinned to 22 by 26 pixels.
        if (cnEventFilterAction.isDefined()) {
            result.add(getEventFilterButton(cnEventFilterAction.get()), "height 22!, width 26!");
        }

        if (aohEventFilterAction.isDefined()) {
            result.add(getEventFilterButton(aohEventFilterAction.get()), "height 22!, width 26!");
        }

        if (snvEventFilterAction.isDefined()) {
            result.add(getEventFilterButton(snvEventFilterAction.get()), "height 22!, width 26!");
        }

        if (svEventFilterAction.isDefined()) {
            result.add(getEventFilterButton(svEventFilterAction.get()), "height 22!, width 26!");
        }

        // add search field
        searchField = new SearchField(30);

        Action searchTableAction = new AbstractAction("Filter") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Relies on the event source being the JTextField that fired the action;
                // surrounding whitespace is trimmed, so "  abc " is stored as "abc".
                JTextField tf = (JTextField) actionEvent.getSource();
                String pat = tf.getText().trim();
                getStringSearchPreference().setValue(pat);
                // The value is set before the change is fired, so listeners of the preference tree
                // read the new search string.
                prefTree.fireFilterPreferencesChanged();
            }
        };

        searchField.setAction(searchTableAction);
        // pushx and growx let the search field take all the width the buttons leave.
        result.add(searchField, "height 22!, pushx, growx");

        return result;
    }

    private void reConstruct(JPanel content) {
        // Clearing first keeps repeated calls from adding the quick bar and the tabs twice.
        content.removeAll();
        content.add(quickBar, BorderLayout.NORTH);
        content.add(eventTypeTabs, BorderLayout.CENTER);
    }

    private static JToggleButton getEventFilterButton(Action eventFilterAction) {
        JToggleButton eventFilterButton = new JToggleButton(eventFilterAction);
        eventFilterButton.setFocusable(false); // Remove focus border on button
        // With the look-and-feel content area turned off and the button opaque, its own background
        // is painted, which the mouse listener below swaps on hover.
        eventFilterButton.setContentAreaFilled(false);
        eventFilterButton.setBackground(UIManager.getColor("Button.background"));
        eventFilterButton.setOpaque(true);

        eventFilterButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                Color rolloverColor = new Color(217, 235, 249); // "#d9ebf9" (light blue)
                eventFilterButton.setBackground(rolloverColor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Restores the look-and-feel default background when the pointer leaves.
                eventFilterButton.setBackground(UIManager.getColor("Button.background"));
            }
        });

        Icon eventFilterOnIcon = EventTypeFilterAction.EventTypeFilterIcons.getIconForEventFilter(eventFilterAction, true);
        Icon eventFilterOffIcon = EventTypeFilterAction.EventTypeFilterIcons.getIconForEventFilter(eventFilterAction, false);
        // The normal icon is the "on" variant and the selected icon the "off" variant, so a
        // selected toggle shows the off icon.
        eventFilterButton.setIcon(eventFilterOnIcon);
        eventFilterButton.setSelectedIcon(eventFilterOffIcon);

        return eventFilterButton;
    }
}
