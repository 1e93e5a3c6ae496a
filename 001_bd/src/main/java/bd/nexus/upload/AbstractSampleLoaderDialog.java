/*
 * Base for sample-loading dialogs: subclasses supply the table model, and this class builds SwingX
 * highlight predicates over it and holds shared icons, worker limit and sample-count message
 * templates.
 */
package bd.nexus.upload;

import bd.uiutil.UIResources;

import java.awt.Component;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public abstract class AbstractSampleLoaderDialog extends JDialog {
  protected static final ImageIcon plusIcon = UIResources.loadIcon("plus.png");
  protected static final ImageIcon minusIcon = UIResources.loadIcon("minus.png");
  
  // common fields 
  protected static final int STATUS_COL = 1;

  protected final static int MAX_WORKERS = 6;

  /**
   * %d%% prints the number followed by a literal percent sign, so 85 gives "Reached 85% of
   * maximum...".
   */
  protected final String WARNING_MSG = "Warning: Reached %d%% of maximum allowed sample processing count.";
  protected final int SAMPLE_COUNT_THRESHOLD = 85;// percent
  /**
   * Takes four integers in order: the allowed maximum, the count already processed, the count
   * being uploaded, and the count that will be skipped.
   */
  protected final String MAX_SAMPLE_COUNT_EXCEEDED_MSG = "Your license allows a maximum of %d processed samples and\n"
                                                       + "%d samples have already been processed.\n"
                                                       + "You are uploading %d samples so %d of these will not be processed.\n"
                                                       + "Do you want to continue?";

  protected abstract TableModel tableModel();

  protected HighlightPredicate startsWithHighlightPredicate(final int column, final String prefix) {
    return new HighlightPredicate() {
      @Override
      public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
        // The view row is converted to the model row so the right cell is read after sorting or
        // filtering; the cell value must be non-null because toString is called on it.
        int modelRow = adapter.convertRowIndexToModel(adapter.row);

        return tableModel().getValueAt(modelRow, column).toString().startsWith(prefix);
      }
    };
  }

  protected HighlightPredicate oddEvenRow() {
    return new HighlightPredicate() {
      @Override
      public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
        // Uses the view row, so screen rows 0, 2, 4 are highlighted whatever their model order.
        return adapter.row % 2 == 0;
      }
    };
  }

  protected AbstractSampleLoaderDialog(Window parent) {
    super(parent);
  }
}
