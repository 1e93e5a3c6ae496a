package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * Renders list rows as a name in a left column and, beside it, a plot of the row's element over
 * the genome (or one chromosome, {@link #chromosome}) drawn by a viewer panel over a shared
 * background. All rows share the renderer's view, so zooming it zooms every row.
 *
 * @param <T> the list element
 */
public abstract class InsertionDeletionListCellRenderer<T> extends JComponent implements ListCellRenderer<T> {

    private static final Color SELECTED = new Color(220, 230, 250);
    private static final Color LINK = new Color(0, 0, 200);

    protected final OrganismInfo organism;
    protected final int leftInset;
    protected final ViewElement backgroundElement;
    /** Whether the names are drawn as links (the list opens the element on a click on its name). */
    protected final boolean linkable;
    /** Draws the plot; its border keeps it clear of the name column, so x is the same as in the row. */
    protected final ViewerPanel viewerPanel;
    /** The scene of the row being rendered; one for all rows, so no row's scene stays listening to the background. */
    private final RowScene rowScene = new RowScene();
    protected final DecimalFormat df = new DecimalFormat("#,###");
    /** The chromosome shown alone, or null for the whole genome. */
    protected String chromosome;
    /** The element of the row being rendered. */
    protected T currentElement;
    private boolean selected;

    public InsertionDeletionListCellRenderer(OrganismInfo organism, int leftInset, ViewElement backgroundElement,
                                             boolean linkable) {
        this.organism = organism;
        this.leftInset = leftInset;
        this.backgroundElement = backgroundElement;
        this.linkable = linkable;
        viewerPanel = new ViewerPanel(rowScene, false, true);
        viewerPanel.setOpaque(false);
        viewerPanel.setBorder(new EmptyBorder(0, leftInset, 0, 0));
        // The x range covers the whole genome, from 0 to genomeSize.
        viewerPanel.getView().setGlobalXRange(0, organism.genomeSize());
        setOpaque(true);
    }

    /** The plot of elem, drawn over the background. */
    protected abstract ViewElement getViewElement(T elem);

    /** The name shown for elem in the name column. */
    protected abstract String getName(T elem);

    /** The view all rows are drawn through. */
    public SettableView getView() {
        return viewerPanel.getView();
    }

    /** A tooltip about the data at (x, y) of the current element; null when there is none. */
    protected String dataToolTip(double x, double y) {
        // There is no data tooltip by default. Subclasses return one where the plot has data.
        return null;
    }

    /** "chr1:12,345" for a position on the shown chromosome (or the genome). */
    protected String positionString(double pos) {
        ChromosomeRegion r = organism.pointToRegion(chromosome, pos);
        // Positions before the first base are shown as 1. The format groups thousands, so 12345
        // prints as "12,345".
        return r.chromName() + ":" + df.format(Math.max(1, (int) Math.round(r.start())));
    }

    /** The tooltip at a row point: the name over the name column, else data or position. */
    public String getToolTip(int xpixels, double x, double y) {
        // Pixels left of leftInset belong to the name column.
        if (xpixels < leftInset) {
            return getName(currentElement);
        }
        String data = dataToolTip(x, y);
        return data != null ? data : positionString(x);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // JList prepares this renderer for the hovered cell and passes an event relative to that
        // cell. Until a row has been rendered there is nothing to describe.
        if (currentElement == null) {
            return null;
        }
        SettableView view = getView();
        // All rows share one view, so the same pixel-to-global conversion holds for every row.
        return getToolTip(e.getX(), view.displayToGlobalX(e.getX()), view.displayToGlobalY(e.getY()));
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // One component serves every row. What is set here holds only until the next call, which
        // is why painting must follow right after.
        currentElement = value;
        selected = isSelected;
        // The background goes first and the row's plot second, so the plot lies over it.
        rowScene.show(backgroundElement, getViewElement(value));
        setFont(list.getFont());
        return this;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        // Works on a copy, so the clip, font and colour changes don't leak into the caller's
        // Graphics. The copy is disposed in finally.
        Graphics2D g = (Graphics2D) g0.create();
        try {
            g.setColor(selected ? SELECTED : Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The panel is never added to a parent. Its size is set from the row before each
            // paint.
            viewerPanel.setBounds(0, 0, getWidth(), getHeight());
            viewerPanel.paintInternal(g, false, true);
            if (currentElement != null) {
                // Clipping to the name column cuts long names off before they reach the plot.
                g.setClip(0, 0, leftInset, getHeight());
                String name = getName(currentElement);
                if (linkable) {
                    g.setColor(LINK);
                    g.setFont(getFont().deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
                } else {
                    g.setColor(Color.BLACK);
                }
                FontMetrics fm = g.getFontMetrics();
                // This baseline centres the text vertically. For example, height 20, ascent 12 and
                // descent 3 give 14.
                g.drawString(name, 4, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            }
        } finally {
            g.dispose();
        }
    }

    /** A scene whose elements are replaced for each row. */
    private static final class RowScene extends SceneElement {
        void show(ViewElement... rowElements) {
            setElements(Arrays.asList(rowElements));
        }
    }
}
