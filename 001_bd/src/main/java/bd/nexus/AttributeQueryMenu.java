/*
 * Shows a "Sample Attributes" drop-down built from the factor names and labels of the chosen
 * sample types. Each checked attribute/label pair adds a clause to the query string.
 * updateFromSampleTypes rebuilds the menu, giving each attribute a submenu of label checkboxes.
 * getProp caches one property per pair in allProps, so a checked state carries over across
 * rebuilds. A change to any cached property notifies the registered AttributeQueryChangeListeners
 * in order. getAttributesAsMap and setFromMap save and restore the selection.
 */
package bd.nexus;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.MultiselectionBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AttributeQueryMenu extends JPanel {
  /**
   * Starts disabled, and updateFromSampleTypes enables it only once some attribute has labels.
   */
  private final MultiselectionBox attributes = new MultiselectionBox.Menu("Sample Attributes");
  private Font menuFont;
  private List<AttributeQueryChangeListener> changeListeners;
  /**
   * An attribute label pair can appear twice
   * in 'props' and 'queryProps'.
   * It can appear in 'props' alone if the attribute belongs
   * to a custom attribute type that is exactly one custom attribute long.
   * We do this, because then we turn that single custom attribute into a checkbox,
   * not a submenu with one checkbox in it.
   * 
   * It will appear in 'queryProps' alone (not 'props') if it is inside a custom attribute type
   * that has more than one custom attribute.
   * 
   * We use this code to save attribute menu selections for queries
   */
  private final Map<String, NewHomePanel.AttributeProperty> allProps = new HashMap<String, NewHomePanel.AttributeProperty>();
  /**
   * Top-level menu entries, one per attribute submenu. queryProps holds the label checkboxes whose
   * state builds the query.
   */
  private final List<NamedProperty<Boolean>> props = new ArrayList<NamedProperty<Boolean>>();
  private final List<NewHomePanel.AttributeProperty> queryProps = new ArrayList<NewHomePanel.AttributeProperty>();
  
  public AttributeQueryMenu(Font font) {
    changeListeners = new ArrayList<AttributeQueryChangeListener>();
    menuFont = font;
    
    setLayout(new BorderLayout());
    add(attributes);
    attributes.setEnabled(false);
  }
  
  /**
   * CancerTypeQueryMenu also uses this method. It gives the label an underlined, blue, hand-cursor
   * look so it reads as a link.
   */
  public static void stylizeChooserComponents(JCheckBox check, JLabel label, Font font) {
    check.setFont(font);
    Map<TextAttribute,Integer> fontAttributes = new HashMap<>();
    fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    label.setFont(font.deriveFont(fontAttributes));
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.setForeground(new Color(54,95,145));
  }
  
  /**
   * Held in a field so it keeps a strong reference to the listener that getProp registers through
   * addWeakListener.
   */
  final Property.Listener<Boolean> listener = new Property.Listener<Boolean>() {
    public void onChange(Boolean oldValue, Boolean newValue) {
      fireAttributeQueryChanged();
    }
  };
  
  private NewHomePanel.AttributeProperty getProp(String attribute, String label) {
    // The NUL separator keeps pairs like ("a","bc") and ("ab","c") from sharing a key.
    String key = attribute + "\0" + label;
    NewHomePanel.AttributeProperty result = allProps.get(key);
    // A pair is created and given the listener only once, and later rebuilds return the same
    // object with its checked state.
    if (result == null) {
      result = new NewHomePanel.AttributeProperty(attribute,label);
      result.addWeakListener(listener);
      allProps.put(key, result);
    }
    return result;
  }
  
  public String getQuery() {
    return attributeMapToQueryString(getAttributesAsMap());
  }
  
  /**
   * For {"Sex":["F","M"]}, this returns AttributeProperty.getQuery("Sex","F"), a space, then the
   * "M" clause. Entries are joined by spaces in the map's iteration order, and an empty map gives
   * an empty string.
   */
  public static String attributeMapToQueryString(Map<String,List<String>> attributeMap) {
    return attributeMap.entrySet().stream()
        .map(entry-> {
          return entry.getValue().stream().map(v->{
            return NewHomePanel.AttributeProperty.getQuery(entry.getKey(),v);
          }).collect(Collectors.joining(" "));
        }).collect(Collectors.joining(" "));
  }
  
  /**
   * Groups the labels of checked properties by attribute. Attributes with nothing checked are
   * absent, so the result may be empty.
   */
  public Map<String,List<String>> getAttributesAsMap() {
    Map<String,List<String>> result = new HashMap<>();
    for (NewHomePanel.AttributeProperty p : queryProps) {
      if (p.get()) {
        List<String> v = result.getOrDefault(p.attribute, new ArrayList<String>());
        v.add(p.label);
        result.put(p.attribute, v);
      }
    }
    return result;
  }
  
  /**
   * Every known label not listed in the map is unchecked, including all labels of attributes
   * missing from the map.
   */
  public void setFromMap(Map<String,List<String>> map) {
    for (NewHomePanel.AttributeProperty p : queryProps) {
      if (map.containsKey(p.attribute)) {
        List<String> savedValues = map.get(p.attribute);
        p.set(savedValues.contains(p.label));
      } else {
        p.set(false);
      }
    }
  }
  
  public void updateFromSampleTypes(List<SampleTypeModel> selected) {
    // Attribute names are keyed case-insensitively, so names differing only in case merge into one
    // sorted entry. allLabels maps each label to the attributes that use it.
    Map<String, String[]> allAttrs = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);
    Map<String, Set<String>> allLabels = new TreeMap<String, Set<String>>();
    for (SampleTypeModel x : selected) {
      for (String fac : x.getFactorNames()) {
        String[] labels = x.getFactorLabels(fac);
        // Factors with null or empty labels get no menu entry.
        if (labels != null && labels.length > 0) {
          for (String label : labels) {
            Set<String> attrs = allLabels.get(label);
            if (attrs == null) {
              attrs = new HashSet<String>();
              allLabels.put(label, attrs);
            }
            attrs.add(fac);
          }

          allAttrs.put(fac, merge(allAttrs.get(fac), labels));
        }
      }
    }

    // Only the lists are cleared. allProps keeps the cached properties, so earlier selections
    // return when an attribute reappears.
    props.clear();
    queryProps.clear();
    for (Map.Entry<String, String[]> ent : allAttrs.entrySet()) {
      boolean needsSubmenu = true;
      // needsSubmenu is always true, so every attribute gets its own submenu;
      // the flat-checkbox branch below is never taken.
      if (!needsSubmenu) {
        for (String x : ent.getValue()) {
          Set<String> all = allLabels.get(x);
          if (all.size() > 1) {
            // the label x appears in more than one attribute, so create a submenu
            needsSubmenu = true;
            break;
          } else {
            NewHomePanel.AttributeProperty prop = getProp(ent.getKey(), x);
            props.add(prop);
            queryProps.add(prop);
          }
        }
      }
      if (needsSubmenu) {
        final List<NewHomePanel.AttributeProperty> subProps = new ArrayList<NewHomePanel.AttributeProperty>();
  
        // Builds a submenu named after the attribute with one checkbox per label, and adds all of
        // them to queryProps.
        final MultiselectionBox subMenu = new MultiselectionBox.Menu(ent.getKey());
        subMenu.setBorder(new EmptyBorder(0, subMenu.getLeftMargin(), 0, 0));
        for (String x : ent.getValue()) {
          subProps.add(getProp(ent.getKey(), x));
        }
        queryProps.addAll(subProps);
        subMenu.setProperties(subProps.toArray(new NamedProperty[0]));
  
        // Puts the submenu into the parent menu as one entry. createUI registers the forwarding
        // change listener only on its first call, and the entry counts as selected when any label
        // in it is checked.
        NamedProperty<Boolean> p = new MultiselectionBox.CustomProperty(ent.getKey(), false) {
          ChangeListener changeListener;
  
          @Override
          public JComponent createUI(final MultiselectionBox in) {
            if (changeListener == null) {
              changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                  in.customPropertyChanged();
                }
              };
              subMenu.addWeakChangeListener(changeListener);
            }
            return subMenu;
          }
  
          @Override
          public boolean isSelected() {
            return subMenu.getSelectedCount() > 0;
          }
        };
        props.add(p);
      }
    }
    attributes.setProperties(props.toArray(new NamedProperty[0]));
    // Disabled when no selected sample type has labelled factors.
    attributes.setEnabled(props.size() > 0);
  }

  /**
   * Returns labels itself when strings is null. Otherwise it keeps strings' order and appends
   * unseen labels, so ["a","b"] and ["b","c"] give ["a","b","c"]. When the union is as long as
   * labels, toArray copies it into the labels array and returns that array.
   */
  private String[] merge(String[] strings, String[] labels) {
    if (strings == null) {
      return labels;
    }
    List<String> r = new ArrayList<>();
    for (String x : strings) {
      r.add(x);
    }
    for (String y : labels) {
      if (!r.contains(y)) {
        r.add(y);
      }
    }
    return r.size() == labels.length ? r.toArray(labels) : r.toArray(new String[r.size()]);
  }

  /**
   * Listeners run synchronously in the order they were added.
   */
  private void fireAttributeQueryChanged() {
    for (AttributeQueryChangeListener l : changeListeners) {
      l.attributeQueryChanged();
    }
  }
  
  public static interface AttributeQueryChangeListener {
    public void attributeQueryChanged();
  }
  
  public void addAttributeQueryChangeListener(AttributeQueryChangeListener qChangeListener) {
    changeListeners.add(qChangeListener);
  }
}
