/*
 * Shows and edits the decision-tree rules of one SampleTypeModel: a combo box to pick a rule,
 * plus, minus and rename buttons, an Apply button, and the selected rule's editor in the centre.
 * Each Rule is paired with one RuleUI through ruleToUI, so reloading reuses the same editors and
 * sample counts. Picking a rule swaps its editor in, starts a background count of samples already
 * processed with it, and reruns checkButtons. A rule whose count is non-zero or still unknown is
 * locked against editing. Edits reach sampleType through RuleUI.update, updateSampleTypeRules and
 * markDirty.
 */
package bd.nexus.admin;

import bd.domainentities.core.NexusUser;
import bd.domainentities.newregions.RegionList;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel.Rule;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.ShorthandCompletion;

class RuleDefinitionPanel extends JPanel {

    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

    private final JLabel sampleCountLabel  = new JLabel();
    private final JButton apply = new JButton("Apply") ;
    /**
     * Typed text committed in the combo box arrives here as a String and renames the selected
     * entry instead of selecting something.
     */
    private final DefaultComboBoxModel<RuleUI> ruleSelectionComboBoxModel = new RuleSelectionComboBoxModel();
    /**
     * Holds one RuleUI per Rule. newRuleUI fills it, and so does RuleUI.update when it creates a
     * Rule for an entry added by name.
     */
    final Map<Rule,RuleUI> ruleToUI = new HashMap<>();
    /**
     * Filled in the background by getRegionLists and read by RuleUI's completion provider for
     * region-list names; it stays empty until that worker finishes.
     */
    final List<RegionList> allRegionLists = new ArrayList<>();


    private JPanel ruleEditorPanel;
    private JButton minus;
    private JButton edit;
    private JButton plus;
    /**
     * Panel-wide switch. checkButtons also requires a zero sample count before a single rule can
     * be edited.
     */
    private boolean editable = true;
    private JComboBox<RuleUI> ruleSelection;
    /**
     * Read by the Escape handler to choose between removing the rule and leaving edit mode;
     * finishEdit resets it.
     */
    private boolean isEditing;
    SampleTypeModel sampleType;

    RuleDefinitionPanel(SampleTypeModel sampleType) {
        this.sampleType = sampleType;
        // initComponents must run first, because loadRules reads ruleSelection's current item.
        initComponents();
        loadRules();
    }

    /**
     * Reacts only to a real change, so repeated calls with the same value cost nothing.
     */
    public void setEditable(boolean value){
        if (this.editable != value){
            this.editable = value;
            updateEditable();
        }
    }

    private void updateEditable() {
        checkButtons();
        // Apply stays enabled only if checkButtons enabled it and the panel is editable.
        this.apply.setEnabled(this.apply.isEnabled() && this.editable);
    }

    /**
     * Returns the cached RuleUI for this rule, or creates and caches one, so a rule always maps to
     * the same editor object.
     */
    private RuleUI newRuleUI(Rule rule){
        RuleUI u = ruleToUI.get(rule);
        if (u==null) {
            u = new RuleUI(this, rule);
            ruleToUI.put(rule, u);
        }
        return u;
    }

    /**
     * Rebuilds the combo entries from sampleType's rules and reloads each editor's text from its
     * rule. Because newRuleUI returns the same objects, the earlier selection can be restored by
     * identity.
     */
    void loadRules(){
        RuleUI selected = (RuleUI)this.ruleSelection.getSelectedItem();
        this.ruleSelectionComboBoxModel.removeAllElements();
        for (Rule r : sampleType.getRules()){
            RuleUI u = newRuleUI(r);
            // load sets the text with its dirty flag off, so reloading does not mark the sample
            // type changed.
            u.load();
            ruleSelectionComboBoxModel.addElement(u);
        }
        if (selected!=null){
            this.ruleSelection.setSelectedItem(selected);
        }
    }

    void markDirty() {
        sampleType.markDirtyAndNotifyChanged();
    }

    /**
     * Selects the first rule with this exact name. Nothing happens if none matches. Selecting
     * fires the combo action listener, which shows the rule.
     */
    public void go(String ruleName) {
        for (final Rule rule : sampleType.getRules()) {
            if (ruleName.equals(rule.getRuleName())) {
                final RuleUI ui = newRuleUI(rule);
                ruleSelection.setSelectedItem(ui);
                return;
            }
        }
    }

    void checkSamplesForSelectedRule(){
        final RuleUI ui = getSelectedRuleUI();
        if (ui != null) {
            checkSamples(ui);
        }
    }

