package bd.nexus.admin.paramui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;

/**
 * The section of the SeqVar variant filter step: the step's parameters and all the filters of its
 * operation (quality and read depth minimums, allele frequency maximums per population, ClinVar
 * exceptions) in one scrolling list, the operation's description as the title's tooltip.
 */
public class SNVProcessingParamUI extends NameValueParamUI {
    /**
     * Height cap of the scrolling list in pixels; a shorter list keeps its own height.
     */
    private static final int VISIBLE_HEIGHT = 260;

    private final JScrollPane scroll;

    public SNVProcessingParamUI(StepAdapter adapter, boolean editable, Color background, Font font) {
        super(adapter.displayName(), adapter.getCommonParamValues(), font, editable);
        OperationType op = adapter.getSelectedOperationType();
        // Without a selected operation only the step's common parameters are listed, and the title
        // has no tooltip.
        if (op != null) {
            addTableRowsForParamValues(op.getParamTableModel(), contentPanel);
            if (!op.getDesc().isEmpty()) {
                titleLabel.setToolTipText(op.getDesc());
            }
        }
        contentPanel.setBackground(background);
        scroll = new JScrollPane(contentPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(background);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        // Measured after all rows are added, so the size covers every filter.
        Dimension pref = contentPanel.getPreferredSize();
        // The vertical bar's width is added so that showing the bar does not narrow the rows; e.g.
        // a 400 by 900 list gets a pane 400 plus the bar wide and 260 high.
        scroll.setPreferredSize(new Dimension(pref.width + scroll.getVerticalScrollBar().getPreferredSize().width,
                Math.min(pref.height, VISIBLE_HEIGHT)));
    }

    @Override
    public JComponent getContentComponent() {
        return scroll;
    }

    /**
     * The whole list is one scroll pane, so it takes one grid row.
     */
    @Override
    public int getContentRowCount() {
        return 1;
    }
}
