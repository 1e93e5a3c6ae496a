/*
 * Abstract login screen drawn as a layered pane: a fixed background image with name and password
 * fields, an admin check box and a large "Log in" caption, all placed at absolute pixel positions.
 * Pressing Enter in either field, or clicking a rectangle over the caption, gathers the typed
 * values and passes them to the subclass's login method. Subclasses supply login and may call
 * clearPasswordField afterwards. The frame is used only for cursor changes and focus transfer.
 */
package bd.nexus;

import bd.uiutil.I18nMainFrameLabels;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public abstract class LoginLogoutPane extends JLayeredPane {

    private static final Font LOGIN_FONT = new Font("Serif", Font.PLAIN, 12);
    /**
     * Owning frame; its cursor switches to a hand over the button region, and it passes focus on
     * when Enter is pressed with one field empty.
     */
    private JFrame frame;
    private JTextField name;
    private JPasswordField pw;
    private JCheckBox loginAsAdmin;

    /**
     * Components are built and laid out here, so the pane is complete before the caller adds it
     * anywhere.
     */
    public LoginLogoutPane(JFrame frame) {
        this.frame = frame;
        initComponents();
    }

    public void clearPasswordField() {
        pw.setText("");
    }

    /**
     * Resets the frame cursor, which may still be the hand from hovering over the button region,
     * and passes the password on as a char array without turning it into a String here.
     */
    private void performLogin() {
        frame.setCursor(Cursor.getDefaultCursor());
        char[] password = pw.getPassword();
        login(name.getText(), password, (loginAsAdmin.isSelected()));
    }

    private void initComponents() {
        name = new JTextField(19);
        pw = new JPasswordField(19);
        loginAsAdmin = new JCheckBox(I18nMainFrameLabels.translate("Login as Admin"));

        name.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter in the name field logs in only when a password is already typed; otherwise
                // focus is passed on through the frame.
                if (pw.getPassword().length > 0) {
                    performLogin();
                } else {
                    frame.transferFocus();
                }
            }
        });

        name.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Typing exactly "admin" ticks the admin box when focus leaves the name field; a
                // box the user already ticked is never unticked here.
                loginAsAdmin.setSelected(loginAsAdmin.isSelected() || "admin".equals(name.getText()));
            }
        });

        pw.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Mirrors the name field: Enter logs in only when a name is present.
                if (name.getText().length() > 0) {
                    performLogin();
                } else {
                    frame.transferFocus();
                }
            }
        });

        pw.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Selecting everything on focus lets a retyped password replace the old one.
                pw.selectAll();
            }
        });

        layoutComponents();

    }

    /**
     * Called on the event thread with the name text, the raw password chars and the admin box
     * state; a click on the button region calls it even with empty fields, so empty values are for
     * the implementation to handle.
     */
    protected abstract void login(String userName, char[] password, boolean asAdmin);

    /**
     * The 435 by 555 size is set explicitly because the pane has no layout manager, which would
     * otherwise leave the label at zero size at the origin.
     */
    private JLabel createBackground() {
        ImageIcon loginIcon = UIResources.loadIcon("via_login.png");
        JLabel lbl = new JLabel(loginIcon);
        lbl.setSize(435, 555);
        lbl.setPreferredSize(new Dimension(435, 555));
        return lbl;
    }

    private JLabel createCopyrightLabel() {

        String copyrightText = "<html>&copy; 2023 Sample Vendor Corp. All Rights Reserved.</html>";
        JLabel crLabel = new JLabel(copyrightText);
        crLabel.setFont(LOGIN_FONT);
        crLabel.setSize(453, 20);
        crLabel.setHorizontalAlignment(SwingConstants.CENTER);

        return crLabel;
    }

    /**
     * Places the login fields over the background image; clicks in the drawn button region trigger the login.
     */
    private void layoutComponents() {
        // Click target in pane coordinates, 365 by 65 starting at (35,310); it lies over the
        // caption label drawn further down, so the pane itself acts as the button.
        final Rectangle buttonRegion = new Rectangle(35,310,365,65);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                int x = mouseEvent.getX();
                int y = mouseEvent.getY();
                if ( buttonRegion.contains(x,y)) {
                    performLogin();
                }
            }
        });
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if ( buttonRegion.contains(e.getPoint())) {
                    frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else {
                    // A null cursor makes the frame use its inherited cursor again once the
                    // pointer leaves the region.
                    frame.setCursor(null);
                }
            }
        });
        JLabel nameLabel = new JLabel(I18nMainFrameLabels.translate("Username") + ":");
        JLabel passwordLabel = new JLabel(I18nMainFrameLabels.translate("Password") + ":");
        Color labelColor = new Color(.56f, .56f, .56f);
        // With no layout manager, every child below needs an explicit size and location, or it
        // stays at zero size and does not show.
        setLayout(null);
        add(createBackground());

        nameLabel.setFont(LOGIN_FONT);
        nameLabel.setSize(nameLabel.getPreferredSize());
        nameLabel.setForeground(labelColor);
        // Rows are aligned by baseline: each component's top is the row's baseline y minus its own
        // baseline offset, so a label baseline of 12 on the 157 row puts the label top at 145,
        // level with the field text.
        int baseLine1 = nameLabel.getBaseline(nameLabel.getWidth(), nameLabel.getHeight());
        nameLabel.setLocation(76, 157-baseLine1);
        int preferredTextFieldWidth = 160;
        name.setSize(new Dimension(preferredTextFieldWidth, name.getPreferredSize().height));
        int baseLine2 = name.getBaseline(name.getWidth(),name.getHeight());
        name.setLocation(150,157-baseLine2);
        add(nameLabel);
        add(name);
        passwordLabel.setForeground(labelColor);
        passwordLabel.setFont(LOGIN_FONT);
        passwordLabel.setSize(nameLabel.getPreferredSize());
        passwordLabel.setLocation(79, 218-baseLine1);
        add(passwordLabel);
        pw.setLocation(150, 218-baseLine2);
        pw.setSize(new Dimension(preferredTextFieldWidth, pw.getPreferredSize().height));
        add(pw);
        loginAsAdmin.setOpaque(false);
        loginAsAdmin.setFocusPainted(false);
        loginAsAdmin.setForeground(labelColor);
        loginAsAdmin.setFont(LOGIN_FONT);
        loginAsAdmin.setSize(new Dimension(loginAsAdmin.getPreferredSize()));
        // Reuses the text field baseline so the box lines up under the fields on the 282 row.
        loginAsAdmin.setLocation(150, 282-baseLine2);
        add(loginAsAdmin);
        String translatedLogin = I18nMainFrameLabels.translate("Log in");
        JLabel loginButtonsLabel = new JLabel(translatedLogin);
        // A 36 point white caption inside the click region; the label has no mouse listener, so
        // clicks on it are delivered to the pane's listener.
        loginButtonsLabel.setFont(loginButtonsLabel.getFont().deriveFont(36f));
        loginButtonsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        loginButtonsLabel.setSize(new Dimension(380,75));
        loginButtonsLabel.setOpaque(false);
        loginButtonsLabel.setForeground(Color.WHITE);
        loginButtonsLabel.setLocation(25,316-baseLine2);
        add(loginButtonsLabel);

        // Layer 2 keeps every control above the background image, which was added at the default
        // layer.
        setLayer(pw, 2);
        setLayer(passwordLabel, 2);
        setLayer(nameLabel, 2);
        setLayer(name, 2);
        setLayer(loginAsAdmin, 2);
        setLayer(loginButtonsLabel, 2);


        JLabel copyright = createCopyrightLabel();
        copyright.setLocation(0, 445);
        add(copyright);
        setLayer(copyright, 2);
    }

}
