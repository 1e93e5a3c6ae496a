/*
 * Builds and drives the Swing controls for saving or resetting a PrefTree's preferences: a storage
 * chooser, one checkbox per category that applies, Save, Reset and Cancel buttons, a warn-on-close
 * checkbox, and title and info labels. The user picks a storage identifier and some categories.
 * Save writes those categories to that storage with prefTree.doSave, and Reset reverts them with
 * prefTree.doReset. Both then notify the registered PrefsSavedListeners. Whenever the combo
 * selection, a checkbox or the tree's dirty state changes, checkButtons recomputes which buttons
 * and checkboxes are enabled.
 */
package bd.nexus.view.cn.preftree;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.Privilege;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.TableNavigationBar;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.uiutil.I18nSampleReviewTablePreferencesLabels;
import bd.uiutil.UIResources;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import static bd.nexus.view.preferences.PrefStorageScope.PER_SAMPLE_TYPE_PER_USER;
import static bd.nexus.view.preferences.PrefStorageScope.USER_DEFINED;
import static bd.nexus.view.preferences.PrefStorageScope.getBuiltinIdentifierForScope;

/**
 * Presentation model for the UI components used to save and restore preference trees
 *
 */
public class PrefTreeSaveRestoreUIModel implements PrefTree.DirtyListener {
    /**
     * A single static icon shared by every instance, shown next to the info label text.
     */
    private static final Icon infoIcon = UIResources.loadIcon("info.png");

    private final PrefTree prefTree;
    /**
     * Mirrors the checked checkboxes. The item listeners add and remove entries, and
     * resetCheckBoxes empties it.
     */
    private final EnumSet<PrefSerializeCategory> selectedCategories = EnumSet.noneOf(PrefSerializeCategory.class);
    private final SampleReviewController sampleReviewController;

    private final JLabel titleLabel = new JLabel(i18nTranslate("Save preferences for") + ":");
    private final JLabel infoLabel = new JLabel();
    private final JComboBox<PrefStorageIdentifier> scopeSelectionComboBox = new JComboBox<>();
    /**
     * Insertion order follows EnumSet iteration, which is enum declaration order, so getCheckboxes
     * hands the checkboxes out in that order.
     */
    private final Map<PrefSerializeCategory, JCheckBox> checkboxes = new LinkedHashMap<>();
    private JCheckBox warnCbox;
    private JButton saveChanges;
    private JButton cancel;
    private JButton resetToDefault;
    private final List<PrefsSavedListener> prefsSavedListeners = new ArrayList<>();

    /**
     * The build order matters: checkButtons reads saveChanges and resetToDefault, so it can only
     * run after makeActionButtons has created them.
     */
    public PrefTreeSaveRestoreUIModel(PrefTree pref, SampleReviewController sampleReviewController) {
        this.prefTree = pref;
        this.sampleReviewController = sampleReviewController;
        makeScopeChooser();
        makeCheckboxes();
        makeActionButtons();
        checkButtons();
    }

    private String i18nTranslate(String text) {
        return I18nSampleReviewTablePreferencesLabels.translate(text);
    }

    private void updateInfoLabel(PrefStorageIdentifier currentStorage) {
        PrefStorageScope scope = currentStorage.getScope();
        // Only USER_DEFINED and PER_SAMPLE_TYPE_PER_USER count as "just me". PER_SAMPLE and
        // PER_SAMPLE_TYPE produce "This will affect the view setting for all users."
        boolean justMe = scope == USER_DEFINED || scope == PER_SAMPLE_TYPE_PER_USER;
        String infoText = String.format("This will affect the view setting for %s.", justMe ? "just me" : "all users");
        // The longer context text from getSaveContextText goes into the tooltip, not the visible
        // label.
        String text = getSaveContextText(currentStorage);
        infoLabel.setToolTipText(text);
        infoLabel.setIcon(infoIcon);
        infoLabel.setText(infoText);
        infoLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    }