    /**
     * Refreshes allRegionLists from RegionManager for the given org and build, replacing the old
     * contents when the result arrives.
     */
    void getRegionLists(String org, String build) {
        new BdProgresslessWorker<RegionList[]>() {
            @Override
            protected void use(RegionList[] value) {
                allRegionLists.clear();
                Collections.addAll(allRegionLists, value);
            }

            @Override
            protected RegionList[] build() {
                return RegionManager.getInstance().getRegionLists(org, build);
            }
        }.start();
    }

    /**
     * Label is "ATTRIBUTE(" plus the input text. For input "\"Male\"" it reads ATTRIBUTE("Male",
     * which RuleUI's filter compares against what the user typed.
     */
    static class AttributeCompletion extends ShorthandCompletion {
        AttributeCompletion(final CompletionProvider provider,
                                   final String inputText,
                                   final String replacementText) {
            super(provider, inputText, replacementText);
        }

        public String getLabelText() {
            return "ATTRIBUTE("+super.getInputText();
        }
    }

    /**
     * Captures the rule and sample type names before the worker starts.
     */
    private void checkSamples(final RuleUI ruleUI){
        if (ruleUI==null) {
            return;
        }
        final String sampleTypeName = sampleType.getLabel();
        final String ruleName = ruleUI.getRuleName();
        // -1 marks the count as unknown. checkButtons then blanks the label and locks editing
        // until the real count arrives.
        ruleUI.setSampleCount(-1);
        new BdProgresslessWorker<Integer>(){
            @Override
            protected void use(Integer value) {
                ruleUI.setSampleCount(value);
                checkButtons();
            }

            @Override
            protected Integer build() {
                // The count is the size of the sample list the query client returns for this rule
                // and sample type.
                return NexusUser.user().domainQueryClient().retrieveSamplesUsingDecisionTree(ruleName, sampleTypeName).size();
            }
        }.start();
    }

    private void selectRule(final RuleUI rule){
        ruleEditorPanel.removeAll();
        if (rule!=null) {
            ruleEditorPanel.add(rule.getScrollPane(), BorderLayout.CENTER);
        }
        ruleEditorPanel.revalidate();
        ruleEditorPanel.repaint();

        // In a read-only panel no query is made, so the rule keeps its last known count.
        if (editable) {
            checkSamples(rule);
        }

        checkButtons();
    }

    /**
     * Worked example with the panel editable. Count 0: edit, minus and Apply are enabled and the
     * editor is writable. Count 3: the label shows "(3 processed samples)", and the editor, edit,
     * minus and Apply are locked, while plus stays enabled.
     */
    private void checkButtons() {
        final RuleUI ui = getSelectedRuleUI();
        // getSelectedRule calls RuleUI.update, so every button check also copies the editor text
        // into the rule. For a rule added by name, it creates that rule.
        final Rule rule = getSelectedRule();
        final boolean enable = rule != null;
        final boolean samplesMayExist = enable && ui.getSampleCount()!=0;
        // This local shadows the field and combines the panel flag with the sample check.
        final boolean editable = this.editable && !samplesMayExist;
        if (ui!=null) {
            final int count = ui.getSampleCount();
            if (count < 0) {
                sampleCountLabel.setText("");
            } else {
                sampleCountLabel.setText("("+count+" processed samples)");
            }
            ui.setEditable(editable);
        }

        plus.setEnabled(this.editable);
        edit.setEnabled(editable&&enable);
        minus.setEnabled(editable&&enable);
        ruleSelection.setEnabled(enable);
        apply.setEnabled(editable&&enable);
        apply.setToolTipText(!enable?"":"Apply "+rule.getRuleName()+" to open samples");
    }

    /**
     * Runs after an in-place combo edit commits. It pushes every entry back into sampleType before
     * marking it dirty.
     */
    private void finishEdit() {
        ruleSelection.setEditable(false);
        ruleSelection.setSize(ruleSelection.getPreferredSize());
        isEditing = false;
        updateSampleTypeRules();
        markDirty();
    }

