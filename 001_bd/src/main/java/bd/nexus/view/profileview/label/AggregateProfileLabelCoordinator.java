/*
 * Tracks the selectable track labels and keeps the selection to labels that share one track name.
 * When a label reports a change, selectedProfileLabelChanged clears every label with a different
 * name and passes the remaining selected labels to each registered listener. selectProfile sets
 * the selection by name from outside, fires no listener, and can scroll the first matching row
 * into view. Other classes read the selection through getSelectedProfileLabels.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.profileview.ProfileTrackRowPanel;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class AggregateProfileLabelCoordinator {

     /**
      * Kept in insertion order. Removal relies on the labels' equals, which compares class, track
      * name and track identifier.
      */
     final ArrayList<AggregateProfileTrackLabelWithMutators> profileLabels = new ArrayList<>();
     final ArrayList<Consumer<List<AggregateProfileTrackLabelWithMutators>>> selectedChangeListeners = new ArrayList<>();

     public void addProfileLabel(AggregateProfileTrackLabelWithMutators profileLabel) {
          this.profileLabels.add(profileLabel);
     }

     public void removeProfileLabel(AggregateProfileTrackLabelWithMutators profileLabel) {
          this.profileLabels.remove(profileLabel);
     }

     public void clearProfileLabels() {
          profileLabels.clear();
     }

     public void addSelectedChangedListener(Consumer<List<AggregateProfileTrackLabelWithMutators>> listener) {
          selectedChangeListeners.add(listener);
     }

     public List<AggregateProfileTrackLabelWithMutators> getSelectedProfileLabels() {
          return profileLabels.stream()
               .filter(AggregateProfileTrackLabelWithMutators::isSelected)
               .collect(Collectors.toList());
     }

     // Updating & Selection Methods

     void selectedProfileLabelChanged(AbstractAggregateProfileLabel changedProfileLabel) {
          // Deselect others
          profileLabels.stream()
               .filter(pl -> !pl.getTrackName().equals(changedProfileLabel.getTrackName()))
               .forEach(pl -> pl.setSelected(false));

          // Broadcast change
          List<AggregateProfileTrackLabelWithMutators> selectedProfileLabels = getSelectedProfileLabels();
          // Every listener gets the same list instance, in registration order.
          selectedChangeListeners.forEach(cl -> cl.accept(selectedProfileLabels));
     }

     public void selectProfile(
          LinkedHashMap<AggregateProfileTrackLabel, ProfileTrackRowPanel> aggTrackComps,
          String profileName,
          boolean scrollToVisible
     ) {
          ProfileTrackRowPanel firstSelectedRowPanel = null;
          for (AggregateProfileTrackLabelWithMutators profileLabel : profileLabels) {
               boolean shouldBeSelected = profileLabel.getTrackName().equals(profileName);
               profileLabel.setSelected(shouldBeSelected);
               if (shouldBeSelected && firstSelectedRowPanel == null) {
                    // The map is keyed by AggregateProfileTrackLabel, so the lookup uses that
                    // class's equals and hashCode. A label missing from the map leaves
                    // firstSelectedRowPanel null, and the next matching label is tried instead.
                    firstSelectedRowPanel = aggTrackComps.get(profileLabel);
               }
          }
          if (scrollToVisible && firstSelectedRowPanel != null) {
               scrollRowPanelToVisible(firstSelectedRowPanel);
          }
     }

     /**
      * Scrolls to the selected row panel in the containing view, without feedback
      *
      * @param rowPanel The row panel to scroll into view
      */
     private void scrollRowPanelToVisible(ProfileTrackRowPanel rowPanel) {
          // invokeLater runs the scroll after the events already queued on the Swing event thread.
          SwingUtilities.invokeLater(() -> rowPanel.scrollRectToVisible(new Rectangle(rowPanel.getSize())));
     }
}
