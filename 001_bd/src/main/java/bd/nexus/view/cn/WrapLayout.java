package bd.nexus.view.cn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size accounts for the rows it wraps into: the preferred height
 * grows with the number of rows that the container's current width allows.
 */
public class WrapLayout extends FlowLayout {

    public WrapLayout() {
        // Components flow left-aligned.
        super(LEFT);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        // Measures under the tree lock, as the AWT layouts do, so components are not added or
        // removed meanwhile.
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            // Before the first layout the width is 0: then everything fits on one row.
            int maxWidth = target.getWidth() > 0
                    ? target.getWidth() - insets.left - insets.right - 2 * getHgap()
                    : Integer.MAX_VALUE;
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component c : target.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                // A new row starts when the next component and its gap would pass the width. The
                // first component of a row is always placed, even when wider. With maxWidth 100,
                // hgap 5 and a 60-wide row, a 40-wide component wraps, since 60 + 5 + 40 = 105.
                if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
                    width = Math.max(width, rowWidth);
                    height += rowHeight + getVgap();
                    rowWidth = 0;
                    rowHeight = 0;
                }
                rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            width = Math.max(width, rowWidth);
            height += rowHeight;
            // Adds the insets and one gap on each side, the margins FlowLayout leaves around its
            // rows.
            return new Dimension(width + insets.left + insets.right + 2 * getHgap(),
                    height + insets.top + insets.bottom + 2 * getVgap());
        }
    }
}
