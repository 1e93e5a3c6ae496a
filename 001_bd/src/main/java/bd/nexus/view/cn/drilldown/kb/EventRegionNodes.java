/*
 * Contract for the UI nodes that edit an event's region and event text. The nodes bind to the
 * model's properties, report whether the input can be submitted, and switch between editable and
 * read-only.
 */
package bd.nexus.view.cn.drilldown.kb;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

interface EventRegionNodes {
  ObservableBooleanValue canSubmit();
  
  void connectRegion(StringProperty chrProperty, IntegerProperty startProperty, IntegerProperty endProperty);

  void connectEvent(StringProperty eventProperty);

  Node[] makeRegionRowNodes();

  Node[] makeEventRowNodes();

  void setEditable(boolean indisputabilityChecked);
}