    private void makeScopeChooser() {
        // The combo is filled before the action listener is attached, so setting the initial
        // selection cannot run checkButtons before the buttons exist.
        resetStorageCombo();
        this.scopeSelectionComboBox.setRenderer(new TableNavigationBar.PreferenceStorageIdentifierCellRenderer());
        this.scopeSelectionComboBox.addActionListener(e -> {
            updateInfoLabel(getSelectedStorage());
            // Changing the storage target drops any category choice made for the previous target.
            resetCheckBoxes();

            checkButtons();

        });
    }

    private void makeCheckboxes() {
        SampleTypeModel stm = sampleReviewController.getSampleTypeModel();
        Set<PrefSerializeCategory> relevantCategories = getRelevantCategories(stm.getTestType());

        for (PrefSerializeCategory category : relevantCategories) {
            JCheckBox activator = new JCheckBox(category.getDisplayString());
            // A 21-pixel left inset indents the checkboxes; the other edges get no padding.
            activator.setBorder(BorderFactory.createEmptyBorder(0, 21, 0, 0));
            // This also fires on programmatic setSelected calls, such as the ones in
            // resetCheckBoxes, so the set and the button states stay in step either way.
            activator.addItemListener(e -> {
                if (activator.isSelected()) {
                    selectedCategories.add(category);
                } else {
                    selectedCategories.remove(category);
                }
                checkButtons();
            });
            checkboxes.put(category, activator);
        }
    }


    private void makeActionButtons() {
        saveChanges = new JButton(i18nTranslate("Save Changes"));

        saveChanges.addActionListener(e -> {
            PrefStorageIdentifier currentStorage = getSelectedStorage();
            // A copy is taken so that later checkbox changes cannot alter the set handed to doSave
            // and notifyDirtyChanged.
            EnumSet<PrefSerializeCategory> categories = EnumSet.copyOf(selectedCategories);

            prefTree.doSave(currentStorage, categories, isSampleInEditMode());

            // Dirty flags are cleared only when the save targets the storage currently shown.
            // Saving the same categories to some other storage leaves the current view's dirty
            // state as it was.
            if (currentStorage.equals(prefTree.getCurrentStorageIdentifier())) {
                prefTree.notifyDirtyChanged(categories);
            }
            notifyPrefsSavedListeners();
        });

        cancel = new JButton(i18nTranslate("Cancel"));

        this.resetToDefault = new JButton(i18nTranslate("Reset"));
        this.resetToDefault.addActionListener(e -> {
            // Reset always applies to the tree's current storage, not the combo's choice. Dirty
            // listeners are always notified afterwards.
            EnumSet<PrefSerializeCategory> categories = EnumSet.copyOf(selectedCategories);
            prefTree.doReset(categories);
            prefTree.notifyDirtyChanged(categories);
            notifyPrefsSavedListeners();
        });
        this.resetToDefault.setToolTipText(i18nTranslate("Reset the current view to Admin specified defaults"));
        warnCbox = new JCheckBox("Warn before closing sample with unsaved changes.");
        // The checkbox starts from the tree's stored setting, and every toggle is written back
        // straight away.
        warnCbox.setSelected(prefTree.shouldWarnOnClose());
        warnCbox.addActionListener(e -> prefTree.setPrefsWarningPreference(warnCbox.isSelected()));

    }

    /**
     * Callback run after each Save or Reset click.
     */
    public static abstract class PrefsSavedListener {

        public abstract void prefsSaved();
    }

    /**
     * Listeners are kept in registration order and notified in that order. No remove method
     * exists, so each one stays registered for the life of this model.
     */
    void addPrefsSavedListener(PrefsSavedListener listener) {
        this.prefsSavedListeners.add(listener);
    }

    private void notifyPrefsSavedListeners() {
        for (PrefsSavedListener listener : prefsSavedListeners) {
            listener.prefsSaved();
        }
    }

