/*
 * Lists user accounts in a table, with buttons to add a user and to edit the selected one.
 * populate fetches the accounts through AdminUtil in a worker and caches them in userInfoArray,
 * and the inner UserTableModel reads rows straight from that array. Adding a user or saving an
 * edit repopulates the table. When the logged-in user edits their own account, registered
 * AdminListeners are told to re-login after a password change, or that admin rights changed after
 * a save that leaves the user an admin.
 */
package bd.nexus.admin;

import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.UserInfo;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nLabels;
import bd.uiutil.UIResources;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import legacy.bd.aui.AuiTable;

import net.miginfocom.swing.MigLayout;

public class UsersPanel extends JPanel {

    public static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
    public static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
    public static final ImageIcon editIcon = UIResources.loadIcon("edit.png");

    private Window parent;

    private UserTableModel userTablemodel;

    /**
     * Starts empty and is replaced whole by each populate. The table model indexes into this
     * array, so it must be swapped before fireTableDataChanged.
     */
    private UserInfo[] userInfoArray; // cached list

    JButton plus;
    JButton edit;
    AuiTable tbl;

    UsersPanel(Window parent) {
        this.parent = parent;
        userInfoArray = new UserInfo[0];
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout("fill", "", ""));
        userTablemodel = new UserTableModel();
        tbl = new AuiTable(userTablemodel);
        tbl.getTable().setColumnControlVisible(false);
        add(tbl, "span,grow,wrap");

        plus = new JButton(plusIcon);
        plus.setToolTipText("Add User");
        edit = new JButton(editIcon);
        edit.setToolTipText("Modify User");

        add(plus);
        add(edit);

        plus.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                userTablemodel.addNewUser();
            }
        });

        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                userTablemodel.editUser(tbl.getTable().getSelectedRows());
            }
        });


        // Edit is usable only when exactly one row is selected, and is disabled with zero or
        // several rows selected.
        tbl.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedRows = tbl.getTable().getSelectedRows().length;
                edit.setEnabled(selectedRows == 1);
            }
        });
    }

    public void populate() {
        // Returns without loading when NexusUser.user().isBiodiscovery() is true, leaving the
        // table as it was.
        if (NexusUser.user().isBiodiscovery()) {
            return;
        }
        new BdProgresslessWorker<UserInfo[]>() {
            @Override
            protected UserInfo[] build() {
                return AdminUtil.listUsers(NexusUser.user());
            }

            @Override
            protected void use(UserInfo[] users) {
                // The selection is read before fireTableDataChanged, which resets the table's
                // selection, and is then restored and clamped to the new row count. For example,
                // row 5 with 3 users becomes row 2, no selection becomes row 0, and an empty list
                // leaves nothing selected.
                int row = tbl.getTable().getSelectedRow();
                userInfoArray = users;
                userTablemodel.fireTableDataChanged();
                if (row < 0) row = 0;
                if (row >= tbl.getTable().getRowCount()) row = tbl.getTable().getRowCount() - 1;
                if (row >= 0) tbl.getTable().setRowSelectionInterval(row, row);
            }
        }.start();


    }

    public static interface AdminListener {
        public void adminChanged();

        public void relogin(String user, String pwd);
    }

    /**
     * Listeners are kept in a HashSet, so notification order is unspecified and adding the same
     * listener twice has no effect.
     */
    final Set<AdminListener> adminListeners = new HashSet<AdminListener>();

    public void addAdminListener(AdminListener l) {
        adminListeners.add(l);
    }

    void fireRelogin(String user, String pwd) {
        for (AdminListener l : adminListeners) l.relogin(user, pwd);
    }

    void fireAdminChange() {
        for (AdminListener l : adminListeners) l.adminChanged();
    }

    private class UserTableModel extends AbstractTableModel {
        private final String[] columns = new String[]{
                I18nLabels.translate("userInfoPanel.Username"),
                I18nLabels.translate("userInfoPanel.RealName"),
                I18nLabels.translate("userInfoPanel.Email"),
                I18nLabels.translate("userInfoPanel.Status")};

        private static final String ACTIVE = "Active";
        private static final String INACTIVE = "Inactive";

        @Override
        public int getRowCount() {
            return userInfoArray.length;
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return columns[columnIndex];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            UserInfo userInfo = userInfoArray[rowIndex];
            switch (columnIndex) {
                case 0:
                    return userInfo.username();
                case 1:
                    return userInfo.realname();
                case 2:
                    return userInfo.email();
                case 3:
                    // Status 1 shows as Inactive and every other value shows as Active, matching
                    // UserInfoPanel.setStatus.
                    return userInfo.status() == 1 ? INACTIVE : ACTIVE;
                default:
                    return null;
            }
        }

        public void addNewUser() {
            // The list is fetched again only when the create dialog reports success.
            boolean success = new CreateUserPanel(parent).showDialog();
            if (success) UsersPanel.this.populate();
        }

        private boolean isCurrentUser(final UserInfo userInfo) {
            // Matches the exact username against the logged-in user's name.
            return userInfo.username().equals(NexusUser.user().name());
        }

        private void editUser(int selectedRows[]) {
            if (selectedRows.length == 0) return;
            // Only the first selected row is used. It is converted through tbl.viewToModel before
            // indexing the cached array, which is in model order.
            final UserInfo userInfo = userInfoArray[tbl.viewToModel(selectedRows[0])];
            EditUserPanel editUserPanel = new EditUserPanel(
                    parent,
                    userInfo.username(),
                    userInfo.realname(),
                    userInfo.email(),
                    userInfo.privileges(), userInfo.status()) {
                @Override
                protected void exitDialog() {
                    // After the base dialog closes, a save to the logged-in user's own account
                    // re-checks admin status in a worker. Listeners are notified only if that user
                    // is still an admin.
                    super.exitDialog();
                    // we want to enable the nexus admin interface without
                    // the user having to re-login
                    if (saved && isCurrentUser(userInfo)) {
                        new BdProgresslessWorker<Boolean>() {
                            @Override
                            protected Boolean build() {
                                return NexusUser.user().adminStore().isAdmin();
                            }

                            @Override
                            protected void use(Boolean isAdmin) {
                                if (isAdmin) fireAdminChange();
                            }
                        }.start();
                    }
                }

                @Override
                protected void pwdChanged(String user, String pwd) {
                    super.pwdChanged(user, pwd);
                    // Only a password change to the logged-in user's own account triggers a
                    // relogin with the new credentials.
                    if (isCurrentUser(userInfo)) {
                        fireRelogin(user, pwd);
                    }
                }
            };
            // A successful dialog reloads the whole list through populate.
            boolean success = editUserPanel.showDialog();
            if (success) UsersPanel.this.populate();
        }
    }
}
