package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.ClinVarClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.TaggingPipelineNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.ClinVarClassificationRatingPrefValue;
import bd.nexus.view.preferences.ClinvarClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.PropertyListPreferenceValue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.combobox.ListComboBoxModel;

/**
 * Dialog content for the ClinVar classification filter. Each row holds a minimum-rating selector
 * and one radio button per filter action, and both write through to their preferences immediately.
 */
public class ClinVarClassificationFilterContentCreator extends FilterSettingsContentCreator<ClinVarClassificationFilter> {

    /** the filter criteria to select */
    private ClinvarClassificationPrefValue filterCriteriaPrefValue;
    /** the corresponding rating value */
    private ClinVarClassificationRatingPrefValue ratingPrefValue;


    ClinVarClassificationFilterContentCreator(PrefTree prefTree, ClinVarClassificationFilter node, NodeBypassController bypassController) {
        super(prefTree, node.getName(), node, bypassController);
    }

    /**
     * Returns the dialog container with one row per ClinVar classification, holding the minimum rating selection
     * and a radio button for each filter action.
     *
     * @return Container with input fields for the preferences
     */
    @Override
    public Container makeContent() {
        // Both preferences must exist in the tree under these names with these types. A missing
        // name leaves the field null and fails when the rows are built.
        filterCriteriaPrefValue = (ClinvarClassificationPrefValue)getListPref("SEQVAR_CLINVAR_CLASSIFICATION_FILTERS");
        ratingPrefValue = (ClinVarClassificationRatingPrefValue)getListPref("SEQVAR_CLINVAR_CLASSIFICATION_RATINGS");
        JPanel selectionPanel = new JPanel();
        // The layout has five columns: name, rating, and then the action buttons. "wrap 5" assumes
        // FilterAction has exactly three values, because the headers and buttons below iterate
        // over values().
        selectionPanel.setLayout(new MigLayout("wrap 5", "[]20[center]20[center]20[center]20[]"));
        selectionPanel.add(headerLabel("ClinVar Classification", SwingConstants.CENTER));
        selectionPanel.add(headerLabel("Minimum Rating", SwingConstants.LEFT));
        for (TaggingPipelineNode.FilterAction filterAction: TaggingPipelineNode.FilterAction.values()) {
            selectionPanel.add(ClassificationSettingDialogCreator.headerLabel(filterAction));
        }
        addSelectionContent(selectionPanel);

        return selectionPanel;
    }

    private JLabel headerLabel(String name, int alignment) {
        JLabel label = new JLabel();
        label.setText(name);
        // This sets the text position relative to the icon, not the alignment of the label within
        // its cell. These labels have no icon.
        label.setHorizontalTextPosition(alignment);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    /**
     * Get the preference for the passed in name.
     * @param prefId name for list preference
     * @return matching preference to return
     */
    private PropertyListPreferenceValue getListPref(String prefId){
        Map<String, EventFilterPreference> allPrefMap = prefTree.getEventFilterPreferencesByName();
        return (PropertyListPreferenceValue)allPrefMap.get(prefId);
    }

    /**
     * Add rows for the classifications and preselect the value stored in the preference
     *
     * @param content the container to add the rows to
     */
    private void addSelectionContent(Container content) {
        // Rows appear in the iteration order of the preference's action map.
        for(Entry<ClinvarClassificationPrefValue.ClinvarClassification, TaggingPipelineNode.FilterAction> entry: filterCriteriaPrefValue.getFilterActions().entrySet()) {
            ClinvarClassificationPrefValue.ClinvarClassification classification = entry.getKey();
            TaggingPipelineNode.FilterAction action = entry.getValue();
            addRow(content, classification, action);
        }
    }

    /**
     * Add a row to the container using the classification, creating buttons and linking them to
     * the controller. The radio button corresponding to the selection will be checked
     *
     * @param content target container
     * @param classification classification to use as section header
     * @param selection current setting to apply for the classification
     */
    private void addRow(Container content, ClinvarClassificationPrefValue.ClinvarClassification classification, TaggingPipelineNode.FilterAction selection) {
        ButtonGroup group = new ButtonGroup();

        String displayName = classification.getDisplayName();
        content.add(new JLabel(displayName));
        // UNCLASSIFIED has no rating. The empty panel fills its rating cell so the row stays
        // aligned across the five columns.
        if (classification != ClinvarClassificationPrefValue.ClinvarClassification.UNCLASSIFIED) {
            content.add(makeRatingComboBox(classification));
        } else {
            /* add empty field */
            content.add(new JPanel());
        }

        for (TaggingPipelineNode.FilterAction filterAction: TaggingPipelineNode.FilterAction.values()) {
            JRadioButton radioButton = new JRadioButton();
            radioButton.setEnabled(editable);
            group.add(radioButton);

            radioButton.addActionListener(e -> {
                // The classification and filterAction values are captured per button, so each
                // listener writes its own pair.
                filterCriteriaPrefValue.setFilterAction(classification, filterAction);
                /* trigger settings applied and notification to parent nodes */
                applySettingsChange();
            });

            // No listener fires on this programmatic selection. A selection not present among the
            // values leaves every button in the row unselected.
            radioButton.setSelected(filterAction == selection);
            content.add(radioButton);
        }
    }

    /**
     * Return a combo box for rating classifications ranging from one to four star rating
     * @return combo box for classification
     */
    private JComboBox<Integer> makeRatingComboBox(ClinvarClassificationPrefValue.ClinvarClassification classification) {
        // Unboxing throws if the ratings map has no entry for this classification.
        int currentRating = ratingPrefValue.getRatings().get(classification);
        JComboBox<Integer> ratingComboBox = new JComboBox<>();
        // The choices are 1 to 4, giving [1, 2, 3, 4]. A stored rating outside this range is not
        // selectable.
        List<Integer> ratings = IntStream.rangeClosed(1, 4).boxed().collect(Collectors.toList());
        ratingComboBox.setModel(new ListComboBoxModel<Integer>(ratings));
        // This call comes before the listener is added, so the initial selection does not write
        // back to the preference.
        ratingComboBox.setSelectedItem(currentRating);
        ratingComboBox.addActionListener(e -> {
            ratingPrefValue.setRatingPref(classification, (Integer)ratingComboBox.getSelectedItem());
            applySettingsChange();
        });
        ratingComboBox.setRenderer(new DefaultListCellRenderer(){
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {       
                StringBuilder sb = new StringBuilder();

                // The rating is shown as repeated star characters, for example 3 becomes three
                // stars. This code assumes the value is never null.
                for( int s = 0; s < ((Integer)value).intValue(); ++s )  {
                  sb.append( (char) 0x2605 );
                }                
                return super.getListCellRendererComponent(list, sb.toString(), index, isSelected, cellHasFocus);
            }           
        });

        ratingComboBox.setMinimumSize(new Dimension(80,20));
        return ratingComboBox;
    }
}
