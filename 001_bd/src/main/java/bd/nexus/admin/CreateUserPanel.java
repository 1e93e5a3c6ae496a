/*
 * Saves the form as a new account: performSave builds the attribute map, creates the user through
 * the signed-in user's admin store, then applies the chosen privileges.
 */
package bd.nexus.admin;

import bd.dbentities.io.UserInputException;
import bd.dbentities.util.MapUtil;
import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Panel for create user dialog
 */
public class CreateUserPanel extends AbstractUserPanel {
    CreateUserPanel(Window parent) {
       super(parent,true);
    }

    @Override
    protected String getTitle() {
        return "Add User";
    }

    @Override
    protected void performSave() {
        // With no signed-in user nothing is created, and the dialog exits without setting saved.
        if (NexusUser.user() != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(NexusUser.REALNAME(), userInfoPanel.getRealName());
            attributes.put(NexusUser.EMAIL(), userInfoPanel.getEmail());
            // Status is an int on the form but is stored as its decimal string, since the
            // attribute map holds only strings.
            attributes.put(NexusUser.STATUS(), Integer.toString(userInfoPanel.getStatus()));
            try {                
                NexusUser.user().adminStore().createUser(userInfoPanel.getUsername(),
                        userInfoPanel.getPassword(),
                        MapUtil.convertToScala(attributes));
                AdminUtil.updatePrivileges(NexusUser.user(), userInfoPanel.getUsername(), userInfoPanel.getPrivileges());
                // saved is set only after both the account and its privileges are written.
                saved = true;
            }
            catch (UserInputException uiex) {
                JOptionPane.showMessageDialog(dialog, uiex.getMessage());
                return;
            }                        
        }
        exitDialog();
    }

}
