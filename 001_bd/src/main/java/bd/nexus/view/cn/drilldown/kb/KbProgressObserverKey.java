package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.KbDialogType;

import java.util.Objects;

/**
 * Key for KB progress tracking made of a dialog type and an optional event id. Two keys are equal
 * when both parts match, with a null id matching only null.
 */
public class KbProgressObserverKey
{
  public final KbDialogType type;
  private final String eventId;

  public KbProgressObserverKey(KbDialogType type, String eventIdentifier)
  {
    this.type = type;
    this.eventId = eventIdentifier;
  }
  
  /**
   * Key with no event id, for dialogs that are tracked per type alone.
   */
  public KbProgressObserverKey(KbDialogType type)
  {
    this(type, null);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(type, eventId);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof KbProgressObserverKey)
    {
      KbProgressObserverKey that = (KbProgressObserverKey) obj;
      // Types are compared by reference; Objects.equals makes a null id equal only to another null
      // id.
      return type == that.type && Objects.equals(eventId, that.eventId);
    }

    return false;
  }
}
