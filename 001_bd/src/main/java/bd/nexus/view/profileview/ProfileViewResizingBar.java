/*
 * Lets the user drag a thin bar to change the height of one ProfileRowPanel, and rescales that
 * height from a slider position. The constructor registers one MouseAdapter on parentComp for
 * presses, releases and drags. A press inside the bar's bounds records the start y and the row's
 * manual height, each drag adds the y offset to that height, and release ends the drag.
 * freeMouseListener removes that adapter again; until it runs, parentComp keeps the listener and
 * through it this bar. rescaleHeight remembers the last slider position so that each new position
 * becomes a ratio.
 */
package bd.nexus.view.profileview;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A widget element to manually resize the heights of rows of comps which are managed by a MigLayout.  This
 * should be used as the first (i.e. upper-most) element in a series of components which should have their
 * heights changed in concert.
 */
class ProfileViewResizingBar extends JPanel {

     private static final int HEIGHT = 2;

     private final ProfileRowPanel targetRow;
     private final MouseAdapter mouseListener;
     private final MigLayout layoutManager;
     private final Component parentComp;
     /**
      * Slider position that the current row height corresponds to. It starts at 100, so the first
      * rescale treats the slider as a percentage of the current height.
      */
     private double lastTickPosition = 100;

     ProfileViewResizingBar(ProfileRowPanel targetRow, MigLayout layoutMan, Component parentComp) {
          this.targetRow = targetRow;
          this.layoutManager = layoutMan;
          this.mouseListener = getMotionListener();
          this.parentComp = parentComp;
          this.parentComp.addMouseListener(mouseListener);
          this.parentComp.addMouseMotionListener(mouseListener);

          setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
          setOpaque(true);
          setBackground(Color.BLACK);
     }

     void freeMouseListener() {
          parentComp.removeMouseListener(mouseListener);
          parentComp.removeMouseMotionListener(mouseListener);
     }

     /**
      * Fixes the bar at HEIGHT pixels, grows it across the full width and ends the MigLayout row
      * after it.
      */
     String makeMigConstraints() {
          return "growx, wrap, height " + HEIGHT + "!";
     }

     private MouseAdapter getMotionListener() {
          return new MouseAdapter() {

               // A value of -1 means no drag is in progress; a press inside the bar sets both
               // values together.
               private int lastY = -1;
               private int lastHeight = -1;

               @Override
               public void mousePressed(MouseEvent e) {
                    Rectangle r = ProfileViewResizingBar.this.getBounds();
                    // The event point is in parentComp's coordinates and is tested against the
                    // bar's bounds, so presses elsewhere on the parent start no drag.
                    if (r.contains(e.getPoint())) {
                         lastY = e.getY();
                         lastHeight = targetRow.getManualHeight();
                    }
               }

               @Override
               public void mouseReleased(MouseEvent e) {
                    if (lastY >= 0) {
                         lastY = -1;
                         lastHeight = -1;
                    }
               }

               @Override
               public void mouseDragged(MouseEvent e) {
                    if (lastY >= 0) {
                         // Example: a press at y 200 with manual height 80, then a drag to y 230,
                         // gives 30 + 80 = 110; dragging above the start point shrinks the row.
                         int newH = (e.getY() - lastY) + lastHeight;
                         targetRow.setHeight(newH, layoutManager);
                         targetRow.revalidate();
                    }
               }
          };
     }

     void rescaleHeight(int sliderPosition) {
          // Scales by the ratio to the previous position. A height of 60 at position 100, moved to
          // 150, gives 90; moving back to 100 gives 90 * 100 / 150 = 60.
          double newHeight = targetRow.getHeight() * sliderPosition / lastTickPosition;
          lastTickPosition = (double) sliderPosition;
          targetRow.setHeight((int) Math.round(newHeight), layoutManager);
          targetRow.revalidate();
     }
}