    private boolean isSampleInEditMode() {
        // Edit mode is inferred from the controller's stop-editing action: the sample counts as
        // editable only if that action is present and enabled.
        Action stopEditAction = sampleReviewController.getStopEditingAction();
        return stopEditAction != null && stopEditAction.isEnabled();
    }

    /**
     * Builds the tooltip text. For example, a PER_SAMPLE_TYPE_PER_USER identifier gives "Sample
     * Review Preferences - Just <user>- All samples of type: <type label>", with each literal
     * piece translated. A scope not handled by the switch leaves the suffix empty, giving "Sample
     * Review Preferences - ".
     */
    private String getSaveContextText(PrefStorageIdentifier identifier) {
        String user = sampleReviewController.getUserName();
        String suffix = "";
        // The test compares against the built-in PER_SAMPLE_TYPE identifier, not against its
        // scope. Any other identifier is classified by its scope in the switch.
        if (!identifier.equals(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE))) {
            switch (identifier.getScope()) {
                case PER_SAMPLE:
                    suffix = i18nTranslate("All users - Just sample") + ": " + sampleReviewController.getSampleName();
                    break;
                case USER_DEFINED:
                    suffix = i18nTranslate("Just") + " " + user + i18nTranslate("- Just sample") + ": " + sampleReviewController.getSampleName();
                    break;
                case PER_SAMPLE_TYPE_PER_USER:
                    suffix = i18nTranslate("Just ") + user + i18nTranslate("- All samples of type") + ": " + sampleReviewController.getSampleTypeModel().getLabel();
                    break;
            }
        } else {
            suffix = i18nTranslate("All users - All samples of type") + ": " + sampleReviewController.getSampleTypeModel().getLabel();
        }
        return i18nTranslate("Sample Review Preferences") + " - " + suffix;

    }

    /**
     * Re-evaluates the button and checkbox states when the dirty state of the preferences changes.
     */
    @Override
    public void dirtyChanged() {
        // Called by PrefTree when its dirty state changes, so the enabled states follow edits made
        // elsewhere.
        checkButtons();
    }

    private void checkButtons() {
        checkButtonsForSelectedIdentifier(getSelectedStorage());
    }

    /**
     * The three built-in identifiers always come first, in a fixed order, followed by the tree's
     * custom ones. The selection is set to the storage the tree is currently using.
     */
    private void resetStorageCombo() {
        ArrayList<PrefStorageIdentifier> viewLevels = new ArrayList<>();
        viewLevels.add(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE));
        viewLevels.add(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE_PER_USER));
        viewLevels.add(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE));
        viewLevels.addAll(prefTree.getCustomIdentifiers());
        DefaultComboBoxModel<PrefStorageIdentifier> model = new DefaultComboBoxModel<>(viewLevels.toArray(new PrefStorageIdentifier[0]));
        scopeSelectionComboBox.setModel(model);
        model.setSelectedItem(prefTree.getCurrentStorageIdentifier());
        // The info label is refreshed here directly, because during construction the combo
        // listener that normally does this is not yet attached.
        updateInfoLabel(getSelectedStorage());
    }

    /**
     * Clears the selected categories and rebuilds the storage combo box.
     */
    void updateChoices() {
        resetCheckBoxes();
        resetStorageCombo();
    }

    private void resetCheckBoxes() {
        for (JCheckBox cb : checkboxes.values()) {
            cb.setSelected(false);
        }
        // Unchecking each box already removes its category through the item listener. Clearing the
        // set as well guarantees it ends up empty.
        selectedCategories.clear();
    }

    /**
     * Returns the reason saving is blocked, or empty if it is allowed. PER_SAMPLE storage requires
     * edit mode. PER_SAMPLE_TYPE storage requires both prefTree.isAdmin and the admin_operations
     * privilege, so an admin flag without the privilege is still refused.
     */
    private Optional<String> checkSaveButtonPermission(PrefStorageIdentifier currentStorage) {
        boolean isAdmin = prefTree.isAdmin;
        boolean adminGranted = sampleReviewController.getLockEditPrivs().getPrivileges().contains(Privilege.admin_operations());
        if (currentStorage.equals(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE)) && !isSampleInEditMode()) {
            return Optional.of("Sample must be in edit mode to save sample specific preferences.");
        }
        if (currentStorage.equals(getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE)) && (!isAdmin || !adminGranted)) {

            return Optional.of("You do not have the privilege to overwrite admin defaults.");
        }
        return Optional.empty();
    }

    private void updateSaveButtonPermission(boolean shouldEnable, PrefStorageIdentifier selectedIdentifier) {
        Optional<String> savePermissionCheck = checkSaveButtonPermission(selectedIdentifier);
        // The button is enabled only when the caller's condition holds and no denial reason
        // exists. The reason, if any, becomes the tooltip; otherwise the tooltip is cleared.
        saveChanges.setEnabled(shouldEnable && !savePermissionCheck.isPresent());
        if (savePermissionCheck.isPresent()) {
            saveChanges.setToolTipText(savePermissionCheck.get());
        } else {
            saveChanges.setToolTipText(null);
        }
    }

    /**
     * Two cases. If the selected storage differs from the tree's current one, every checkbox is
     * enabled, Reset is disabled, and Save needs at least one checked category. If it is the
     * current storage, only dirty categories can be checked, Save needs a checked category that is
     * dirty, and Reset needs a checked category while the current storage is not the built-in
     * PER_SAMPLE_TYPE identifier.
     */
    private void checkButtonsForSelectedIdentifier(PrefStorageIdentifier selectedIdentifier) {
        if (!prefTree.getCurrentStorageIdentifier().equals(selectedIdentifier)) {
            updateSaveButtonPermission(!selectedCategories.isEmpty(), selectedIdentifier);
            resetToDefault.setEnabled(false);
            for (JCheckBox cb : this.checkboxes.values()) {
                cb.setEnabled(true);
            }
        } else {
            for (PrefSerializeCategory category : this.checkboxes.keySet()) {
                this.checkboxes.get(category).setEnabled(prefTree.getIsDirty().contains(category));
            }
            updateSaveButtonPermission(prefTree.isAnyDirty(selectedCategories), selectedIdentifier);
            resetToDefault.setEnabled(!selectedCategories.isEmpty() && prefTree.getCurrentStorageIdentifier() != getBuiltinIdentifierForScope(PrefStorageScope.PER_SAMPLE_TYPE));
        }
    }


    public JButton getSaveButton() {
        return saveChanges;
    }

    public JButton getResetButton() {
        return resetToDefault;
    }

    public JButton getCancelButton() {
        return cancel;
    }

    public JCheckBox getWarnCheckbox() {
        return warnCbox;
    }

    public JLabel getTitleLabel() {
        return titleLabel;
    }

    public JLabel getInfoLabel() {
        return infoLabel;
    }

    public JComboBox<PrefStorageIdentifier> getScopeChooser() {
        return scopeSelectionComboBox;
    }

    private PrefStorageIdentifier getSelectedStorage() {
        // Reads the item at the selected index rather than calling getSelectedItem.
        return scopeSelectionComboBox.getItemAt(scopeSelectionComboBox.getSelectedIndex());
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<PrefSerializeCategory, JCheckBox> getCheckboxes() {
        return checkboxes;
    }

    /**
     * Every category applies except PROFILES, which is offered only for ONCOLOGY test types.
     */
    private static Set<PrefSerializeCategory> getRelevantCategories(SampleTestType testType) {
        Set<PrefSerializeCategory> result = EnumSet.allOf(PrefSerializeCategory.class);
        if (testType != SampleTestType.ONCOLOGY) {
            result.remove(PrefSerializeCategory.PROFILES);
        }
        return result;
    }

}
