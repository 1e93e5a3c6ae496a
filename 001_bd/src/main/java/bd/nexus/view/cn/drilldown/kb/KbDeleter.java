package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.uiutil.fxcomponents.DialogUtil;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import javax.swing.SwingUtilities;

/**
 * Archives a KB entry after the user confirms, then closes the dialog and refreshes the approved
 * KB track for the entry's event kind. The subclasses only choose which remote archive call to
 * make, constitutional or oncology, for the stored region id. The remote call runs inside a
 * BdFxTask. On failure the error and dialog go to KbSubmitter's shared failure handling.
 */
public abstract class KbDeleter
{
  private final TracksController tracksController;
  private final EventKind eventKind;
  final KbId regionId;
  final RemoteKb remoteKb;

  KbDeleter(TracksController tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb)
  {
    this.tracksController = tracksController;
    this.eventKind = eventKind;
    this.regionId = regionId;
    this.remoteKb = remoteKb;
  }

  abstract void kbDelete();

  /**
   * Nothing happens unless the user answers Yes; a No or a dismissed dialog leaves the entry and
   * dialog untouched.
   */
  public void onDelete(Dialog<ButtonType> dialog)
  {
    boolean confirmed = showConfirmDelete();
    if (confirmed)
    {
      new BdFxTask<Void>()
      {
        @Override
        public Void call()
        {
          kbDelete();
          return null;
        }

        @Override
        protected void succeeded()
        {
          dialog.close();

          // The tracks controller is driven on the Swing event thread, so the refresh is posted
          // there after the dialog closes.
          SwingUtilities.invokeLater(() -> {
            tracksController.updateKbRegionTrack(eventKind, ApprovalStatus.APPROVED);
          });
        }

        @Override
        protected void failed()
        {
          Throwable t = getException();
          // Shares the submitter's failure handling, which receives the dialog so it can report
          // against it.
          KbSubmitter.handleFailure(t, dialog);
        }
      }.start();
    }
  }

  private boolean showConfirmDelete()
  {
    Optional<ButtonType> result = DialogUtil.showYesNoDialog("Delete", "Are you sure you want to delete this entry?");
    // An empty result, for example a dialog closed without a choice, counts as not confirmed.
    return result.isPresent() && result.get() == ButtonType.YES;
  }
  
  public static class ConstitutionalDeleter extends KbDeleter
  {
    public ConstitutionalDeleter(TracksController tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb)
    {
      super(tracksController, eventKind, regionId, remoteKb);
    }

    @Override
    void kbDelete()
    {
      remoteKb.archiveConstitutionalEvent(regionId);
    }
  }

  public static class OncologyDeleter extends KbDeleter
  {
    public OncologyDeleter(TracksController tracksController, EventKind eventKind, KbId regionId, RemoteKb remoteKb)
    {
      super(tracksController, eventKind, regionId, remoteKb);
    }

    @Override
    void kbDelete()
    {
      remoteKb.archiveOncologyEvent(regionId);
    }
  }
}
