/*
 * Lays out the filter preferences editor as a fixed-width tabbed pipeline view on the left and a
 * detail panel on the right, where a unit's settings are shown. A BuiltinFilter is built from the
 * PrefTree's event filter preferences and shared with bypass and lock controllers. One settings
 * action is wired into every gear button, so that choosing a unit's settings sends its content to
 * the detail panel. Listeners on the PrefTree and the SampleTypeModel keep the filter, the tabs,
 * the controllers and the details in step when preferences or the sample type change.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.Color;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EventFilterLargePanel extends JPanel {

    /**
     * In pixels; the "!" in the column constraint fixes the first column at exactly this width,
     * and the second column takes the rest.
     */
    private static final int PIPE_VIEW_WIDTH = 300;

    private BuiltinFilter builtinFilter;
    private EventFilterPipelineView filterTabs;

    private EventFilterParamDetailPanel detailsPanel;
    private PrefTreeFilterTabSettingAction detailsAction;
    private FilterUnitComponent previousCasesQueryUnit;

    /**
     * Kept in a field because it is registered with addWeakListener; this reference is what keeps
     * the listener reachable while the panel exists.
     */
    private final SampleTypeModel.Listener stListener;

    private NodeBypassController nodeBypassController;
    private LockableFilterNodeController nodeLockController;
    private PrefTree.PreferencesListener filterPrefListener;
    private PrefTree.PreferencesListener previousCasesPrefListener;
    private PrefTree prefTree;

    public EventFilterLargePanel(final SampleTypeModel stm, PrefTree prefTree) {
    	super(new MigLayout("fill", "[" + PIPE_VIEW_WIDTH + "!][]"));
        this.prefTree = prefTree;
        build(stm);
        // Must follow build, because setEditable dereferences filterTabs and
        // previousCasesQueryUnit, which build creates.
        setEditable(prefTree.isEditable());
        filterPrefListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                // The filter is updated from preferences first, so the rerendered tabs, both
                // controllers and the details all see the new values.
                builtinFilter.updateFilterFromPreferences(EventFilterLargePanel.this.prefTree.getEventFilterPreferences());
                filterTabs.rerender();
                nodeBypassController.preferencesChanged();
                nodeLockController.preferencesChanged();
                resetDetails();
            }
        };
        prefTree.addFilterPreferencesListener(filterPrefListener);
        previousCasesPrefListener = new PrefTree.PreferencesListener() {
            @Override
            public void preferencesChanged() {
                // Previous-cases preferences only affect that single unit and the details; the
                // pipeline tabs are left as they are.
                previousCasesQueryUnit.updateIndicators();
                resetDetails();
            }
        };
        prefTree.addPreviousCasesQueryPreferencesListener(previousCasesPrefListener);
        stListener = new SampleTypeModel.Listener() {
            @Override
            public void sampleTypeChanged() {
            	resetDetails();
            }
        };
        stm.addWeakListener(stListener);
	}

	public void build(SampleTypeModel stm) {
		// Clears existing children so a repeated call replaces the layout instead of adding a
		// second copy. Listeners are registered by the constructor, not here.
		removeAll();

        builtinFilter = new BuiltinFilter();
        builtinFilter.updateFilterFromPreferences(prefTree.getEventFilterPreferences());
        // Both controllers must exist before initComps, because the pipeline view receives them.
        nodeBypassController = new NodeBypassController(prefTree, builtinFilter);
        nodeLockController = new LockableFilterNodeController(prefTree, builtinFilter);
        initComps(stm, builtinFilter);

        // Run once the components exist, so their initial bypass and lock states reflect the
        // loaded preferences.
        nodeBypassController.preferencesChanged();
        nodeLockController.preferencesChanged();
	}

	/**
	 * Rebuilds the details from whatever creator the detail panel currently holds; with none, the
	 * panel just empties.
	 */
	public void resetDetails() {
		detailsPanel.updateContent();
    }

	public void setEditable(boolean editable) {
		filterTabs.setEditable(editable);
		previousCasesQueryUnit.setEditable(editable);
    }


    private void initComps(SampleTypeModel stm, BuiltinFilter filterGraph) {
        filterTabs = new EventFilterPipelineView(this.prefTree, filterGraph, nodeBypassController, NodeInactivationController.NO_OP_NODE_ACTIVATION_CONTROLLER, nodeLockController);
        filterTabs.addTab("Other settings", makeSpecialSettingsTab(stm));
        // Switching tabs empties the details so one tab's unit settings don't remain under
        // another. The lambda reads detailsPanel when a change fires, so creating that panel after
        // this line works.
        filterTabs.addChangeListener(e->detailsPanel.clearContent());
        add(filterTabs, "growx, growy");

        detailsPanel = makeRightPanel();
        detailsAction = new PrefTreeFilterTabSettingAction(detailsPanel);
        // Must come after makeSpecialSettingsTab (called above), because setAllAction uses
        // previousCasesQueryUnit.
        setAllAction(detailsAction);
        add(detailsPanel, "growx, growy");
    }

	private Container makeSpecialSettingsTab(SampleTypeModel stm) {
		// flowy stacks the children vertically, and with zero insets and gaps the strut alone sets
		// the top margin.
		JPanel result = new JPanel(new MigLayout("flowy, alignx center, aligny top, novisualpadding, nogrid, gap 0, ins 0"));
        result.setBackground(Color.WHITE);

        result.add(Box.createVerticalStrut(10));
        ContentCreator prefCreator = new SimilarCasesQueryPrefContentCreator("Previous cases query",
                prefTree, stm);
        previousCasesQueryUnit = new FilterUnitComponent("Previous cases query", prefCreator);
        result.add(previousCasesQueryUnit, FilterUnitComponent.UNIT_CONSTRAINT);
		return result;
	}

    private EventFilterParamDetailPanel makeRightPanel() {
        EventFilterParamDetailPanel result = new EventFilterParamDetailPanel();
        result.setLayout(new MigLayout("alignx left, aligny top, fill"));
        result.setBorder(BorderFactory.createLineBorder(Color.gray));
        return result;
    }

    /**
     * The same action instance serves every pipeline tab and the previous-cases unit, so any gear
     * click feeds the single detail panel.
     */
    private void setAllAction(FilterCompSettingAction action) {
        filterTabs.setGearAction(action);
        previousCasesQueryUnit.setCustomGearAction(action);
    }

}
