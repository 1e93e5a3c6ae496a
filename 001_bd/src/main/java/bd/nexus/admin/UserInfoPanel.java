/*
 * Builds the form used to create or edit a user account: username, password with confirmation,
 * real name, email, active/inactive status, and one checkbox per available privilege. The isNew
 * flag, fixed at construction, decides which fields are editable. For an existing user the
 * username is locked, and the password fields stay read-only until the Change Password box is
 * ticked. Callers fill the form with the setters and then read it back through the getters,
 * isInputValid, arePasswordFieldsEqual, getPrivileges and getStatus.
 */
package bd.nexus.admin;

import bd.domainentities.core.NexusUser$;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Privilege$;
import bd.uiutil.I18nLabels;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class UserInfoPanel extends JPanel {
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JPasswordField passwordField2;
    private JTextField realnameField;
    private JTextField emailField;
    private boolean isNew;
    private JCheckBox resetPwdChkBox;
    /**
     * Maps each privilege to its checkbox and is filled in initComponents in the order of
     * availablePrivileges.
     */
    private Map<Privilege, JCheckBox> privilegeChkBoxes;

    private JRadioButton activeButton;
    private JRadioButton inActiveButton;

    UserInfoPanel(boolean isNew) {
        this.isNew = isNew;
        privilegeChkBoxes = new HashMap<>(10);
        initComponents();
        // New users default to active, while an existing user's status comes from setStatus.
        if (isNew) {
            activeButton.setSelected(true);
        }
    }

    private void initComponents() {
        setLayout(new MigLayout("", "[]5[grow]", "[]10[]"));

        String labelConstraints = "align right";
        String fieldConstraints = "height 27, growx, wrap";

        add(new JLabel(I18nLabels.translate("userInfoPanel.Username") + ":"), labelConstraints);
        usernameField = new JTextField();
        usernameField.setEditable(isNew);
        add(usernameField, fieldConstraints);

        add(new JLabel(I18nLabels.translate("userInfoPanel.Password") + ":"), labelConstraints);
        passwordField = new JPasswordField();
        passwordField.setEditable(isNew);
        if (isNew) {
            add(passwordField, fieldConstraints);
        } else {
            // split 2 puts the password field and the Change Password checkbox in the same cell.
            // The checkbox switches editability of both password fields together.
            add(passwordField, "height 27, growx, split 2");
            // resetPwdChkBox exists only for existing users and stays null when isNew is true.
            resetPwdChkBox = new JCheckBox(new AbstractAction("Change Password") {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    passwordField.setEditable(resetPwdChkBox.isSelected());
                    passwordField2.setEditable(resetPwdChkBox.isSelected());
                }
            });
            add(resetPwdChkBox, "wrap");
        }

        add(new JLabel(I18nLabels.translate("userInfoPanel.ReEnterPassword") + ":"), labelConstraints);
        passwordField2 = new JPasswordField();
        add(passwordField2, fieldConstraints);
        passwordField2.setEditable(isNew);

        add(new JLabel(I18nLabels.translate("userInfoPanel.RealName") + ":"), labelConstraints);
        realnameField = new JTextField();
        add(realnameField, fieldConstraints);

        add(new JLabel(I18nLabels.translate("userInfoPanel.Email") + ":"), labelConstraints);
        emailField = new JTextField();
        add(emailField, fieldConstraints);

        add(new JLabel(I18nLabels.translate("userInfoPanel.Status") + ":"), labelConstraints);

        //active
        activeButton = new JRadioButton(I18nLabels.translate("userInfoPanel.Active"));
        add(activeButton, "split 2");

        //inactive
        inActiveButton = new JRadioButton(I18nLabels.translate("userInfoPanel.Inactive"));
        add(inActiveButton, "wrap");

        ButtonGroup bg = new ButtonGroup();
        bg.add(activeButton);
        bg.add(inActiveButton);

        add(new JLabel(I18nLabels.translate("userInfoPanel.Privileges") + ":"), "wrap");
        for (Privilege priv : Privilege.availablePrivileges()) {
            JCheckBox cb = new JCheckBox(I18nLabels.translate(priv.displayName()));

            // The admin-operations privilege can only be toggled when the logged-in user is named
            // admin. For anyone else its box is shown disabled.
            if (priv == Privilege$.MODULE$.admin_operations() &&
                    !"admin".equals(NexusUser$.MODULE$.user().name())) {
                cb.setEnabled(false);
            }

            privilegeChkBoxes.put(priv, cb);
            add(cb, "span 2, wrap");
        }
    }

    public String getUsername() {
        return usernameField.getText().trim();
    }

    public String getPassword() {
        return String.valueOf(passwordField.getPassword());
    }

    public String getRealName() {
        return realnameField.getText().trim();
    }

    public String getEmail() {
        return emailField.getText().trim();
    }

    /**
     * Requires a non-blank trimmed username, real name and email. The password may be empty only
     * for an existing user whose Change Password box is unticked. The isNew test short-circuits
     * before the null checkbox of a new user is touched. The password is not trimmed, so a
     * password of only spaces counts as given.
     */
    public boolean isInputValid() {
        return !"".equals(this.getUsername()) &&
                (!isNew && !resetPwdChkBox.isSelected() || !"".equals(this.getPassword())) &&
                !"".equals(this.getRealName()) &&
                !"".equals(this.getEmail());
    }

    /**
     * Compares the untrimmed text of both fields, so two empty fields count as equal.
     */
    public boolean arePasswordFieldsEqual() {
        return getPassword().equals(String.valueOf(passwordField2.getPassword()));
    }

    public void setUsername(String username) {
        usernameField.setText(username);
        // For the admin account the admin-operations box is ticked and disabled, so that privilege
        // cannot be removed in the form.
        if ("admin".equals(username)) {
            JCheckBox cb = privilegeChkBoxes.get(Privilege.admin_operations());
            if (cb != null) {
                cb.setSelected(true);
                cb.setEnabled(false);
            }
        }
    }

    public void setRealname(String realname) {
        realnameField.setText(realname);
    }

    public void setEmail(String email) {
        emailField.setText(email);
    }

    public void setPrivilege(Privilege privilege, boolean value) {
        // Privileges without a checkbox are ignored.
        if (privilegeChkBoxes.containsKey(privilege)) {
            privilegeChkBoxes.get(privilege).setSelected(value);
        }
    }

    /**
     * The order follows the HashMap's key iteration, not the on-screen order.
     */
    public Privilege[] getPrivileges() {
        ArrayList<Privilege> result = new ArrayList<>(5);
        for (Privilege privilege : privilegeChkBoxes.keySet()) {
            if (privilegeChkBoxes.get(privilege).isSelected()) result.add(privilege);
        }
        Privilege[] arr = new Privilege[result.size()];
        for (int i = 0; i < result.size(); i++) {
            arr[i] = result.get(i);
        }
        return arr;
    }

    /**
     * Status 1 means inactive, and any other value, such as 0, selects active.
     */
    public void setStatus(int status) {
        if (status == 1) {
            inActiveButton.setSelected(true);
        } else {
            activeButton.setSelected(true);
        }
    }

    /**
     * Inverse of setStatus: returns 1 when Inactive is chosen and 0 otherwise, including when
     * neither button is selected.
     */
    public int getStatus() {
        return inActiveButton.isSelected() ? 1 : 0;
    }

    public void disableStatusChange() {
        activeButton.setEnabled(false);
        inActiveButton.setEnabled(false);
    }

}
