/*
 * Manages a set of named reports of type T, each paired with a detail panel of type U. A combo box
 * picks the report whose panel fills the area below a toolbar of add, remove and rename buttons.
 * The combo box model holds the report order and the panels map holds each report's panel, and
 * every add or remove updates both. Subclasses supply new models, detail panels, models parsed
 * from JSON text and the response to editability changes. User changes go through markDirty, which
 * notifies listeners and refreshes which controls are enabled.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

abstract class ReportPanel<T extends BasicReport, U extends JPanel> extends JPanel {

    public interface Listener {

        public void reportOptionsChanged();
    }

    public static final ImageIcon editIcon = UIResources
            .loadIcon("edit.png");
    public static final ImageIcon plusIcon = UIResources
            .loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources
            .loadIcon("minus.png");
    private final DefaultComboBoxModel<T> selectionComboBoxModel = new DefaultComboBoxModel<>();
    /**
     * Maps each report to its detail panel by the report's equals and hashCode, so a report must
     * look up as the same key from insertion until removal.
     */
    private final Map<T, U> panels = new HashMap<>();
    private final SampleTypeModel sampleType;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Gates only the add, remove and rename buttons; the combo box stays usable for browsing while
     * this is false.
     */
    private boolean editable = true;
    private JButton plus;
    private JButton minus;
    private JButton edit;
    private JComboBox<T> reportSelection;
    private JPanel cardPanel;

    ReportPanel(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        initComponents();
    }

    private void initComponents() {
        Color bg = getBackground();
        cardPanel = new JPanel();
        cardPanel.setBackground(bg);
        cardPanel.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        topPanel.setBackground(bg);
        plus = new JButton(plusIcon);
        minus = new JButton(minusIcon);
        edit = new JButton(editIcon);
        plus.setToolTipText("Add a new report");
        minus.setToolTipText("Remove this report");
        edit.setToolTipText("Rename this report");

        reportSelection = new JComboBox<>(selectionComboBoxModel);

        // action listeners:
        reportSelection.addActionListener(this::comboBoxAction);
        reportSelection.setRenderer(new TooltipRenderer());
        plus.addActionListener(this::addAction);
        minus.addActionListener(this::minusAction);
        edit.addActionListener(this::editAction);

        topPanel.add(plus);
        topPanel.add(minus);
        topPanel.add(edit);
        topPanel.add(reportSelection);
        setLayout(new MigLayout("fill"));
        add(topPanel, "align left, wrap");
        add(cardPanel, "grow, span, push");
        setBackground(bg);
    }

    private void fireListeners() {
        for (Listener l : listeners) {
            l.reportOptionsChanged();
        }
    }

    /**
     * Replaces every report with ones parsed from a map of report name to JSON text, in the map's
     * iteration order. The old selected index is kept if still in range, otherwise the first
     * report is chosen: index 3 before and two reports after gives index 0, and an empty map
     * leaves nothing selected.
     */
    void deserialize(Map<String, String> result) {
        int selection = reportSelection.getSelectedIndex();
        selectionComboBoxModel.removeAllElements();
        panels.clear();
        for (String k : result.keySet()) {
            T model = deserializeModel(k, result.get(k));
            // The panel is stored first because adding the first element to an empty
            // DefaultComboBoxModel selects it, which fires comboBoxAction and looks the panel up
            // at once.
            panels.put(model, createDetails(model));
            selectionComboBoxModel.addElement(model);
        }
        if (selection >= 0 && selection < selectionComboBoxModel.getSize()) {
            setSelectedIndex(selection);
        } else if (selectionComboBoxModel.getSize() > 0) {
            this.setSelectedIndex(0);
        }
        checkButtons();
    }

    void setEditable(boolean value) {
        editable = value;
        updateContent(editable);
        checkButtons();
    }

    void markDirty() {
        fireListeners();
        checkButtons();
    }

    /**
     * The combo box width comes from this value's rendering rather than from the longest entry, so
     * it stays fixed as reports change.
     */
    void setComboBoxSize(T defaultVal) {
        reportSelection.setPrototypeDisplayValue(defaultVal);
    }

    /**
     * Editable with zero reports enables only plus; read-only with three reports enables only the
     * combo box.
     */
    void checkButtons() {
        boolean enable = reportSelection.getModel().getSize() > 0;
        edit.setEnabled(editable && enable);
        minus.setEnabled(editable && enable);
        plus.setEnabled(editable);
        reportSelection.setEnabled(enable);
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    String[] getSampleTypeFactors() {
        return sampleType.getFactorNames();
    }

    CNEventClassificationModel[] getSampleTypeClassifications() {
        return sampleType.getEventClassifications();
    }

    List<ColumnPreference> getSampleTypeColumnLayoutPrefs() {
        return sampleType.prefs.getColumnLayout();
    }

    List<ColumnPreference> getSampleTypeColumnPrefs() {
        return sampleType.prefs.getColumnPreferences();
    }

    List<TrackPreference> getSampleTypeTrackPrefs() {
        return sampleType.prefs.getAllTrackPreferences();
    }

    Collection<U> getAllDetails() {
        return panels.values();
    }

    U getDetails(T k) {
        return panels.get(k);
    }

    Collection<T> getAllReports() {
        List<T> result = new ArrayList<>(selectionComboBoxModel.getSize());
        for (int i = 0; i < selectionComboBoxModel.getSize(); i++) {
            result.add(selectionComboBoxModel.getElementAt(i));
        }
        return result;
    }

    Set<Map.Entry<T, U>> getPanelEntrySet() {
        return panels.entrySet();
    }

    /**
     * Unchecked cast, since the box only holds T; null when nothing is selected.
     */
    private T getSelectedItem() {
        return (T) reportSelection.getSelectedItem();
    }

    private void addAction(ActionEvent actionEvent) {
        Optional<T> model = createNewModel();
        model.ifPresent(this::addModelToPanel);
    }

    /**
     * Selecting the new model fires comboBoxAction, which shows its panel; markDirty then notifies
     * listeners and enables remove and rename.
     */
    void addModelToPanel(T model) {
        panels.put(model, createDetails(model));
        selectionComboBoxModel.addElement(model);
        selectionComboBoxModel.setSelectedItem(model);
        markDirty();
        reportSelection.requestFocus();
    }

    void clear() {
        panels.clear();
        selectionComboBoxModel.removeAllElements();
        markDirty();
    }

    /**
     * Remove is disabled while the list is empty, so a report is selected here; cancelling or
     * closing the dialog returns without changes.
     */
    private void minusAction(ActionEvent actionEvent) {
        T reportModel = getSelectedItem();
        int retval = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                reportModel.getName() + " will be removed. Continue?", "Remove Template", JOptionPane.OK_CANCEL_OPTION);
        if (retval != JOptionPane.OK_OPTION) {
            return;
        }
        // Removing the selected element moves the selection to a neighbour, or to none if it was
        // the last, and the resulting action swaps the shown panel; the map entry removed next is
        // the report captured before the dialog.
        selectionComboBoxModel.removeElement(getSelectedItem());
        panels.remove(reportModel);
        markDirty();
    }

    /**
     * Cancel (null) or an unchanged name does nothing, and a name already in use shows a message
     * and keeps the old one. The model is renamed in place, so the combo box model fires no event
     * and the box is repainted to show the new name.
     */
    private void editAction(ActionEvent actionEvent) {
        T reportModel = getSelectedItem();
        String result = (String) JOptionPane.showInputDialog(this,
                "New Name:", "Rename " + reportModel.getName(),
                JOptionPane.PLAIN_MESSAGE, null, null, reportModel.getName()); 
        if (result != null && !result.equals(reportModel.getName())) {
            if (reportNameAlreadyExists(result)) {
                displayInvalidNameDialog(result);
            } else {
                reportModel.setName(result);
                markDirty();
                reportSelection.repaint();
            }
        }
    }

    /**
     * Exact, case-sensitive match, so "Report" and "report" count as different names.
     */
    boolean reportNameAlreadyExists(String name) {
        boolean reportNameExists = false;
        for (T report : getAllReports()) {
            if (report.getName().equals(name)) {
                reportNameExists = true;
                break;
            }
        }
        return reportNameExists;
    }

    void displayInvalidNameDialog(String name) {
        JOptionPane.showMessageDialog(this,
                "A report with the name '" + name + "' already exists.");
    }

    /**
     * A null report, as after the last one is removed, leaves the card panel empty and the tooltip
     * unchanged; revalidate and repaint lay out the swapped component.
     */
    private void selectReport(T report) {
        cardPanel.removeAll();
        if (report != null) {
            cardPanel.add(getDetails(report), BorderLayout.CENTER);
            reportSelection.setToolTipText(report.getName());
        }
        cardPanel.revalidate();
        cardPanel.repaint();
    }

    private void finishEditing() {
        reportSelection.setEditable(false);
        reportSelection.setSize(reportSelection.getPreferredSize());
    }

    /**
     * JComboBox sends "comboBoxEdited" when its editor commits typed text; that case also ends
     * editing and marks the panel dirty before the usual panel swap.
     */
    private void comboBoxAction(ActionEvent actionEvent) {
        if (actionEvent.getActionCommand().equals("comboBoxEdited")) {
            finishSelectionChange();
        }
        selectReport(getSelectedItem());
    }

    private void finishSelectionChange() {
        finishEditing();
        markDirty();
    }

    private void setSelectedIndex(int index) {
        reportSelection.setSelectedIndex(index);
    }
    
    abstract Optional<T> createNewModel();
    abstract U createDetails(T model);
    abstract T deserializeModel (String name, String json);
    abstract void updateContent(boolean editable);

    /**
     * While the list is painted, sets its tooltip to the highlighted entry's text, so a name cut
     * short by the prototype width can still be read.
     */
    private static class TooltipRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            JComponent c = (JComponent) super.getListCellRendererComponent(list,
                    value, index, isSelected, cellHasFocus);
            if (isSelected) {
                list.setToolTipText(value.toString());
            }
            return c;
        }
    }
}
