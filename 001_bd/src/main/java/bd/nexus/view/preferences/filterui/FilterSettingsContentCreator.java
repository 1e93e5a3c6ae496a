/*
 * Builds the settings panel for one filter node: makeContent looks up the node's named preferences
 * in the preference tree, lays them out under a bold title in a three-column grid, and builds one
 * control per preference. When a setting changes, applySettingsChange notifies the tree and, if
 * the change makes the node start filtering events, clears its bypass through the shared bypass
 * controller. The editable flag is read only while the content is built, so setEditable must be
 * called before makeContent to have an effect.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PreferenceControlledNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

// content creator that sets up the content pane for a filter node's preferences,
// with a title at the top.
// It also provides support for editable fields
public class FilterSettingsContentCreator<T extends PreferenceControlledNode & PipelineFilterNode>
        extends AbstractContentCreator {

    // dimension details used in laying out components
    protected static int FIELD_WIDTH=120;

    /**
     * The node whose preference names drive the panel and whose filtering state is checked after
     * each change.
     */
    protected T unit;
    protected String nodeName;
    protected boolean editable=true;
    protected NodeBypassController bypassController;
    private static int SCROLL_SPEED = 4;

    public FilterSettingsContentCreator(PrefTree prefTree, String nodeName,
            T unit, NodeBypassController bypassController) {
        super(prefTree);
        this.unit = unit;
        this.nodeName=nodeName;
        this.bypassController=bypassController;
    }

    @Override
    public Container makeContent() {
        List<EventFilterPreference> params = prefTree.getNamedFilterPreferences(unit.getPreferenceNames());
        JPanel content = makeEmptyStandardContent();
        addTitle(content);
        // add a component for each of the node's preferences
        for (EventFilterPreference val: params) {
            makeComponentForParam(val, content, editable);
        }
        return content;
    }

    protected JPanel makeEmptyStandardContent() {
        // Three columns with the middle one sized to FIELD_WIDTH, giving "[][120][]" at the
        // current width.
        String colConstraints = "[][" + FIELD_WIDTH + "][]";

        JPanel content = new JPanel();
        content.setLayout(new MigLayout("", colConstraints, ""));

        return content;
    }

    protected JScrollPane makeStandardScrollPane(Component content) {
        JScrollPane scroll = new JScrollPane(content);
        scroll.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    protected void addTitle(Container content) {
        JLabel title = new JLabel(nodeName);
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        // "spanx" lets the title cross all three columns, and "wrap" starts the preference
        // controls on the next row.
        content.add(title, "spanx, wrap");
    }


    @Override
    public void setEditable(boolean value) {
        editable=value;
    }

    @Override
    protected void applySettingsChange() {
        // Taken before the change is broadcast so the comparison below can spot a node that only
        // now begins to filter.
        boolean mightFilterBefore = unit.mightFilterEvents();
        prefTree.fireFilterPreferencesChanged();
        // Only the off-to-on transition clears the bypass; a node that already filtered, or still
        // does not, keeps its bypass state.
        if (!mightFilterBefore && unit.mightFilterEvents()) {
            // stop bypassing the unit once it starts having actual filtering effects
            bypassController.setBypassAll(Collections.singleton(unit), false);
            // Fired a second time so listeners see the node with its bypass cleared.
            prefTree.fireFilterPreferencesChanged();
        }
    }
}
