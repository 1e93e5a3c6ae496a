package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.KbDialogManipulator;

/**
 * Tracks KB dialogs in progress, starting, finishing and looking them up by a type and event key.
 */
public interface KbProgressObserver
{
  public void kbProgressStart(KbProgressObserverKey observerKey, KbDialogManipulator kbDialogManipulator);
  public void kbProgressFinish(KbProgressObserverKey observerKey);
  public KbDialogManipulator getKbProgress(KbProgressObserverKey observerKey);
}
