/*
 * Panel that opens itself in a modal dialog with current, new and confirm password fields. Every
 * edit re-runs checkButtons, which enables Change only for a consistent entry. Call showDialog
 * after construction and then read the getters, which return null when the dialog was canceled.
 */
package bd.nexus.admin;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class ChangePasswordDialog extends JPanel {

    private final Window parent;
    private JDialog dialog;
    private PasswordPanel infoPanel;
    private boolean canceled;
    /**
     * Buttons in the order of the actions given to createButtonPanel; getApplyButton relies on
     * Change being second.
     */
    private JButton[] buttons;
     
    public ChangePasswordDialog(Window parent) {
        this.parent = parent;
        initComponents();
    }    

    private JButton getApplyButton() {
        return buttons[1];
    }
    
    /**
     * Stores the created buttons in the buttons field, so a later call replaces the array that
     * getApplyButton reads.
     */
    public JPanel createButtonPanel(Action[] actions) {
        buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) buttons[i] = new JButton(actions[i]);
        return createButtonPanel(buttons);
    }

    public JPanel createButtonPanel(JComponent[] buttons) {
        JPanel buttonPanel = new JPanel(new MigLayout());
        for (int i = 0; i < buttons.length; i++) {
            buttonPanel.add(buttons[i], "align right");
        }
        // The trailing FlowLayout holds the button row against the right edge of the container.
        JPanel container = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        container.add(buttonPanel);
        buttonPanel.setOpaque(false);
        return container;
    }

    private void initComponents() {
        setLayout(new MigLayout("fillx", "", "[top][bottom]"));
        infoPanel = new PasswordPanel();
        add(infoPanel, "growx, wrap push");        
        // Cancel must stay first and Change second, because getApplyButton returns buttons[1].
        JPanel buttonPanel = createButtonPanel(new Action[]{
                new AbstractAction("Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        canceled = true;
                        ChangePasswordDialog.this.dialog.dispose();
                    }
                },
                new AbstractAction("Change") {
                    public void actionPerformed(ActionEvent e) {
                        if (dataValidated()) {
                            canceled = false;
                            ChangePasswordDialog.this.dialog.dispose();
                        }                     
                    }
                }
            });
            add(buttonPanel, "growx");
            // Runs once after the fields exist, so Change starts disabled while every field is
            // empty.
            checkButtons();
    }

    private boolean dataValidated() {
        return true;
    }

    /**
     * Enables Change only when the current and new passwords are non-empty after trimming and the
     * new one equals the confirmation. For example " abc " and "abc" count as equal, while a new
     * password of only spaces keeps Change disabled.
     */
    private void checkButtons() {
        boolean enable = infoPanel.getCurrentPassword().length() > 0 && infoPanel.getPw1().length() > 0;
        if (enable) enable = infoPanel.getPw1().equals(infoPanel.getPw2());
        getApplyButton().setEnabled(enable);
    }
    
    /**
     * Three password fields, each with a listener that re-runs checkButtons on every insert,
     * removal or attribute change.
     */
    private class PasswordPanel extends JPanel {

        private JPasswordField currentPassword;
        private JPasswordField pwdField1;
        private JPasswordField pwdField2;

        PasswordPanel() {
            initComponents();
        }

        private void initComponents() {
            setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));
            String fieldConstraints = "height 27, growx, wrap";
            add(new JLabel("Current password"), "align right");
            currentPassword = new JPasswordField();
            add(currentPassword, fieldConstraints);
            currentPassword.getDocument().addDocumentListener(createDocumentListener());
            add(new JLabel("New password:"), "align right");
            pwdField1 = new JPasswordField();
            add(pwdField1, fieldConstraints);
            pwdField1.getDocument().addDocumentListener(createDocumentListener());
            pwdField2 = new JPasswordField();
            add(new JLabel("Confirm password:"), "align right");
            add(pwdField2, fieldConstraints);
            pwdField2.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }

                public void removeUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }

                public void changedUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }
            });
        }

        private DocumentListener createDocumentListener() {
            return new DocumentListener() {
                public void insertUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }

                public void removeUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }

                public void changedUpdate(DocumentEvent documentEvent) {
                    checkButtons();
                }
            };
        }

        /**
         * Trimmed copies of the field text, so surrounding spaces are never returned or compared.
         */
        private String getCurrentPassword() {
            return new String(currentPassword.getPassword()).trim();
        }
        
        private String getPw1() {
            return new String(pwdField1.getPassword()).trim();
        }

        private String getPw2() {
            return new String(pwdField2.getPassword()).trim();
        }
        
    }

    /**
     * Both getters return null after a cancel, so callers must check before use.
     */
    public String getCurrentPassword() {
        return canceled ? null : infoPanel.getCurrentPassword();
    }
    
    public String getNewPassword() {
        return canceled ? null : infoPanel.getPw1();
    }
    
    
    /**
     * canceled is reset to true first, so closing the dialog any way other than Change counts as a
     * cancel. The modal setVisible blocks until dispose, so the returned value is true when the
     * user canceled. Width follows the screen-relative size, while height keeps the packed value.
     */
    public boolean showDialog() {
        dialog = new JDialog(parent);
        canceled = true;
        dialog.setTitle("Change Password");
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.pack();
        UIUtil.addEscapeListener(dialog);
        // Enter presses Change, but only while checkButtons has it enabled.
        dialog.getRootPane().setDefaultButton(getApplyButton());
        Dimension size = DialogUtil.getHeightRelativeScreenSize(0.45f, 0.3f);
        dialog.setSize(new Dimension(size.width, dialog.getSize().height));
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        dialog.setModal(true);
        dialog.setVisible(true);
        return canceled;
    }
}
