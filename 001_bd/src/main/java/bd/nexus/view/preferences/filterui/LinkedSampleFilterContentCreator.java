/*
 * Builds the settings panel for a linked-sample compound filter: one checkbox per inheritance-mode
 * preference of the node, a gene-padding panel beside them, and an optional subclass-supplied OMIM
 * checkbox below. makeContent drives the flow. It reads the node's preferences from the inherited
 * prefTree, creates checkboxes keyed by preference name, then passes that map to the subclass hook
 * and to the padding wiring. The padding panel is enabled only while the UI is editable and the
 * "Recessive" box is selected, and an item listener keeps it in step.
 */
package bd.nexus.view.preferences.filterui;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.awt.Font;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.util.HtmlUtil;

import net.miginfocom.swing.MigLayout;

abstract class  LinkedSampleFilterContentCreator<F extends SeqVarCompoundFilter> extends SeqVarCompoundFilterContentCreator<F> {



    LinkedSampleFilterContentCreator(PrefTree prefTree, F node, NodeBypassController bypassController) {
        super(prefTree, node, bypassController);
    }

    /**
     * Subclass hook that may supply an OMIM checkbox, given the inheritance checkboxes keyed by
     * preference name; returning empty leaves it out of the layout.
     */
    abstract Optional<JCheckBox> makeOptionalOmimCheckbox(HashMap<String, JCheckBox> inheritanceCheckBoxes);


    @Override
    public Container makeContent() {
        JLabel title = new JLabel("Show events consistent with:");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        JPanel inheritContent = new JPanel(new MigLayout("", "[]", ""));
        HashMap<String, JCheckBox> inheritanceCheckBoxes = addInheritancePrefUI(inheritContent, getPref());


        Optional<JCheckBox> optionalOmimCheckBox = makeOptionalOmimCheckbox(inheritanceCheckBoxes);

        String description = HtmlUtil.wrap("For compound het, pad genes by:");
        // Upstream and downstream padding, each for CNV and SeqVar, handed to the padding panel in
        // this order.
        List<String> prefNames = Arrays.asList(
                "Linked Sample Filter Gene Padding Upstream For CNV",
                "Linked Sample Filter Gene Padding Upstream For SeqVar",
                "Linked Sample Filter Gene Padding Downstream For CNV",
                "Linked Sample Filter Gene Padding Downstream For SeqVar"
        );

        PaddingPrefPanel paddingContent = new PaddingPrefPanel(description, prefNames);
        setupPaddingEnabledByRecessive(paddingContent, inheritanceCheckBoxes);

        // Two columns: inheritance boxes on the left, padding on the right; the title and the OMIM
        // box span both.
        JPanel content = new JPanel(new MigLayout("", "[][]", ""));
        content.add(title, "spanx, wrap");
        content.add(inheritContent, "growy");
        content.add(paddingContent, "growy, wrap");
        optionalOmimCheckBox.ifPresent(omimCheckBox -> content.add(omimCheckBox, "pad 0 7 0 0, spanx, growx"));
        return content;
    }

    private List<EventFilterPreferenceValue<?>> getPref() {
        // Each preference is cast to EventFilterPreferenceValue so the activator factory can take
        // it; any other preference type fails the cast at runtime.
        List<String> prefNames = ((SeqVarCompoundFilter) unit).getPreferenceNames();
        // we are only is interested in the preferences here, but they are typed as EventFilterPreference,
        // and we need them to be typed as EventFilterPreferenceValue
        return prefTree.getNamedFilterPreferences(prefNames)
                .stream()
                .map(p -> (EventFilterPreferenceValue<?>)p)
                .collect(Collectors.toList());
    }



    private HashMap<String, JCheckBox> addInheritancePrefUI(
            Container content, List<EventFilterPreferenceValue<?>> prefValues) {

        HashMap<String, JCheckBox> inheritanceCheckBoxes = new HashMap<>();
        SampleInfo  sinfo = prefTree.getSampleInfo();
        // Without sample info the sample passed on is null.
        Sample sample = sinfo != null ? sinfo.getSample() : null;
        EnumSet<LinkedInheritanceFilter> availableSet = LinkedInheritanceFilter.getAvailableOptions(sample);

        for(EventFilterPreferenceValue<?> prefValue: prefValues) {
            // Preferences whose name maps to no inheritance filter (null) get no checkbox and no
            // map entry.
            LinkedInheritanceFilter filter = LinkedInheritanceFilter.getFilterByName(prefValue.getName());
            if (filter != null) {
                // Filters unavailable for the sample still appear but disabled, and every box is
                // disabled when the UI is not editable.
                JCheckBox activator = createStandardActivator(prefValue, editable && availableSet.contains(filter));
                content.add(activator, "growx, wrap");
                inheritanceCheckBoxes.put(prefValue.getName(), activator);
            }
        }
        return inheritanceCheckBoxes;
    }


    private void setupPaddingEnabledByRecessive(
            SeqVarCompoundFilterContentCreator<F>.PaddingPrefPanel paddingContent,
            HashMap<String, JCheckBox> inheritanceCheckBoxes) {

        // Expects the map to hold a box named "Recessive", since padding applies to compound het
        // and is gated by this mode.
        JCheckBox recessiveCheckBox = inheritanceCheckBoxes.get("Recessive");
        recessiveCheckBox.addItemListener(e -> {
            paddingContent.setEnabled(editable && recessiveCheckBox.isSelected());
        });
        // Sets the starting state, because the listener only reacts to later toggles.
        paddingContent.setEnabled(editable && recessiveCheckBox.isSelected());
    }


}