    private void initComponents() {

        apply.addActionListener( e -> {
            final Rule rule = getSelectedRule();
            if (rule != null) {
                final RuleUI ui = getSelectedRuleUI();
                // Syncs the editor text into the rule before applying it.
                ui.update();
                rule.apply();
            }
        });
        apply.setEnabled(false);

        this.ruleEditorPanel = new JPanel();
        this.ruleEditorPanel.setLayout(new BorderLayout());

        plus = new JButton(plusIcon);
        minus = new JButton(minusIcon);
        plus.setToolTipText("Add a new decision tree");
        minus.setToolTipText("Remove this decision tree");
        edit = new JButton(editIcon);
        edit.setToolTipText("Rename this decision tree");
        ruleSelection = new JComboBox<>(ruleSelectionComboBoxModel);
        ruleSelection.addItemListener( e -> {
        });

        ruleSelection.addActionListener( e -> {
            // JComboBox fires "comboBoxEdited" when its editor commits. The typed String has
            // already reached the model as a rename.
            if (e.getActionCommand().equals("comboBoxEdited")) {
                finishEdit();
            }
            selectRule((RuleUI)ruleSelection.getSelectedItem());
        });

        ruleSelection.setToolTipText("Decision Tree");

        plus.addActionListener( e -> {

            final String result = JOptionPane.showInputDialog(RuleDefinitionPanel.this, "Name:", "New Decision Tree", JOptionPane.PLAIN_MESSAGE);
            if (result == null) {
                return;
            }
            if (result.trim().length() == 0) {
                return;
            }

            // This RuleUI has no Rule yet; t.update() creates one through sampleType.createRule
            // and registers it in ruleToUI.
            RuleUI t = new RuleUI(this, result);
            ruleSelectionComboBoxModel.addElement(t);
            ruleSelection.setSelectedItem(t);
            t.update();
            markDirty();
            checkButtons();
        });

        // Blank or cancelled input leaves the name unchanged. The repaint makes the combo box show
        // the new toString.
        edit.addActionListener( e -> {
            RuleUI t = getSelectedRuleUI();
            final String name = t.getRuleName();;
            final String result = (String)JOptionPane.showInputDialog(RuleDefinitionPanel.this, "New Name:", "Rename "+name, JOptionPane.PLAIN_MESSAGE, null, null, name);
            if (result==null) {
                return;
            }
            if (result.trim().length()==0) {
                return;
            }

            t.setRuleName(result);
            ruleSelection.repaint();
        });

        // Escape outside edit mode acts like pressing minus, which still asks for confirmation.
        ruleSelection.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    if (!isEditing) {
                        minus.doClick();
                    } else {
                        ruleSelection.setEditable(false);
                    }
                }
            }
        });


        minus.addActionListener( e -> {
            final Rule t = getSelectedRule();

            final int retval = JOptionPane.showConfirmDialog(
                    SwingUtilities.getWindowAncestor(RuleDefinitionPanel.this),
                    t.getRuleName()+" will be removed. Continue?",
                    "Remove Decision Tree",
                    JOptionPane.OK_CANCEL_OPTION);

            // 0 is OK_OPTION, so cancelling or closing the dialog keeps the rule.
            if (retval != 0) {
                return;
            }
            ruleSelectionComboBoxModel.removeElement(ruleSelectionComboBoxModel.getSelectedItem());
            ruleSelection.setEditable(false);
            markDirty();
            checkButtons();
        });

        // The first row uses nogrid so the buttons, combo box and label flow in one line, and the
        // second row grows to hold the editor.
        setLayout(new MigLayout("fill", "", "[nogrid][grow]"));
        add(plus);
        add(minus);
        add(edit);
        add(ruleSelection, "width 200::");
        add(apply);
        add(sampleCountLabel, "wrap");
        add(ruleEditorPanel, "grow");
        checkButtons();
        updateEditable();
    }

    /**
     * Rebuilds sampleType's rule list in combo order. update() first syncs each entry's name and
     * source into its Rule.
     */
    void updateSampleTypeRules() {
        final List<Rule> rules = new ArrayList<>();
        for (int i=0; i < ruleSelection.getItemCount(); i++) {
            RuleUI r = ruleSelection.getItemAt(i);
            rules.add(r.update());
        }
        sampleType.setRules(rules);
    }

    private RuleUI getSelectedRuleUI(){
        return (RuleUI)ruleSelection.getSelectedItem();
    }

    private Rule getSelectedRule(){
        RuleUI ui = getSelectedRuleUI();
        // Not a plain getter: update() writes the editor state into the rule and may create it.
        return ui==null?null: ui.update();
    }

    private static class RuleSelectionComboBoxModel extends DefaultComboBoxModel<RuleUI> {
        @Override
        public void setSelectedItem(final Object o) {
            // Assumes an entry is selected when a String arrives.
            if (o instanceof String) {
                ((RuleUI)getSelectedItem()).setRuleName(o.toString());
            } else {
                super.setSelectedItem(o);
            }
        }
    }
}
