/*
 * Selectable track label that adds a click handler and a row of control buttons. initComps builds
 * the inherited children and starts the label deselected. It then attaches the mouse listener
 * chosen for the identifier to both the name component and the panel, and adds a 16 by 16 button
 * for each action the controls visitor returns. Selection is only a flag plus a background colour.
 * Dialog state changes are passed on to the shared controls.
 */
package bd.nexus.view.profileview.label;

import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.profileview.AggregateProfileViewSetting;
import bd.nexus.view.profileview.KbProfileDialogManager;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import legacy.bd.cgh.model.OrganismInfo;

import net.miginfocom.swing.MigLayout;

public class AggregateProfileTrackLabelWithMutators extends AggregateProfileTrackLabel {

     // Control size
     private static final int CONTROL_HEIGHT = 16;
     private static final int CONTROL_WIDTH = 16;
     /**
      * Light green marks selected labels; deselected labels are white, matching the parent's
      * background.
      */
     private static final Color SELECTED_COLOR = new Color(0.7f, 1.0f, 0.7f);

     private final ProfileIdentifierMouseChooser selectionMaker;
     private final ProfileLabelControls controls;

     private boolean isSelected = false;

     public AggregateProfileTrackLabelWithMutators(
          ProfileTrackIdentifier select,
          AggregateProfileLabelCoordinator coordinator,
          AggregateProfileViewSetting viewLayout,
          OrganismInfo organism,
          SampleDrillDownWindow.SampleLinkHandler linkHandler,
          KbProfileDialogManager dialogManager,
          ProfileLabelControls controls
     ) {
          super(select, viewLayout, organism, linkHandler, dialogManager);
          // The chooser receives both the coordinator and this label to build the click listener.
          this.selectionMaker = new ProfileIdentifierMouseChooser(coordinator, this);
          this.controls = controls;
     }

     @Override
     public void initComps() {
          super.initComps();

          setOpaque(true);

          // Start deselected
          setSelected(false);

          // Add click listener
          Optional<MouseListener> selectionListener = selectionObj.getProfileIdentifier().acceptVisitor(selectionMaker);
          // Swing delivers a click to the deepest component with mouse listeners, so the name
          // component needs its own copy for clicks on the name to count.
          selectionListener.ifPresent(l -> {
               trackNameComponent.addMouseListener(l);
               addMouseListener(l);
          });

          addControls();
     }

     private void addControls() {
          // Add controls from control menu
          List<Action> controlActions = selectionObj.getProfileIdentifier().acceptVisitor(this.controls);
          // With no actions no row is added, so the label gets no empty gap.
          if (!controlActions.isEmpty()) {
               // Specify gaps in mig constraints
               MigLayout controlLayout = new MigLayout("ins 0, gap 0");

               // Align buttons (left here)
               JPanel qControlsRow = new JPanel(controlLayout);
               qControlsRow.setOpaque(false);

               // Create buttons and add to panel
               for (Action controlAction : controlActions) {
                    // Create the button
                    JButton controlButton = new BorderlessIconButton(controlAction);

                    // Add to panel
                    qControlsRow.add(controlButton, "width " + CONTROL_WIDTH
                         + "!, height " + CONTROL_HEIGHT + "!");
               }

               // Add to label
               add(qControlsRow, "growx, height " + CONTROL_HEIGHT + "!");
          }
     }

     /**
      * Package-private so that the coordinator can filter its labels by selection.
      */
     boolean isSelected() {
          return isSelected;
     }

     /**
      * Changing selection here notifies nobody; only the coordinator's selectedProfileLabelChanged
      * broadcasts.
      */
     public void setSelected(boolean isSelected) {
          this.isSelected = isSelected;
          setBackground(isSelected ? SELECTED_COLOR : Color.WHITE);
     }

     @Override
     public void dialogStateChanged() {
          super.dialogStateChanged();
          // The parent handler runs first; then the shared controls are told of the change.
          controls.dialogStateChanged();
     }
}
