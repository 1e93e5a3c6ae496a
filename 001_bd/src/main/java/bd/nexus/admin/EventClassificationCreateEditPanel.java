/*
 * A form for one event classification: a name, a color, a type and a rule taken from the given
 * SampleTypeModel. showDialog puts it in a modal dialog and returns whether the user cancelled.
 * Only after that may callers read getName, getColor, getType and getRule. The name is locked when
 * samples refer to it. A new name is checked against the existing classifications of the same
 * SampleTypeModel.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class EventClassificationCreateEditPanel extends JPanel {
    private Window parent;
    private boolean canceled;
    private JTextField nameField;
    private JLabel colorLbl;
    private JDialog dialog;
    DefaultComboBoxModel ruleModel = new DefaultComboBoxModel();
    private JComboBox classificationRule = new JComboBox(ruleModel);
    SampleTypeModel sampleType;
    private String origName;
    private boolean editMode;

    /**
     * Holds whether a classification name may still be changed, and an HTML tooltip explaining why
     * not. For example, 3 referenced and 0 staged samples give a locked name and one paragraph
     * about the 3 processed samples. Both counts at zero give an editable name and an empty
     * "<html></html>".
     */
    private static class EditableReason {
        final boolean isEditable;
        final String reasonHtml;

        private EditableReason(String name, int referencedSamples, int stagedSamples) {

            this.isEditable = referencedSamples == 0 && stagedSamples == 0;
            String reasons = "";
            if (referencedSamples > 0) {
                reasons += "<p>" + name + " is referenced by " + referencedSamples + " processed samples.</p>";
            }
            if (stagedSamples > 0) {
                reasons += "<p>Samples of this type are currently being processed or edited. (" + stagedSamples + ")</p>";
            }
            this.reasonHtml =  "<html>" + reasons + "</html>";
        }
    }

    EventClassificationCreateEditPanel(final Window parent, String name, final Color color, final String type, final SampleTypeModel sampleType, final int referencedSamples, final int stagedSamples) {
            // The type model can be filled here because its field initializer runs before the
            // constructor body, even though the field is declared further down the class.
            typeModel.addElement(SampleTypeModel.CL_TYPE_UNSPECIFIED);
            typeModel.addElement(SampleTypeModel.CL_TYPE_BENIGN);
            typeModel.addElement(SampleTypeModel.CL_TYPE_PATHOGENIC);
            typeCombo = new JComboBox(typeModel);

        this.parent = parent;
        this.origName = name;
        initComponents();
        EditableReason canEditText = new EditableReason(name, referencedSamples, stagedSamples);

        // A null name leaves the field empty and enabled, so the lock and its tooltip only ever
        // apply to an existing name.
        if (name != null) {
            nameField.setText(name);
            nameField.setEnabled(canEditText.isEditable);
            if(!canEditText.isEditable) {
                nameField.setToolTipText(canEditText.reasonHtml);
            }
        }
        if (color != null) {
            colorLbl.setBackground(color);
        }
        // A null or empty type falls back to the unspecified entry, so the combo always starts
        // with a selection.
        if(type == null || "".equals(type)) {
            typeCombo.setSelectedItem(SampleTypeModel.CL_TYPE_UNSPECIFIED);
        } else {
            typeCombo.setSelectedItem(type);
        }

        this.sampleType = sampleType;
        // Rule names are added in the same order as getRules(), which getRule depends on when it
        // maps the selected index straight back into that list.
        for (final SampleTypeModel.Rule rule : sampleType.getRules()) {
            ruleModel.addElement(rule.getRuleName());
        }
        // With no rules the combo has no entries, so this prototype value gives it a width to lay
        // out.
        if (ruleModel.getSize() == 0) {
            classificationRule.setPrototypeDisplayValue("Cancer Rule - Agilent 180K design");
        }

        // This must run after initComponents has built the buttons. With no name given, the apply
        // button starts disabled until text is typed.
        checkButtons();
    }

    JButton[] buttons;

    /**
     * Index 1 is the second action passed to createButtonPanel in initComponents, the apply
     * ("Add") action, so reordering those actions would change which button this returns.
     */
    JButton getApplyButton() {
        return buttons[1];
    }

    /**
     * Create a button panel using a set of javax.swing.Actions.
     * @param actions An array of actions.
     * @return A JPanel containing the associated buttons.
     */
    public JPanel createButtonPanel(Action[] actions) {
        // The buttons are kept in a field so getApplyButton and checkButtons can reach them after
        // the panel is built.
        buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) {
            buttons[i] = new JButton(actions[i]);
        }
        return createButtonPanel(buttons);
    }

    /**
     * Create a button panel associated with a set of JButtons.
     * @param buttons An array of JButtons.
     * @return A panel containing the associated buttons.
     */
    public JPanel createButtonPanel(JComponent[] buttons) {
        JPanel buttonPanel = new JPanel(new MigLayout());
        for (int i = 0; i < buttons.length; i++) {
            buttonPanel.add(buttons[i], "align right");
        }

        // The right-aligned FlowLayout with zero gaps keeps the button group against the right
        // edge of the row.
        JPanel container = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        container.add(buttonPanel);
        // TODO: why isn't buttonPanel made transparent via the FlowLayout?
        buttonPanel.setOpaque(false);
        return container;
    }

    private void initComponents() {
        setLayout(new MigLayout("fillx"));
        add(new JLabel("Name:"), "align right");
        nameField = new JTextField();
        nameField.setColumns(100);
        add(nameField, "growx, wrap");

        add(new JLabel("Color:"), "align right");
        colorLbl = new JLabel();
        colorLbl.setOpaque(true);
        colorLbl.setPreferredSize(new Dimension(18, 18));
        colorLbl.setBackground(Color.black);
        colorLbl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                new JColorChooser();
                // showDialog returns null when the chooser is cancelled, and in that case the
                // previous color stays.
                final Color newColor = JColorChooser.showDialog(parent, "Select Color", colorLbl.getBackground());
                if (newColor != null) colorLbl.setBackground(newColor);
            }
        });
        add(colorLbl, "wrap");

        final JPanel buttonPanel = createButtonPanel(new Action[] {
        	new AbstractAction("Cancel") {
        		public void actionPerformed(final ActionEvent e) {
        			// The canceled flag is read by showDialog after the modal setVisible call
        			// returns, which happens once the dialog is disposed.
        			canceled = true;
        			dialog.dispose();
        		}
        	},
        	new AbstractAction("Add") {
        		public void actionPerformed(final ActionEvent e) {
        			// The dialog stays open on a duplicate name, so the user can fix the name
        			// without losing the other inputs.
        			if(isNameValid()) {
	        			canceled = false;
	        			dialog.dispose();
        			} else {
        				JOptionPane.showMessageDialog(EventClassificationCreateEditPanel.this,
        						"Name must not be a duplicate of an existing classification name.",
        						"Duplicate classification name",
        						JOptionPane.ERROR_MESSAGE);
        			}
        		}
        	}
        });
        add(buttonPanel, "span, gap 0, align right, growx");
    }

    /**
     * In create mode any existing match is rejected. In edit mode the original name may be kept:
     * if origName is "Gain" and the field still holds "Gain", the name is valid even though "Gain"
     * exists. The match uses equals, so it is exact and case-sensitive.
     */
    private boolean isNameValid() {
    	String newName = getName();
    	if(!editMode && nameAlreadyExists(newName)) {
    		return false;
    	}
    	if(editMode && !newName.equals(origName) && nameAlreadyExists(newName)) {
    		return false;
    	}
		return true;
	}

    private boolean nameAlreadyExists(String name) {
		CNEventClassificationModel[] classifications = sampleType.getEventClassifications();
		for(CNEventClassificationModel c : classifications) {
			if(c.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This overrides Component.getName, so anything that asks this panel for its name gets the
	 * text field's contents.
	 */
	public String getName() {
        return nameField.getText();
    }

    private JComboBox typeCombo;
    private DefaultComboBoxModel typeModel = new DefaultComboBoxModel();

    public Color getColor() {
        return colorLbl.getBackground();
    }

    /**
     * Runs on every edit of the name field, through the listener added in showDialog. Text made
     * only of spaces, such as "  ", trims to length 0 and disables apply.
     */
    void checkButtons() {
        classificationRule.setEnabled(ruleModel.getSize() > 0);
        getApplyButton().setEnabled(nameField.getText().trim().length() > 0);
    }

    public SampleTypeModel.Rule getRule() {
        return sampleType.getRules().get(classificationRule.getSelectedIndex());
    }

    /**
     * Returns true when cancelled. The flag is set to true first, so closing the window or
     * pressing escape also counts as a cancel. Only the apply path clears it.
     */
    public boolean showDialog(boolean edit) {
        dialog = new JDialog(parent);
		editMode = edit;
        canceled = true;
        dialog.setTitle((edit ? "Modify" : "Add") + " Event Classification");
        getApplyButton().setText(edit ? "Modify" : "Add");
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.pack();
        // The width comes from a screen-relative size, while the packed height is kept.
        dialog.setSize(new Dimension(DialogUtil.getHeightRelativeScreenSize(0.45f, 0.3f).width, dialog.getSize().height));
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        // Making apply the default button lets Enter trigger it, which still goes through the
        // duplicate-name check.
        dialog.getRootPane().setDefaultButton(getApplyButton());
        UIUtil.addEscapeListener(dialog);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent documentEvent) {
                checkButtons();
            }

            public void insertUpdate(DocumentEvent documentEvent) {
                checkButtons();
            }

            public void removeUpdate(DocumentEvent documentEvent) {
                checkButtons();
            }
        });
        dialog.setModal(true);
        dialog.setVisible(true);
        return canceled;
    }

    /**
     * Returns the string form of the selected type, which is one of the three constants added in
     * the constructor or the type passed in.
     */
    public String getType() {
        return typeCombo.getSelectedItem().toString();
    }
}
