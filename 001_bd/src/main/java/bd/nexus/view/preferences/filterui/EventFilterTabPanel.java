/*
 * Lays out one tab of the filter pipeline as a vertical column: for each node an edge component
 * and then a unit component, closed by a final edge, with 10-pixel struts at top and bottom. All
 * components are built once in the constructor by node visitors and kept in two lists, so
 * rerender, setEditable and setGearAction only walk those lists and never rebuild the layout. With
 * three nodes the column reads strut, edge, unit, edge, unit, edge, unit, final edge, strut; an
 * empty node list yields only the bottom strut.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.GraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A class for a generic tab: the equivalent of a JPanel in other tab containers
 *
 */
class EventFilterTabPanel extends JPanel {

    private List<PipelineFilterNode> tabNodes;
    private List<FilterUnitComponent> units;
    private List<FilterEdgeComponent> edges;

    public EventFilterTabPanel(BuiltinFilter builtinFilter, PrefTree prefTree, List<PipelineFilterNode> tabNodes,
            NodeBypassController nodeBypassController, NodeInactivationController nodeInactivationController,
            LockableFilterNodeController nodeLockController, MatchingSampleCountDataManager regionMatchData,
            NodeBypassController bypassIntentController, ModelFilterCoordinationObservers cursorUpdater) {
        // flowy stacks children vertically, and gap 0 with ins 0 leaves no spacing between edges
        // and units.
        super(new MigLayout("flowy, align center, fill, novisualpadding, nogrid, gap 0, ins 0"));
        setBackground(Color.WHITE);

        this.tabNodes = tabNodes;
        this.units = new ArrayList<>();
        this.edges = new ArrayList<>();

        constructList(prefTree, builtinFilter, nodeBypassController, nodeInactivationController,
                nodeLockController, regionMatchData, bypassIntentController, cursorUpdater);
    }

    void setGearAction(FilterCompSettingAction action) {
        for (FilterUnitComponent unit : units) {
            unit.setCustomGearAction(action);
        }
    }

    /**
     * Refreshes only counts and indicators of existing components; the set of nodes shown is fixed
     * at construction.
     */
    void rerender() {
        for (FilterEdgeComponent edge : edges) {
            edge.updateCounts();
        }
        for (FilterUnitComponent unit : units) {
            unit.updateIndicators();
        }
    }

    void setEditable(boolean editable) {
        for (FilterUnitComponent unit : units) {
            unit.setEditable(editable);
        }
    }

    private void constructList(PrefTree prefTree, BuiltinFilter builtinFilter, NodeBypassController bypassController,
            NodeInactivationController inactivationController, LockableFilterNodeController nodeLockController,
            MatchingSampleCountDataManager regionMatchData, NodeBypassController bypassIntentController,
            ModelFilterCoordinationObservers cursorUpdater) {
        // The content-creator visitor is not used here directly; it is passed into the unit
        // visitor.
        FilterEdgeCompCreationVisitor edgeVisitor = new FilterEdgeCompCreationVisitor(builtinFilter);

        FilterContentCreatorVisitor contentCreatorVisitor =
                new FilterContentCreatorVisitor(prefTree, builtinFilter, bypassController, bypassIntentController);

        FilterUnitCompCreationVisitor unitVisitor = new FilterUnitCompCreationVisitor(prefTree, builtinFilter,
                bypassController, inactivationController, nodeLockController, contentCreatorVisitor, regionMatchData,
                bypassIntentController, cursorUpdater);

        // This guard matters because createFinalEdge reads the last node and would throw on an
        // empty list.
        if (!tabNodes.isEmpty()) {
            add(Box.createVerticalStrut(10));
            for (PipelineFilterNode current : tabNodes) {
                // Each node's edge is added before its unit, so the edge shows the count entering
                // that node.
                addEdgeComponent(current.accept(edgeVisitor));
                addUnitComponent(current.accept(unitVisitor));
            }
            addEdgeComponent(createFinalEdge(builtinFilter));
        }

        add(Box.createVerticalStrut(10));
    }

    private FilterEdgeComponent createFinalEdge(BuiltinFilter builtinFilter) {
        // Unlike the other edges, which show a node's main input size, this one overrides getCount
        // to show the last node's main output size, i.e. what leaves the tab.
        PipelineFilterNode last = tabNodes.get(tabNodes.size() - 1);
        FilterEdgeComponent edgeComponent = new FilterEdgeComponent(last, builtinFilter) {
            @Override
            protected Integer getCount(PipelineFilterNode node, GraphEvaluator evaluator) {
                return evaluator.getNodeOutputSize(node, node.getMainOutputIdentifier());
            }
        };
        return edgeComponent;
    }

    private void addEdgeComponent(FilterEdgeComponent edgeComp) {
        add(edgeComp, "growx");
        edges.add(edgeComp);
    }

    private void addUnitComponent(FilterUnitComponent unitComp) {
        add(unitComp, FilterUnitComponent.UNIT_CONSTRAINT);
        units.add(unitComp);
    }
}
