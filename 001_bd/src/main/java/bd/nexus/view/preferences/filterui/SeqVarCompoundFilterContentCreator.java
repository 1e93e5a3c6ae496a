/*
 * Builds the settings page of a compound sequence-variant filter, with one master checkbox that
 * turns four gene padding preferences on or off together and a text field for each preference's
 * distance. The preferences are looked up by name in the preference tree and set to a common
 * enabled flag while the page is built. Every edit is written straight into the preference object,
 * and then the settings change is applied. The distance fields can be used only while the master
 * checkbox is both enabled and selected.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.util.HtmlUtil;

import net.miginfocom.swing.MigLayout;

public class SeqVarCompoundFilterContentCreator<T extends SeqVarCompoundFilter> extends FilterSettingsContentCreator<T> {

    SeqVarCompoundFilterContentCreator(PrefTree prefTree,
                                       T node,
                                       NodeBypassController bypassController) {
        super(prefTree, node.getName(), node, bypassController);
    }

    @Override
    public Container makeContent() {
        String description = HtmlUtil.wrap("For compound events, pad genes by:");
        // This order sets the row order of the distance fields. Each name must exist in the
        // preference tree as a double-valued preference, or building the panel throws.
        List<String> prefNames = Arrays.asList("Compound Only Filter Gene Padding Upstream For CNV",
                "Compound Only Filter Gene Padding Upstream For SeqVar",
                "Compound Only Filter Gene Padding Downstream For CNV",
                "Compound Only Filter Gene Padding Downstream For SeqVar");
        return new PaddingPrefPanel(description, prefNames);
    }

    class PaddingPrefPanel extends JPanel {
        private final JLabel descriptionLabel;
        private final JCheckBox masterCheckBox;
        private final PaddingDistancePanel paddingDistancePanel;

        PaddingPrefPanel(String description, List<String> prefNames) {
            descriptionLabel = new JLabel(description);
            List<DoubleFilterValue> prefs = prefNames.stream().map(this::getPaddingPref).collect(Collectors.toList());
            masterCheckBox = createMasterCheckBox(prefs);
            paddingDistancePanel = new PaddingDistancePanel(prefs);

            initComponents();
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Acts only on a real change, and the distance panel follows the master checkbox's
            // enabled and selected state rather than the flag passed in.
            if (isEnabled() != enabled) {
                super.setEnabled(enabled);
                descriptionLabel.setEnabled(enabled);
                masterCheckBox.setEnabled(enabled);
                paddingDistancePanel.setEnabled(masterCheckBox.isEnabled() && masterCheckBox.isSelected());
            }
        }

        private void initComponents() {
            setLayout(new MigLayout());
            add(masterCheckBox);
            // The description sits to the right of the checkbox and ends the first row, and "skip"
            // leaves the checkbox column empty so the distance panel lines up under the
            // description.
            add(descriptionLabel, "wrap");
            add(paddingDistancePanel, "skip");
            paddingDistancePanel.setEnabled(masterCheckBox.isEnabled() && masterCheckBox.isSelected());
        }

        private DoubleFilterValue getPaddingPref(String id) {
            DoubleFilterValue paddingPref = (DoubleFilterValue)prefTree.getEventFilterPreferencesByName().get(id);
            if (paddingPref == null) {
                // A missing preference fails while the page is being built instead of leaving a
                // row with no value behind it.
                throw new IllegalStateException("No filter preference available for '" + id + "'");
            }
            return paddingPref;
        }

        JCheckBox createMasterCheckBox(List<DoubleFilterValue> prefs) {
            JCheckBox checkBox = new JCheckBox();
            // In case of inconsistency (shouldn't happen), always default to enabled
            boolean isEnabled = prefs.stream().anyMatch(EventFilterPreferenceValue::isEnabled);
            for (DoubleFilterValue pref : prefs) {
                if (isEnabled != pref.isEnabled()) {
                    pref.setEnabled(isEnabled);
                    applySettingsChange();
                }
            }
            checkBox.setSelected(isEnabled);
            // The checkbox can be toggled only when the page is editable.
            checkBox.setEnabled(editable);
            // The listener reads the masterCheckBox field, which is assigned only after this
            // method returns; this works because the listener runs later, on a user action.
            checkBox.addActionListener(e -> {
                prefs.forEach(pref -> pref.setEnabled(masterCheckBox.isSelected()));
                applySettingsChange();
                paddingDistancePanel.setEnabled(masterCheckBox.isEnabled() && masterCheckBox.isSelected());
            });
            return checkBox;
        }
    }

    private class PaddingDistancePanel extends JPanel {
        private final List<DoubleFilterValue> prefs;
        private final List<JComponent> childComponents;

        private PaddingDistancePanel(List<DoubleFilterValue> prefs) {
            super(new MigLayout("insets 0"));
            this.prefs = prefs;
            // Room for one text field and one label per preference.
            this.childComponents = new ArrayList<>(2 * prefs.size());
            initComponents();
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (isEnabled() != enabled) {
                super.setEnabled(enabled);
                childComponents.forEach(c -> c.setEnabled(enabled));
            }
        }

        private void initComponents() {
            List<JTextField> textFields = prefs.stream().map(this::createPaddingTextField).collect(Collectors.toList());
            List<JLabel> labels = prefs.stream().map(this::createPaddingLabel).collect(Collectors.toList());
            // Each row skips the first cell, then places a field followed by its label.
            for (int p = 0; p < prefs.size(); p++) {
                add(textFields.get(p), "skip");
                add(labels.get(p), "wrap");
            }
            childComponents.addAll(textFields);
            childComponents.addAll(labels);
            // A new panel starts enabled, so this changes something only when the page is not
            // editable. The enclosing panel then sets the final state from the master checkbox.
            setEnabled(editable);
        }

        private DoubleTextField createPaddingTextField(DoubleFilterValue pref) {
            // The model is limited by the preference's own lower and upper bounds, and each change
            // is copied into the preference and applied at once.
            DoubleModel model = new DoubleModel(pref.getValue(), pref.getLowerBound(), pref.getUpperBound());
            model.addChangeListener(e -> {
                pref.setValue(model.getValue());
                applySettingsChange();
            });

            DoubleTextField textField = new DoubleTextField(model);
            textField.setColumns(5);
            return textField;
        }

        private JLabel createPaddingLabel(DoubleFilterValue pref) {
            return new JLabel(pref.getUnit() + " " + pref.getDisplayName());
        }
    }
}
