/*
 * Lets the user name a new custom view: Save is enabled only while the text field is non-empty,
 * and a name already used by a built-in scope or an existing custom identifier is refused with an
 * error message. An accepted name is saved with all PrefSerializeCategory values under a new
 * UserDefinedIdentifier, becomes the PrefTree's current scope, and the navigation bar's view combo
 * is refreshed before the dialog closes.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.nexus.view.preferences.UserDefinedIdentifier;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AddCustomViewDialog extends JDialog
{
   PrefTree prefTree;
   TableNavigationBar navBar;
   public AddCustomViewDialog(PrefTree prefTree, TableNavigationBar navBar)
   {
      this.prefTree = prefTree;
      this.navBar = navBar;
      initComponents();
   }


   private void initComponents()
   {
      setResizable(false);
      setTitle("Add custom view");
      JPanel panel = new JPanel(new MigLayout("fill"));

      JTextField textField = new JTextField();
      textField.setMinimumSize(new Dimension(200, textField.getHeight()));
      JButton saveButton = new JButton("Save");
      JButton cancelButton = new JButton("Cancel");

      JPanel buttons = new JPanel();
      buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
      buttons.add(Box.createHorizontalGlue());
      buttons.add(saveButton);
      buttons.add(cancelButton);

      panel.add(new JLabel("Custom view name:"), "wrap");
      panel.add(textField, "grow, wrap");
      panel.add(buttons, "growx");


      setContentPane(panel);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      saveButton.setEnabled(false);

      // Save is re-checked after each key release, so it stays disabled while the field is empty.
      textField.addKeyListener(new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent e)
         {
            saveButton.setEnabled(!textField.getText().isEmpty());
         }
      });

      saveButton.addActionListener(evt ->
      {
         String name = textField.getText();
         // Both checks are needed: hasScopeForName covers built-in scope names and
         // hasCustomIdentifier covers views the user has already saved.
         if (!PrefStorageScope.hasScopeForName(name) && !prefTree.hasCustomIdentifier(name))
         {
            // Create a new scope and switch to that
            EnumSet<PrefSerializeCategory> categories = EnumSet.allOf(PrefSerializeCategory.class);
            UserDefinedIdentifier identifier = new UserDefinedIdentifier(name);
             // The view is saved before the scope switch, so the new scope already has stored
             // settings; the combo is refreshed last so it lists the new view.
             prefTree.doSave(identifier, categories, false);
             prefTree.setScope(identifier);

             prefTree.notifyDirtyChanged(categories);
             navBar.updateViewComboContent(prefTree);

             // Close Dialog
            dispose();
         }
         else
         {
            // The dialog stays open on a duplicate name so the user can pick another one.
            JOptionPane.showMessageDialog(this, "Settings name is already in use.", "Duplicate name", JOptionPane.ERROR_MESSAGE);
         }
      });

      cancelButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            dispose();
         }
      });

      // Only sizes the dialog; the caller has to make it visible.
      pack();
   }
}
