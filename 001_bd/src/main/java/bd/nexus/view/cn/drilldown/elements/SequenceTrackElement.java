package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.SequenceTrack;
import bd.uiutil.DefaultFont;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * The element responsible for painting the reference sequence of a SequenceTrack.
 * 
 * See the comments in the paint method for this class for the zoom levels it paints at.
 *
 */
public class SequenceTrackElement extends ViewElementAdapter
{
    static final int MAX_FONT_HEIGHT = 20;
    private static final int OPEN_HEIGHT = 24; // Preferred track height, in pixels.
    private final SequenceTrack track;
    private final SequenceTrackCache cache;
    private final ChromosomeInfo[] chromosomes;
    private final HardRepaintCacheListener hardRepaintCacheListener;

    public SequenceTrackElement(SequenceTrack track, SequenceTrackCache cache, ChromosomeInfo[] chromosomes)
    {
        this.track = track;
        this.cache = cache;
        this.chromosomes = chromosomes;
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }

    public boolean isOpen() { return track.isOpen(); }
    
    @Override
    public Rectangle2D boundingBox()
    {
        int chromIndex = track.getChromosome();
        int chromSize = chromosomes[chromIndex].size;
        // The box runs from nucleotide 1 across the whole chromosome length, matching the 1-based
        // positions used by the cache.
        return new Rectangle2D.Double(1.0, 0.0, chromSize, track.getHeight());
    }

