/*
 * Builds organism and build selectors from a map of organism names to build lists and reports each
 * change through the abstract buildChanged. With several organisms a combo box is shown, and
 * choosing one replaces the build combo's model with that organism's builds; with one organism a
 * read-only text field is shown and its builds are loaded at once. Build combos start with ""
 * selected, so buildChanged first sees an empty build.
 */
package bd.nexus.action;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Class to manage organism and build display and combo boxes.
public abstract class OrganismBuildSelector {

    private JComboBox organismComboBox;
    private JComboBox buildComboBox;
    private JTextField organismField;
    Map<String, List<String>> organismBuildMap;

    /**
     * The map must hold at least one key, each mapped to a non-null list: the single-organism
     * branch calls iterator().next(), and both branches call toArray on the mapped list.
     */
    public OrganismBuildSelector(Map<String, List<String>> organismBuilds) {

        organismBuildMap = organismBuilds;

        // Work out size of combo controls.
        Dimension prefCbDimensions = new Dimension(100, 14);

        buildComboBox = new JComboBox(new String[0]);
        buildComboBox.setPreferredSize(prefCbDimensions);
        // A JComboBox ItemListener gets both the deselect and the select event, so buildChanged
        // can run twice for one user change.
        buildComboBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                buildChanged(getSelectedOrganism(), getSelectedBuild());
            }
        });


        if (organismBuildMap.size() > 1) {

            final ComboBoxModel organismCbxModel = new DefaultComboBoxModel(organismBuildMap.keySet().toArray());
            // Preselect nothing to ensure the first item triggers an action.
            organismCbxModel.setSelectedItem("");
            organismComboBox = new JComboBox(organismCbxModel);
            organismComboBox.setPreferredSize(prefCbDimensions);
            organismComboBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent ie)
                {
                    // Switching organism always reports build "" first, because the new build
                    // model has nothing chosen yet.
                    final String org = organismComboBox.getSelectedItem().toString();
                    ComboBoxModel buildCbxModel = new DefaultComboBoxModel(organismBuildMap.get(org).toArray());
                    // Preselect nothing to ensure the first item triggers an action.
                    buildCbxModel.setSelectedItem("");
                    buildComboBox.setModel(buildCbxModel);
                    buildChanged(getSelectedOrganism(), "");
                }

            });
        } else {

            organismField = new JTextField();
            organismField.setEditable(false);
            organismField.setPreferredSize(prefCbDimensions);
            // With exactly one key this is the only organism.
            final String organismStr = organismBuildMap.keySet().iterator().next();
            organismField.setText(organismStr);
            final ComboBoxModel buildCbxModel = new DefaultComboBoxModel(organismBuildMap.get(organismStr).toArray());
            // Preselect nothing to ensure the first item triggers an action.
            buildCbxModel.setSelectedItem("");
            buildComboBox.setModel(buildCbxModel);
            // buildChanged is abstract and overridden by a subclass; deferring it with invokeLater
            // lets the subclass constructor finish before the override runs.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    buildChanged(getSelectedOrganism(), "");
                }
            });
        }
    }

    public boolean isMultiOrganism() {

        return organismBuildMap.size() > 1;
    }

    public JComponent getOrganismSelector() {

        return (organismComboBox != null) ? organismComboBox : organismField;
    }

    public JComboBox getBuildSelector() {

        return buildComboBox;
    }

    public String getSelectedOrganism() {

        // Reads the combo when several organisms exist, otherwise the fixed text field; before any
        // organism is picked the combo holds "".
        return (organismComboBox != null) ? organismComboBox.getSelectedItem().toString() : organismField.getText();
    }

    public String getSelectedBuild() {

        return buildComboBox.getSelectedItem().toString();
    }

    public abstract void buildChanged(String organism, String build);
}
