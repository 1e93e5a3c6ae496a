/*
 * Shows a down-arrow icon with a count in parentheses above it for the destination node. The count
 * comes from getCount, which by default asks the evaluator for the main input size of dest;
 * subclasses may override it. When the filter is not evaluatable or getCount returns null, the
 * text is cleared so only the arrow shows.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.GraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.uiutil.UIResources;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is the class for the edges between the visible nodes in the event tab
 *
 */
public class FilterEdgeComponent extends JPanel {

    Icon DOWN = UIResources.loadIcon("PopupMenuDownArrow.png");

    private JLabel content;
    private PipelineFilterNode dest;
    private BuiltinFilter builtinFilter;

    public FilterEdgeComponent(PipelineFilterNode dest, BuiltinFilter builtinFilter) {
        setOpaque(false);

        this.dest = dest;
        this.builtinFilter = builtinFilter;

        content = new JLabel();
        content.setIconTextGap(0);
        content.setText("");
        content.setIcon(DOWN);
        // Text placed on top and centred, with no gap, puts the count directly above the arrow.
        content.setVerticalTextPosition(SwingConstants.TOP);
        content.setHorizontalTextPosition(SwingConstants.CENTER);

        add(content);
        // The count is computed once here; later changes show only after updateCounts is called
        // again.
        updateCounts();
    }

    public void updateCounts() {
        Integer count;
        if (builtinFilter.isEvaluatable()) {
            GraphEvaluator evaluator = builtinFilter.getEvaluator();
            count = getCount(dest, evaluator);
        } else {
            count = null;
        }

        if (count == null) {
            content.setText(null);
        } else {
            // For example, a count of 120 is shown as "(120)".
            content.setText("(" + Integer.toString(count) + ")");
        }
    }

    protected Integer getCount(PipelineFilterNode node, GraphEvaluator evaluator) {
        return evaluator.getNodeInputSize(node, node.getMainInputIdentifier());
    }
}
