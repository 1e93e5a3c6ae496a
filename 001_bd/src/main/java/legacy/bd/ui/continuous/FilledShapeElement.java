package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * The framework's name for the genome view's filled shape element: a band over the x extent of
 * the shape, filling the whole view height, with a black outline.
 */
public class FilledShapeElement extends bd.nexus.view.cn.drilldown.genomeview.FilledShapeElement
{
    public FilledShapeElement(Rectangle2D shape, Color color)
    {
        // Adds nothing: shape and colour go unchanged to the genome view's element, whose
        // behaviour this class inherits.
        super(shape, color);
    }
}