    @Override
    public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect)
    {
        // width: telling the view to use all available width
        // height: a fixed OPEN_HEIGHT
        return new Dimension(viewRect.width, OPEN_HEIGHT);
    }
    
    // Paints the sequence depending on the number of pixels per nucleotide:
    //   below 1:    a message that the sequence is not displayed at this zoom level
    //   below 3:    color-coded blocks without gaps
    //   below 5:    color-coded blocks separated by margins
    //   otherwise:  letters, on top of gradient blocks when above 50
    
    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        new Timing(getClass());

        // Turn on as many useful rendering hints as we can afford for display time.
        
        g.setRenderingHint(RenderingHints.KEY_RENDERING,           RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,      RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,     RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,   RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        Insets insets = track.getInsets();
        int paintWidth  = track.getWidth()  - insets.left - insets.right - 2*track.getEdgesGap();
        int paintHeight = track.getHeight() - insets.bottom - insets.top;

        View view = track.getView();
        Rectangle2D globalRect = view.globalRect();
        double zoomLeft = globalRect.getX();
        double zoomWidth = globalRect.getWidth();
        double zoomRight = zoomWidth + zoomLeft;
        // This is the density that picks the paint mode. Example: 800 px over 400 nucleotides is
        // 2, which gives joined blocks.
        double pixelsPerNucleotide = paintWidth/zoomWidth;

        if (pixelsPerNucleotide < 1)
        {
            drawCenteredMessage(g, insets.left + track.getEdgesGap(), paintWidth, paintHeight, 
                    "Sequence not displayed at this zoom level.");
            return;
        }

        // The ends are rounded to whole positions, and the request passed to the cache is
        // inclusive of both.
        double start = Math.round(zoomLeft);
        double end   = Math.round(zoomRight);

        // The nucleotide at position start occupies [start-0.5, start+0.5]; its left edge is
        // mapped to pixels relative to zoomLeft, plus the left inset and edge gap.

        double nucLeft = start - 0.5;
        // Example: zoomLeft 99.8, start 100, 4 px per nucleotide gives nucLeft 99.5 and an offset
        // of -1.2 px plus insets, so the block straddles its position.
        double xOffset = pixelsPerNucleotide*(nucLeft - zoomLeft) + (insets.left+track.getEdgesGap()); // includes horizontal gap as well
        double xStride = pixelsPerNucleotide; // == xScale

        // Printing cannot wait for a repaint, so it blocks. On screen, the listener repaints once
        // the fetch finishes.
        byte[] sequence = (track.isPrinting())
                ? cache.getBlocking(track.getChromosome(), (int) start, (int) end)
                : cache.getNonBlocking(track.getChromosome(), (int) start, (int) end, hardRepaintCacheListener);
        // An empty array covers both loading and failure. A null message means the last query
        // succeeded yet returned no data.
        if (sequence.length == 0)
        {
            String message = cache.getMessage();
            if (message == null) message = "Unable to load reference sequence.";
            drawCenteredMessage(g, insets.left + track.getEdgesGap(), paintWidth, paintHeight, message);
        }
        else if (pixelsPerNucleotide < 3)
        {
            drawSequenceAsJoinedBlocks(g, sequence, paintHeight, xOffset, xStride);
        }
        else if (pixelsPerNucleotide < 5)
        {
            drawSequenceAsSeparatedBlocks(g, sequence, paintHeight, xOffset, xStride);
        }
        else
        {
            // The gradient is drawn before the letters so the letters stay on top.
            if (pixelsPerNucleotide > 50) // wide nucleotides also get a gradient background
                drawSequenceAsGradientBlocks(g, sequence, paintHeight, xOffset, xStride, 1.0);
            
            drawSequenceAsLetters(g, sequence, paintHeight, xOffset, xStride);
        }
    }

    private static final Color NUCLEOTIDE_GREEN         = new Color(0.0f, 0.6f, 0.0f);
    private static final Color NUCLEOTIDE_BLUE           = new Color(0.0f, 0.0f, 1.0f);
    private static final Color NUCLEOTIDE_ORANGE        = new Color(1.0f, 0.6f, 0.0f);
    private static final Color NUCLEOTIDE_RED         = new Color(1.0f, 0.0f, 0.0f);
    private static final Color NUCLEOTIDE_GRAY_GREEN    = new Color(0.5f, 0.7f, 0.5f);
    private static final Color NUCLEOTIDE_GRAY_BLUE      = new Color(0.5f, 0.5f, 0.9f);
    private static final Color NUCLEOTIDE_GRAY_ORANGE   = new Color(0.9f, 0.7f, 0.5f);
    private static final Color NUCLEOTIDE_GRAY_RED    = new Color(0.9f, 0.5f, 0.5f);
    private static final Color NUCLEOTIDE_GRAY         = new Color(0.5f, 0.5f, 0.5f);
    public  static final Color NUCLEOTIDE_BLACK         = Color.BLACK;

    /**
     * Lowercase letters get greyed variants and N gets grey. Any other character, including '\0',
     * maps to black.
     */
    public static Color getNucleotideColor(char nucleotide)
    {
        switch (nucleotide)
        {
        case 'A': return NUCLEOTIDE_GREEN;
        case 'C': return NUCLEOTIDE_BLUE;
        case 'G': return NUCLEOTIDE_ORANGE;
        case 'T': return NUCLEOTIDE_RED;
        case 'a': return NUCLEOTIDE_GRAY_GREEN;
        case 'c': return NUCLEOTIDE_GRAY_BLUE;
        case 'g': return NUCLEOTIDE_GRAY_ORANGE;
        case 't': return NUCLEOTIDE_GRAY_RED;
        case 'N': return NUCLEOTIDE_GRAY;
        default:  return NUCLEOTIDE_BLACK;
        }
    }

    private static void drawCenteredMessage(Graphics2D g, int leftInset, int panelWidth, int panelHeight, String message)
    {
        Font font = UIResources.getTrackFontPref();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();

        Rectangle2D msgBounds = fm.getStringBounds(message, g);
        double msgX      = msgBounds.getX();
        double msgY      = msgBounds.getY();
        double msgWidth  = msgBounds.getWidth();
        double msgHeight = msgBounds.getHeight();

        // Subtracting the bounds' x and y turns the top-left of the box into the baseline origin
        // that drawString expects.
        double x = (panelWidth  - msgWidth )/2.0 - msgX + leftInset;
        double y = (panelHeight - msgHeight)/2.0 - msgY;

        g.setColor(Color.BLACK);
        g.drawString(message, (float) x, (float) y);
    }

    /**
     * Draws each nucleotide in the view as a color-coded rectangular block with a margin of half a nucleotide.
     * @param g Graphics2D
     */
    private static void drawSequenceAsSeparatedBlocks(Graphics2D g, byte[] sequence, int paintHeight, double xOffset, double xStride)
    {
        drawSequenceAsBlocks(g, sequence, paintHeight, xOffset, xStride, 0.5 * xStride);
    }

    /**
     * Draws each nucleotide in the view as a color-coded rectangular vertical bar filling the entire vertical 
     * segment of the track.
     * @param g Graphics2D
     */
    private static void drawSequenceAsJoinedBlocks(Graphics2D g, byte[] sequence, int paintHeight, double xOffset, double xStride)
    {
        drawSequenceAsBlocks(g, sequence, paintHeight, xOffset, xStride, 0.0);
    }

    /**
     * Draws on Graphics, g, the viewable segment of the reference sequence, sequence, as color-coded blocks, when not
     * joined by margin==0, surrounded by an amount of margin determined by that parameter.
     */
    private static void drawSequenceAsBlocks(Graphics2D g, byte[] sequence, int paintHeight, double xOffset, double xStride, double margin)
    {
        double x = 0.0;
        double y = margin;
        // The block is shortened by the full margin and shifted by half of it, leaving margin/2 of
        // space on each side. Vertically the margin is taken from both top and bottom.
        double wd = xStride-margin;
        double ht = paintHeight - 2.0 * margin;
        Rectangle2D.Double block = new Rectangle2D.Double(x, y, wd, ht);
        
        for (int i = 0; i < sequence.length; i++)
        {
            char nucleotide = (char) sequence[i];
            // '\0' marks positions outside the chromosome; they are skipped, so they stay
            // transparent.
            if (nucleotide == 0) continue;
            
            block.x = xOffset + i * xStride + margin/2.0;
            g.setColor(getNucleotideColor(nucleotide));
            g.fill(block);
        }
    }

    /**
     * Draws each nucleotide as a block shaded from its color at the edges to white at its middle.
     */
    private static void drawSequenceAsGradientBlocks(Graphics2D g, byte[] sequence, int paintHeight, double xOffset, double xStride, double margin)
    {
        double x = 0;
        double y = margin;
        double wd = xStride - margin;
        double ht = paintHeight - 2.0 * margin;
        Rectangle2D.Double block = new Rectangle2D.Double(x, y, wd, ht);
        
        // With REFLECT, the colour-to-white ramp from the left edge to the middle mirrors back to
        // the colour at the right edge.
        MultipleGradientPaint.CycleMethod cycle = MultipleGradientPaint.CycleMethod.REFLECT;
        float[] fractions = new float[] {0f, 1f};
        
        for (int i = 0; i < sequence.length; i++)
        {
            char nucleotide = (char) sequence[i];
            if (nucleotide == 0) continue;
            
            double xLeft   = xOffset + i * xStride;
            double xMiddle = xLeft + xStride/2.0;

            Color[] colors = new Color[]{getNucleotideColor(nucleotide), Color.WHITE};
            LinearGradientPaint paint = new LinearGradientPaint((float) xLeft, 0, (float) xMiddle, 0, fractions, colors, cycle);
            
            block.x = xLeft + margin/2.0;
            g.setPaint(paint);
            g.fill(block);
        }
    }

    private static void drawSequenceAsLetters(Graphics2D g, byte[] sequence, int paintHeight, double xOffset, double xStride)
    {
        // The font height is 1.2 times the nucleotide width, capped at 90% of the paintHeight.
        
        int fontHeight = (int) (1.20 * xStride);
        int maxFontHeight = (int) (0.9 * paintHeight);
        if (fontHeight > maxFontHeight) fontHeight = maxFontHeight;
        
        // Set the font style heuristically: at 10px or greater, especially larger, attempt to make the font
        // Bold for improved visualization.
        
        int fontStyle = (fontHeight < 10) ? Font.PLAIN : Font.BOLD;
        Font font = new DefaultFont(fontStyle, fontHeight);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();

        for (int i = 0; i < sequence.length; i++)
        {
            char nucChar = (char) sequence[i];
            if (nucChar == 0) continue;
            String nucString = Character.toString(nucChar);
            
            Rectangle2D nucBounds = fm.getStringBounds(nucString, g);
            double msgX      = nucBounds.getX();
            double msgY      = nucBounds.getY();
            double msgWidth  = nucBounds.getWidth();
            double msgHeight = nucBounds.getHeight();
            
            // Each letter is centred horizontally in its slot and vertically in the track, with
            // its bounds offset removed.
            double x = xOffset + i*xStride + (xStride - msgWidth)/2.0 - msgX;
            double y = (paintHeight - msgHeight)/2.0 - msgY;

            g.setColor(getNucleotideColor(nucChar));
            g.drawString(nucString, (float) x, (float) y);
        }
    }
    
    // These methods are intended for direct invocation during development or debugging.
    // paintTest fills the panel blue and draws narrow marks centered at global x = 0..99,
    // the first one red and the rest yellow.
    
    static void paintTest(Graphics2D g, int panelWidth, int panelHeight, AffineTransform global2view)
    {
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, panelWidth, panelHeight);
        
        // Drawing uses a copy of the context so that the global transform does not persist on g.
        Graphics2D gt = (Graphics2D) g.create();
        gt.transform(global2view);
        double y  = 0.0;
        double h  = 1.0;
        double w  = 0.2;
        for (int i=0; i < 100; i++)
        {
            double x = i - w/2.0;
            Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);
            gt.setColor((i==0) ? Color.RED : Color.YELLOW);
            gt.fill(rect);
        }
    }
    
    static void printZoom(Rectangle viewRegion, Rectangle updateRegion, View view)
    {
        Rectangle   displayRect = view.displayRect();
        Rectangle2D globalRect  = view.globalRect();
        
        System.out.println("updateRegion.x: " + updateRegion.x);
        System.out.println("viewRegion.x: "   + viewRegion.x);
        System.out.println("displayRect.x: "  + displayRect.x);
        System.out.println();
        
        System.out.println("updateRegion.y: " + updateRegion.y);
        System.out.println("viewRegion.y: "   + viewRegion.y);
        System.out.println("displayRect.y: "  + displayRect.y);
        System.out.println();
        
        System.out.println("updateRegion.width: " + updateRegion.width);
        System.out.println("viewRegion.width: "   + viewRegion.width);
        System.out.println("displayRect.width: "  + displayRect.width);
        System.out.println();
        
        System.out.println("updateRegion.height: " + updateRegion.height);
        System.out.println("viewRegion.height: "   + viewRegion.height);
        System.out.println("displayRect.height: "  + displayRect.height);
        System.out.println();

        System.out.println("globalRect.getX(): "      + (int) globalRect.getX());
        System.out.println("globalRect.getY(): "      + (int) globalRect.getY());
        System.out.println("globalRect.getWidth(): "  + (int) globalRect.getWidth());
        System.out.println("globalRect.getHeight(): " + (int) globalRect.getHeight());
    }
}
