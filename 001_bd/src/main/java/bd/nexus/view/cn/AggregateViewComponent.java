/*
 * Builds a fixed-height panel deck that draws a profile aggregate over a genome background. The
 * plot is fixed in height but stretches in width. A single viewer panel holds reference lines at
 * plus and minus one half, two threshold lines driven by a shared cutoff model, and an inner
 * border. A y-axis border is reserved on the left, and the vertical range is fixed to plus or
 * minus 1.08.
 */
package bd.nexus.view.cn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.AggregateViewElement;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.DoubleModelLine;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.InternalBorderElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.ViewerPanelDeck;

public class AggregateViewComponent {

    public static final String NAME = "Aggregate";
    /**
     * Insets reserve 100 pixels on the left, matching the axis border's left inset, and 20 at the
     * bottom.
     */
    private ViewerPanelDeck aggregatePanel = new ViewerPanelDeck(new Insets(0, 100, 20, 0), true, false);

    public AggregateViewComponent(ProfileAggregate profileAggregate, GenomeBackgroundElement backgroundViewElement, DoubleModel percentageCutoffModel) {
        // Width 10 is only a floor, while minimum and preferred height are both set to 120.
        aggregatePanel.setMinimumSize(new Dimension(10, 120));
        aggregatePanel.setPreferredSize(new Dimension(10, 120));
        aggregatePanel.setBackground(Color.WHITE);
        ViewElement upHalf = new InfiniteLineElement(0, 0.5, 1, 0.5, Color.BLACK);
        ViewElement downHalf = new InfiniteLineElement(0, -0.5, 1, -0.5, Color.BLACK);
        // Both threshold lines read the same cutoff model and differ only in the sign of the last
        // argument.
        ViewElement upThresh = new DoubleModelLine(percentageCutoffModel, Color.BLACK, true, 0.01);
        ViewElement downThresh = new DoubleModelLine(percentageCutoffModel, Color.BLACK, true, -0.01);
        ViewElement border = new InternalBorderElement(Color.LIGHT_GRAY);
        AggregateViewElement element = new AggregateViewElement(profileAggregate);
        // Elements are listed back to front, so the background is first and the border is drawn
        // last.
        SceneElement sc = new SceneElement(new ViewElement[]{backgroundViewElement, element,
                    upHalf, downHalf,
                    upThresh, downThresh, border});
        ViewerPanel p = new ViewerPanel(sc, false, true);
        BasicYAxisBorder aggBorder = new BasicYAxisBorder(p.getView(), new Insets(0, 100, 0, 0), 25, false, true);
        aggBorder.paintLines(false);
        p.setBorder(aggBorder);
        aggregatePanel.addViewerPanel("Copy Number", p);
        // Set to 1.08 so that content reaching plus or minus 1 keeps a small gap below the panel's
        // edges.
        p.getView().setGlobalYRange(-1.08, 1.08);
    }

    public ViewerPanelDeck getComponent() {
        return aggregatePanel;
    }
}
