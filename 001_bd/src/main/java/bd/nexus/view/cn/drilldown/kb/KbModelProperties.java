package bd.nexus.view.cn.drilldown.kb;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.adapter.JavaBeanIntegerPropertyBuilder;
import javafx.beans.property.adapter.JavaBeanObjectPropertyBuilder;
import javafx.beans.property.adapter.JavaBeanStringPropertyBuilder;
import javafx.beans.property.adapter.ReadOnlyJavaBeanObjectPropertyBuilder;

/**
 * Base for the JavaFX property sets that back KB entry forms. It extracts a data object from the
 * model through getData and exposes the label, classification, note and interpretation fields as
 * properties. These properties are built with JavaBean adapters, so reading or setting them goes
 * through the bean's own getters and setters. The helper factories let subclasses bind further
 * fields the same way, on either the model or the data object.
 */
public abstract class KbModelProperties<T, D>
{
  final T model;
  final D data;
  private final StringProperty labelProperty;
  private final StringProperty classificationProperty;
  private final StringProperty noteProperty;
  private final StringProperty interpretationProperty;

  KbModelProperties(T model) throws NoSuchMethodException
  {
    this.model = model;
    // getData is called from this constructor, before any subclass field is set, so
    // implementations must depend only on the argument passed in.
    this.data = getData(model);

    // These four are bound to the extracted data object, not to the model itself.
    labelProperty = createStringProperty(data, "label");
    classificationProperty = createStringProperty(data, "classification");
    noteProperty = createStringProperty(data, "note");
    interpretationProperty = createStringProperty(data, "interpretation");
  }

  abstract D getData(T dto);

  /**
   * Throws NoSuchMethodException when the bean has no matching getter or setter for the name.
   */
  StringProperty createStringProperty(Object bean, String name) throws NoSuchMethodException
  {
    return JavaBeanStringPropertyBuilder.create().bean(bean).name(name).build();
  }

  IntegerProperty createIntegerProperty(Object bean, String name) throws NoSuchMethodException
  {
    return JavaBeanIntegerPropertyBuilder.create().bean(bean).name(name).build();
  }

  @SuppressWarnings("unchecked")
  <P> ObjectProperty<P> createObjectProperty(Object bean, String name) throws NoSuchMethodException
  {
    // The cast is unchecked: the property's actual type comes from the bean's getter, not from P.
    return (ObjectProperty<P>) JavaBeanObjectPropertyBuilder.<P>create().bean(bean).name(name).build();
  }

  <P> ReadOnlyObjectProperty<P> createReadOnlyObjectProperty(Object bean, String name) throws NoSuchMethodException
  {
    // Needs only a getter, for fields the form shows but must not write back.
    return ReadOnlyJavaBeanObjectPropertyBuilder.<P>create().bean(bean).name(name).build();
  }

  public T getModel()
  {
    return model;
  }

  public D getData()
  {
    return data;
  }

  public StringProperty getLabelProperty()
  {
    return labelProperty;
  }

  public StringProperty getClassificationProperty()
  {
    return classificationProperty;
  }

  public StringProperty getNoteProperty()
  {
    return noteProperty;
  }

  public StringProperty getInterpretationProperty()
  {
    return interpretationProperty;
  }

}
