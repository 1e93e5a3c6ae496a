package bd.nexus.view.cn.drilldown;

import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.TrackViewListener;

import java.awt.Dimension;

import legacy.bd.ui.continuous.ViewerPanel;

public abstract class AbstractTrack extends ViewerPanel
{
   private boolean isOpen;

   protected TrackView track;

   public AbstractTrack()
   {
   }

   public boolean isOpen()
   {
      return isOpen;
   }

   /**
    * Returns true only when the state actually changed; the preferred size is recomputed only
    * then.
    */
   public boolean setIsOpen(boolean value)
   {
      boolean valueChanged = false;

      if (isOpen != value)
      {
         isOpen = value;
         updatePreferredSize();
         valueChanged = true;
      }

      return valueChanged;
   }

   /**
    * Use this method to update graphics if data has changed.
    * Do not use this method for resizing, this will be handled in {@link #updatePreferredSize()}.
    */
   public void refresh()
   {
      // Override for specific refresh implementations.
   }

   public void setTrack(TrackView track)
   {
      this.track = track;
      // The listener mirrors the track view's visibility and open state onto this panel and
      // forwards refresh requests.
      track.addTrackViewListener(new TrackViewListener()
      {
         @Override
         public void trackViewChanged(TrackView t)
         {
            AbstractTrack.this.setVisible(t.isVisible());
            AbstractTrack.this.setIsOpen(t.isOpen());
         }

         @Override
         public void refresh()
         {
            AbstractTrack.this.refresh();
         }
      });

      // Syncs the initial open state, since the listener only reacts to later changes.
      setIsOpen(track.isOpen());
   }

   /**
    * Use this method to update preferred size, this will consequently also update the actual size after painting.
    * For instance, Use this method when the size of the track is defined by the data (i e one pixel per chromosome).
    * Do not use this method for repainting, this will be done in {@link #refresh()}.
    */
   public void updatePreferredSize()
   {
      // Override for update size implementations.
   }

   @Override
   public void setSize(Dimension size)
   {
      super.setSize(size);
   }


}
