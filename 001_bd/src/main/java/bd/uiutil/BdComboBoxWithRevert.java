/*
 * Combo box that passes each selection change to a subclass hook on a later event-dispatch turn
 * and remembers the last accepted item, so a change can be undone with revert(). The notFire flag
 * swallows one action event: either the first one after construction, when notInitialFire is true,
 * or the one caused by revert.
 */
package bd.uiutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

public abstract class BdComboBoxWithRevert extends JComboBox
{
   private Object currentItem = null;
   private boolean notFire;
   
   abstract protected void processSelectionChangedEvent();
   
   public BdComboBoxWithRevert(ComboBoxModel comboBoxModel, boolean notInitialFire)
   {
      super(comboBoxModel);
      this.notFire=notInitialFire;
      addActionListener(new LocalActionListener());
   }
   
   public BdComboBoxWithRevert(Object[] objects, boolean notInitialFire)
   {
      super(objects);
      this.notFire=notInitialFire;
      addActionListener(new LocalActionListener());
   }
   
   public void revert()
   {
      // The flag is set before setSelectedItem so that the action event it triggers is recorded
      // without being handed to the hook again.
      notFire=true;
      if (this.currentItem != null)
         this.setSelectedItem(this.currentItem);
   }
   
   public boolean isIntitialChange()
   {
      return this.currentItem==null;
   }
   
   private class LocalActionListener implements ActionListener
   {
      public void actionPerformed(ActionEvent ae)
      {
         if (!notFire)
            SwingUtilities.invokeLater( new Runnable()
               {
                  public void run()
                  {
                     processSelectionChangedEvent();
                     // currentItem is updated only after the hook runs, so a revert() call made
                     // inside the hook still goes back to the previous item.
                     currentItem = getSelectedItem();
                  }

               });
         else
         {
            notFire=false;
            currentItem = getSelectedItem();
         }
      }
   }
}
