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
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Form for gathering the information required to create or edit a user.
 */
public abstract class AbstractUserPanel extends JPanel {

    /**
     * The main panel.
     */
    protected UserInfoPanel userInfoPanel;

    /**
     * The parent UI component on top of which we will create the dialog.
     */
    private Window parent;

    /**
     * Flag that indicates if the information provided by the User has been saved
     */
    protected boolean saved;

    /**
     * Whether the dialog is for a new user.
     */
    private boolean isNew;

    /**
     * Modal Dialog
     */
    protected JDialog dialog;

    /**
     * Buttons for managing the user profile.
     */
    JButton[] buttons;

    /**
     * Base constructor.
     * @param parent parent window
     * @param isNew indicates a new user
     */
	AbstractUserPanel(Window parent, boolean isNew) {
        // The fields must be set before initComponents, which passes isNew to UserInfoPanel.
        this.parent = parent;
        this.isNew = isNew;
        initComponents();
    }


    /**
     * Creates the buttons based on the actions provided.
     * @param actions Array of actions that will be associated with the buttons
     * @return button panel
     */
    public JPanel createButtonPanel(Action[] actions) {
        // Replaces any earlier buttons array; showDialog relies on its order.
        buttons = new JButton[actions.length];
        for (int i = 0; i < actions.length; i++) {
            buttons[i] = new JButton(actions[i]);
        }
        return createButtonPanel(buttons);
    }


    /**
     * Create the panel that will contain the buttons for the panel
     * @param buttons buttons that will be added to the panel
     * @return button panel
     */
    public JPanel createButtonPanel(JComponent[] buttons) {

        JPanel buttonPanel = new JPanel(new MigLayout());
        for (int i = 0; i < buttons.length; i++) {
            buttonPanel.add(buttons[i], "align right");
        }
        // The trailing FlowLayout wrapper keeps the button group right-aligned whatever the
        // container's width.
        JPanel container = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        container.add(buttonPanel);
        buttonPanel.setOpaque(false);
        return container;
    }


    /**
     * Initializes the components of the panel.
     */
    private void initComponents() {
        // Layout Manager
        setLayout(new MigLayout("fillx", "", "[top][bottom]"));

        // Main panel with the input boxes
        userInfoPanel = new UserInfoPanel(isNew);
        add(userInfoPanel, "growx, wrap push");

        // Button panel
        JPanel buttonPanel = createButtonPanel(new Action[]{new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                saved = false;
                exitDialog();
            }
        }, new AbstractAction(getActionName()) {
            public void actionPerformed(ActionEvent e) {
                // Checks run in this order, so an empty field is reported before a password
                // mismatch.
                if (!userInfoPanel.isInputValid()) {
                    JOptionPane.showMessageDialog(dialog, "All fields are required.");
                } else if (!userInfoPanel.arePasswordFieldsEqual()) {
                    JOptionPane.showMessageDialog(dialog, "Passwords do not match.");
                } else {
                    performSave();
                }
            }
        }});

        add(buttonPanel, "growx");
    }



    /**
     * Forces to close the dialog
     */
    protected void exitDialog () {
        dialog.dispose();
    }

    //////////////////////////////////////////////////
    // API needed to be implemented by extensions   //
    //////////////////////////////////////////////////

    /**
     * Save operation that is applied by the save button action.
     */
    protected abstract void performSave();

    /**
     * Retrieves the name of the dialog.
     * @return name of the dialog that is associated with the main panel
     */
    protected abstract String getTitle();


    /**
     * Text that will be shown on the save button
     * @return name of the save button
     */
    protected String getActionName() {
        return getTitle();
    }




    /**
     * Blocks until the modal dialog closes and then returns saved; setModal and setVisible must
     * come last. The width is taken from the screen size and the height from the packed panel.
     */
    public boolean showDialog() {
        dialog = new JDialog(parent);
        UIUtil.addEscapeListener(dialog);
        dialog.setTitle(getTitle());
        dialog.getContentPane().add(this);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Enter triggers the save action, the second button created in initComponents.
        dialog.getRootPane().setDefaultButton(buttons[1]);
        dialog.pack();
        dialog.setSize(new Dimension(DialogUtil.getHeightRelativeScreenSize(0.45f, 0.30f).width, this.getSize().height));
        dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));
        dialog.setModal(true);
        dialog.setVisible(true);

        return saved;

    }


}
