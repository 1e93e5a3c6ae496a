/*
 * Base panel for the labels beside profile tracks. It holds the track name, lays children out in
 * one left-aligned 140-pixel MigLayout column with a vertical gap of 2, and leaves initComps and
 * equality to subclasses.
 */
package bd.nexus.view.profileview.label;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AbstractAggregateProfileLabel extends JPanel {

     protected final String trackName;

     AbstractAggregateProfileLabel(String name) {
          super(new MigLayout("gapy 2", "[left,140!]"));
          this.trackName = name;
     }

     public abstract void initComps();
     public String getTrackName() {
          return trackName;
     }

     @Override
     public abstract boolean equals(Object obj);
     @Override
     public abstract int hashCode();
}
