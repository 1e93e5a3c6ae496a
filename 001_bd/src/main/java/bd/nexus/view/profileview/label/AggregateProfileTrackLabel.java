/*
 * Panel beside one aggregate profile track. It shows a close button, the profile name, the track's
 * event type, its sample count, its similarity and, when the identifier yields one, a status
 * label. The constructor only prepares the name and status makers; the child components exist once
 * initComps has run. After that, updateOnEntry refreshes the count and similarity from an
 * AggregateProfileEntry. The close button removes this track's identifier from the shared view
 * setting and fires a selection change.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.AggregateProfileEntry;
import bd.nexus.view.profileview.AggregateProfileViewSetting;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.UIResources;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import legacy.bd.cgh.model.OrganismInfo;

public class AggregateProfileTrackLabel extends AbstractAggregateProfileLabel implements KbProfileDialogManager.ProfileDialogStateListener {

     // Constants
     private final ImageIcon CLOSE_ICO = UIResources.loadIcon("close.png");

     // Selection Properties
     protected final ProfileTrackIdentifier selectionObj;
     private final AggregateProfileViewSetting viewLayout;

     // Component Makers
     final ProfileLabelNameMaker nameMaker;
     private final ProfileStatusLabelMaker statusMaker;

     // Component Fields
     JComponent trackNameComponent;
     private JLabel typeLabel;
     private JLabel countLabel;

     // Data Members
     private double similarity = Double.NaN;
     /**
      * similarity stays NaN, and this label stays empty, until an entry with a valid similarity
      * arrives; getSimilarity returns the stored value.
      */
     private JLabel similarityLabel;

     public AggregateProfileTrackLabel(
          ProfileTrackIdentifier select,
          AggregateProfileViewSetting viewLayout,
          OrganismInfo organism,
          SampleDrillDownWindow.SampleLinkHandler linkHandler,
          KbProfileDialogManager dialogManager
     ) {
          // The track name is the profile name, so different event-type tracks of one profile
          // share it. equals and hashCode add selectionObj to tell them apart.
          super(select.getProfileIdentifier().getName());
          selectionObj = select;

          this.viewLayout = viewLayout;
          nameMaker = new ProfileLabelNameMaker(
               trackName,
               getFont(),
               organism,
               linkHandler,
               dialogManager
          );
          statusMaker = new ProfileStatusLabelMaker();
     }

     /**
      * Children are added top to bottom: close button, name, type, count and similarity. An empty
      * pushy label then takes the spare height, so a status component, if the status visitor
      * supplies one, sits at the bottom.
      */
     @Override
     public void initComps() {
          setOpaque(true);
          setBackground(Color.WHITE);

          // Add delete button
          JButton closeButton = new BorderlessIconButton(CLOSE_ICO);
          closeButton.addActionListener(e -> {
               viewLayout.removeSelection(selectionObj);
               viewLayout.fireSelectionChange();
          });
          add(closeButton, "dock north, left, height 10!, width 10!");

          //Name label
          trackNameComponent = selectionObj.getProfileIdentifier().acceptVisitor(nameMaker);
          // The visitor picks the name component that suits the identifier's concrete kind.
          add(trackNameComponent, "wrap");

          addSubLabels();

          // Add push for status info
          add(new JLabel(), "pushy, wrap");

          // Add status info
          selectionObj.getProfileIdentifier().acceptVisitor(statusMaker).ifPresent(status -> add(status, "wrap"));
     }

     private void addSubLabels() {
          //Type label
          typeLabel = new JLabel(selectionObj.getType().getDisplayString());
          add(typeLabel, "wrap");

          //Count label
          countLabel = new JLabel("Loading...");
          // Shows "Loading..." until updateOnEntry supplies a count for this label's own event
          // type.
          add(countLabel, "wrap");

          //Similarity label
          similarityLabel = new JLabel();
          add(similarityLabel, "wrap");
     }

     public ProfileEventType getSelectedType() {
          return selectionObj.getType();
     }

     public void updateOnEntry(AggregateProfileEntry entry) {
          // Updates the sample count
          updateSampleCount(entry.getSampleCount(selectionObj.getType()));

          // Updates the similarity, if valid
          if (entry.isSimilarityValid()) {
               // An invalid similarity leaves the previous value and text in place.
               updateSimilarity(entry);
          }
     }

     private void updateSampleCount(int count) {
          // Guards against calls made before initComps has created the label.
          if (countLabel != null) {
               countLabel.setText(count + " samples");
          }
     }

     private void updateSimilarity(AggregateProfileEntry entry) {
          similarity = entry.getSimilarity();

          // Example: an entry with both CN and SNP data and similarity 0.8 shows "Similarity
          // (CNV+AOH): 0.8". The default NumberFormat uses the locale's separators and keeps at
          // most three fraction digits.
          String labelText = (entry.hasCnData() && entry.hasSnpData()) ? "Similarity (CNV+AOH): " : "Similarity: ";
          similarityLabel.setText(labelText + NumberFormat.getInstance().format(similarity));
     }

     public ProfileTrackIdentifier getTrackIdentifier() {
          return selectionObj;
     }

     public double getSimilarity() {
          return similarity;
     }

     @Override
     public boolean equals(Object obj) {
          if (obj != null && this.getClass().equals(obj.getClass())) {
               AggregateProfileTrackLabel that = (AggregateProfileTrackLabel) obj;
               return Objects.equals(this.trackName, that.trackName) && Objects.equals(this.selectionObj, that.selectionObj);
          }
          return false;
     }

     @Override
     public int hashCode() {
          return Objects.hash(this.getClass(), this.trackName, this.selectionObj);
     }

     @Override
     public void dialogStateChanged() {

     }
}
