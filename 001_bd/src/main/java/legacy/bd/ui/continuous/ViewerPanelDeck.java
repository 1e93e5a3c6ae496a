package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Viewer panels stacked one above the other, their views zoomed and scrolled together along x
 * (coordinateX) and y (coordinateY). Each panel's name is written at its top left, in the left
 * inset of the deck, which lines up with the panels' own axis insets.
 */
public class ViewerPanelDeck extends JPanel
{
    private final Insets insets;
    private final ViewCoordinator coordinator;
    private final JPanel stack = new JPanel(new GridLayout(0, 1));
    private final Map<String, ViewerPanel> panels = new LinkedHashMap<>();

    public ViewerPanelDeck(Insets insets, boolean coordinateX, boolean coordinateY)
    {
        super(new java.awt.BorderLayout());
        // The insets are copied, so a caller changing its own Insets later moves neither the
        // border nor the labels.
        this.insets = (Insets) insets.clone();
        this.coordinator = new ViewCoordinator(java.util.Collections.<SettableView>emptySet(), coordinateX, coordinateY);
        stack.setOpaque(false);
        // The left border is 0 because the left inset is the panels' own axis margin, where the
        // names are drawn over the panels.
        setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, insets.right));
        add(stack, java.awt.BorderLayout.CENTER);
    }

    public void addViewerPanel(String name, ViewerPanel panel)
    {
        panels.put(name, panel);
        stack.add(panel);
        // The panel's view joins the coordinator, so zooming or scrolling it moves the other
        // panels along the coordinated axes.
        coordinator.add(panel.getView());
        revalidate();
        repaint();
    }

    @Override
    public void setBackground(Color bg)
    {
        super.setBackground(bg);
        // The stack is null while the JPanel constructor sets the default background.
        if (stack != null)
            stack.setBackground(bg);
    }

    @Override
    protected void paintChildren(Graphics g)
    {
        super.paintChildren(g);
        g.setColor(getForeground());
        g.setFont(AxisBorder.AXIS_FONT);
        int ascent = g.getFontMetrics().getAscent();
        for (Map.Entry<String, ViewerPanel> e : panels.entrySet())
        {
            ViewerPanel p = e.getValue();
            // The label starts 2 pixels right of the panel's left edge. With insets.left 40 it is
            // clipped to 36 pixels wide; the max keeps the width at 0 for insets under 4.
            int x = stack.getX() + p.getX() + 2;
            // This is the baseline, one ascent plus 1 pixel below the panel's top.
            int y = stack.getY() + p.getY() + ascent + 1;
            // Clipped to the left inset, where the panel's axis leaves room.
            Graphics clipped = g.create(x, y - ascent, Math.max(0, insets.left - 4), ascent + 4);
            clipped.drawString(e.getKey(), 0, ascent);
            clipped.dispose();
        }
    }
}
