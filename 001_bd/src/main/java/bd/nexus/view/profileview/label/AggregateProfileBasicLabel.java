/*
 * Plain label panel that shows its track name in bold 14-point text, and equals another only if
 * class and track name match.
 */
package bd.nexus.view.profileview.label;

import java.awt.Font;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class AggregateProfileBasicLabel extends AbstractAggregateProfileLabel {

     public AggregateProfileBasicLabel() {
          this("");
     }

     public AggregateProfileBasicLabel(String name) {
          super(name);
     }

     @Override
     public void initComps() {
          setOpaque(false);
          // The no-argument constructor passes an empty name, which yields a transparent panel
          // with no children.
          if (!trackName.isEmpty()) {
               Font h1 = getFont().deriveFont(Font.BOLD, 14f);

               JComponent trackNameComponent = new JLabel(trackName);
               trackNameComponent.setToolTipText(trackName);
               trackNameComponent.setFont(h1);

               add(trackNameComponent, "width 140!");
          }
     }

     @Override
     public boolean equals(Object obj) {
          // Requiring the exact same class keeps subclass and base instances unequal, which
          // matches hashCode mixing in getClass().
          if (obj != null && this.getClass().equals(obj.getClass())) {
               AggregateProfileBasicLabel that = (AggregateProfileBasicLabel) obj;
               return Objects.equals(this.trackName, that.trackName);
          }
          return false;
     }

     @Override
     public int hashCode() {
          return Objects.hash(getClass(), trackName);
     }
}
