/*
 * Pairs an integer call with a mutable text label and supplies function objects that convert text
 * to such pairs and back.
 */
package bd.nexus.view.cn.drilldown;

import legacy.bd.util.Fun;

public class Classifier {
  public String label = "";
  public final int call;

  public Classifier(int call) {
      this.call = call;
  }

  public static Fun<String, Classifier> stringToClassifier() {
    return new Fun<String, Classifier>() { @Override public Classifier eval(String val) {
        // Text always becomes call 0, so a round trip keeps only the label.
        Classifier c = new Classifier(0);
        c.label = val;
        return c;
    } };
  }

  public static Fun<Classifier, String> classifierToString() {
    return new Fun<Classifier, String>() { @Override public String eval(Classifier val) {
        return val.label;
    } };
  }
}
