/*
 * Adds the genomic event fields (region id, chromosome, start, end and event text) to the shared
 * KB property set. These fields are JavaFX properties bound through JavaBean adapters, so edits in
 * the UI write straight into the dto. Unlike the label, classification, note and interpretation
 * properties of the base class, they are bound to the dto itself rather than to its extracted data
 * object.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.KbId;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public abstract class EventKbModelProperties<T, D> extends KbModelProperties<T, D>
{
  private final ObjectProperty<KbId> regionIdProperty;
  private final StringProperty chrProperty;
  private final IntegerProperty startProperty;
  private final IntegerProperty endProperty;
  private final StringProperty eventProperty;
  
  /**
   * Throws NoSuchMethodException when the dto lacks bean accessors for any of the five names. The
   * super call runs first, so the base properties already exist here.
   */
  EventKbModelProperties(T dto) throws NoSuchMethodException
  {
    super(dto);

    regionIdProperty = createObjectProperty(dto, "regionId");
    chrProperty = createStringProperty(dto, "chr");
    startProperty = createIntegerProperty(dto, "start");
    endProperty = createIntegerProperty(dto, "end");
    eventProperty = createStringProperty(dto, "event");
  }

  public ObjectProperty<KbId> getRegionIdProperty()
  {
    return regionIdProperty;
  }

  public StringProperty getChrProperty()
  {
    return chrProperty;
  }

  public IntegerProperty getStartProperty()
  {
    return startProperty;
  }

  public IntegerProperty getEndProperty()
  {
    return endProperty;
  }

  public StringProperty getEventProperty()
  {
    return eventProperty;
  }

}
