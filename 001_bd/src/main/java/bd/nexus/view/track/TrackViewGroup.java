package bd.nexus.view.track;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of tracks.
 * They are stacked vertically, with a single track label for the group, which can be opened/closed.
 * It's a wrapper for a list of tracks.
 */
public class TrackViewGroup extends AbstractTrackView {
    
    private static final double TRACK_LABEL_SECOND_LINE_INDENT = 12.0;

    /**
     * Vertical offset for track label buttons moved below the last line of the label.
     */
    private static final double TRACK_LABEL_LINE_SPACING = 20.0;

    /**
     * Constructed only within the package.
     */
    TrackViewGroup(Trax trax) {

        super(trax);

        // A group can always be opened.
        canOpen = true;
    }

    /**
     * Visits this group first, then each child depth-first, including hidden children.
     */
    @Override
    public <T> T accumulate(T acc, TrackViewAccumulator<T> f) {

        acc = super.accumulate(acc, f);

        for (TrackView t : tracks) {
            acc = t.accumulate(acc, f);
        }
        return acc;
    }

    /**
     * Order is the display order from top to bottom; the list is exposed directly by getTracks().
     */
    final List<TrackView> tracks = new ArrayList<>();

    /**
     * bounds of the content of the tracks in the coordinate space of this view.
     */

    private final Rectangle2D contentBounds = new Rectangle2D.Double();

    /**
     * the track bounds of the track in the coordinate space of the Parent This is NOT stored on the Track model.
     */
    private final Rectangle2D trackBounds = new Rectangle2D.Double();

    public List<TrackView> getTracks() {
        return tracks;
    }

    /**
     * Replaces the contents in place, so a reference from getTracks() stays valid; marks the
     * layout for rebuilding.
     */
    public void setTracks(List<TrackView> newTracks) {
        tracks.clear();
        tracks.addAll(newTracks);
        markDirty();
    }

    public void addTrack(TrackView track) {
        tracks.add(track);
        markDirty();
    }

    /**
     * Update the track layout.
     * Laying out the tracks one after another.
     * This is influenced by the "open" states of the tracks, including this one.
     */
    @Override
    public void update() {

        super.update();

        // Starts one row high even with no visible children.
        trackBounds.setRect(0, 0, 0, trax.getRowHeight());

        double y = 0;

        int i = 0;

        // Every child is reparented, positioned and updated, even hidden ones, but only visible,
        // available ones take up space.
        for (TrackView e : tracks) {
            e.setParent(this);
            e.setY(y);

            e.update();

            if (e.isVisible() && e.isTrackAvailableToShow()) {
                Rectangle2D b = e.getTrackBounds();

                // The first trax.floating visible tracks are offset by the scroll position.
                double ey = i < trax.floating ? y + trax.scrollY : y;

                trackBounds.add(b.getX(), ey);
                trackBounds.add(b.getX() + b.getWidth(), ey);
                trackBounds.add(b.getX(), ey + b.getHeight());
                // The same corner is added twice; the bottom-right corner is not added, but the
                // bottom-left one already sets the maximum y.
                trackBounds.add(b.getX() + b.getWidth(), ey);

                y += b.getHeight() + trax.VGAP;

                i++;
            }

        }

        // The un-animated extent is kept in contentBounds before the animated height is applied.
        contentBounds.setRect(trackBounds);

        // now we inflate the trackBounds to reflect the animation effect of opening/closing the subtracks
        // assigning the animate to the height() of the drawing.
        trackBounds.setRect(0, 0, trackBounds.getWidth(), trax.VGAP + trax.getRowHeight() + (trackBounds.getHeight() - (trax.VGAP + trax.getRowHeight())) * openAlpha);

    }

    /**
     * Goes through the visible tracks, offsetting for y position, and
     * returns the track picked at (x, y), or null if outside this group.
     */
    @Override
    public TrackView pick(double x, double y) {

        if (getTrackBounds().contains(x, y)) {

            // Walks the visible children top to bottom, using the same spacing as update() but
            // without the floating scroll offset.
            int trackTop = 0;
            int i = 0;

            for (TrackView e : tracks) {

                // Is the track displayed?
                if (!e.isVisible() || !e.isTrackAvailableToShow()) {
                    continue;
                }

                // Get the track's height and offset.
                Rectangle2D b = e.getTrackBounds();

                // Does the track have the mouse click in its bounds?
                if (trackTop <= y && trackTop + b.getHeight() + trax.VGAP > y) {
                    TrackView t = e.pick(x, y - trackTop);
                    if (t != null) {
                        // A click in the first track's 95 px label column of a nested group
                        // selects the group itself, so its arrow toggles the group.
                        if (x < Trax.trackOffset && getParent() != null && i == 0) {
                            return this;
                        }
                        return t;
                    }
                }

                // Advance the track offset down the vertical.
                // Only if the track is open.
                if (open) {
                    trackTop += b.getHeight() + trax.VGAP;
                    i++;
                } else {
                    // When the group is closed, only the first visible track can be hit.
                    break;
                }
            }

            // A click inside the bounds but on no child falls back to the first track; this throws
            // if the list is empty.
            return tracks.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Rectangle2D getTrackBounds() {
        return trackBounds;
    }

    /**
     * Calculates the "depth" of the current view, as a count of the parent references.
     */
    public int getDepth() {

        int n = 0;
        TrackView p = getParent();
        while (p != null) {
            n++;
            p = p.getParent();
        }
        return n;
    }

    /**
     * Renders this track view on the given graphics context.
     */
    @Override
    public void paint(Graphics2D g) {

        // Paints every track.
        paint(g, 0, tracks.size());
    }

    public void paint(Graphics2D g, int start, int end) {
        Trax.dbg("start=" + start + " end=" + end);
        Trax.dbg("scrollY=" + trax.scrollY);

        // The range only seeds the stripe index i; the loop still walks all tracks from the first.
        if (end < start) {
            return;
        }

        double y = 0;

        AffineTransform originalTransform = g.getTransform();
        Shape originalClip = g.getClip();

        int i = start;
        for (TrackView t : tracks) {

            // Cannot draw what isn't there!
            if (!t.isVisible() || !t.isTrackAvailableToShow()) {
                continue;
            }

            // Stripes alternate from the index given as start, so a partial repaint keeps the same
            // parity.
            Color alter = i >= 0 && i % 2 == 0 ? Trax.ALT_BG : Trax.BG;
            if (t instanceof ViewerCoreTrackView) {
                ((ViewerCoreTrackView) t).setAlternatingBackground(alter);
            }
            g.setTransform(originalTransform);
            // This transform and clip are immediately reset below before use.
            g.translate(-Trax.trackOffset, y);
            g.setClip(originalClip);

            final Rectangle2D tb = t.getTrackBounds();

            // The first row of a nested group stands for the group, so the arrow and open state
            // shown are the group's own.
            TrackView target = getParent() == null || i != 0 ? t : this;

            g.setColor(alter);
            g.setTransform(originalTransform);
            g.setClip(originalClip);
            g.translate(0, y);

            // do the actual paint op
            t.paint(g);

            g.setTransform(originalTransform);
            g.setClip(originalClip);

            g.translate(-Trax.trackOffset, y);

            if (i > 0) {
                // Rows after the first are indented 10 px per nesting level.
                g.translate(getDepth() * 10, 0);
            }

            if (!trax.inPrint && target.canOpen()) {
                g.translate(7.5, trax.getRowHeight() / 2.0);
                g.setColor(Trax.ARROW_COLOR);

                // The arrow rotates from 0 to 90 degrees as the view opens, following the
                // animation.
                g.rotate(target.getOpenAlpha() * Math.toRadians(90));
                g.fill(Trax.openArrow);
                // Rotations are undone in reverse order so the following text uses the unrotated
                // transform.
                g.rotate(-target.getOpenAlpha() * Math.toRadians(90));
                g.translate(-7.5, -trax.getRowHeight() / 2.0);
            }

            g.setColor(Trax.TEXT_COLOR);

            final Font font = UIResources.getTrackFontPref();
            g.setFont(font);

            final LineMetrics metrics = font.getLineMetrics(t.getTrackLabel(), g.getFontRenderContext());

            // The first row of a nested group leaves out its label, since the parent's row already
            // shows the group; printing always shows it.
            boolean drawLabel = trax.inPrint || getParent() == null || i > 0;

            Color col = g.getColor();

            // paint the alternating background of the label area
            g.setColor(alter);
            int th = (int) t.getTrackBounds().getHeight();
            // The label column runs from x 12 to 95, matching the -95 shift applied above.
            g.fillRect(12, 0, 83, th);

            g.setColor(new Color(192, 192, 192));
            g.drawLine(12, th, 1000000, th);

            g.setColor(col);

            if (drawLabel) {

                // Add info from font selected from preferences dialog.
                final AttributedString attributedLabel = new AttributedString(t.getTrackLabel());
                final AttributedCharacterIterator iter = attributedLabel.getIterator();
                final int bi = iter.getBeginIndex();
                final int ei = iter.getEndIndex();
                attributedLabel.addAttributes(g.getFont().getAttributes(), bi, ei);
                final LineBreakMeasurer measurer = new LineBreakMeasurer(iter, g.getFontRenderContext());

                int yy = (int) (metrics.getHeight() / 2.0);
                int xx = 15;
                int line = 1;
                TextLayout layout = null;

                while (measurer.getPosition() < ei) {

                    // Lines wrap at 100 px, the same limit used to decide whether buttons fit.
                    layout = measurer.nextLayout(100);
                    yy += layout.getAscent();
                    layout.draw(g, xx, yy);
                    yy += (layout.getDescent() + layout.getLeading());
                    line++;

                    // for closed tracks, only one line of label is shown.
                    if (target.isOpen() || line <= 1) {
                        continue;
                    } else {
                        break;
                    }
                }
                // Override the minimum height of the track based on the number
                // of lines drawn in the label.
                t.setMinimumHeight(yy);

                // Draw the buttons next to the last line of the label.
                if (layout != null) {

                    // Box in the last line of label.
                    Rectangle2D bounds = layout.getBounds();

                    // Compute where the next button should be placed.
                    double buttonLeftX = xx + bounds.getWidth() + 3;
                    // The baseline of the last line, raised 2 px.
                    double buttonLowerY = yy - layout.getDescent() - layout.getLeading() - 2;

                    // Check if the button(s) will fit on the right.
                    double estButtonRightX = t.estimateTrackLabelButtonRightX(buttonLeftX);
                    // If the button would extend past the 100 px wrap width, it drops 20 px below
                    // at a 12 px indent.
                    if (100.0 < estButtonRightX) {

                        // Button(s) won't fit on the right side.
                        // Instead, create an extra line underneath
                        // the last text, and lined up with it.
                        buttonLeftX = TRACK_LABEL_SECOND_LINE_INDENT;
                        buttonLowerY += TRACK_LABEL_LINE_SPACING;
                    }

                    // Draw the button(s) at the designated position.
                    t.drawTrackLabelButton(g, buttonLeftX, buttonLowerY);
                }                
            }

            // A fully closed group paints only its first visible track.
            if (getOpenAlpha() == 0) {
                break;
            }

            i++;
            y += tb.getHeight() + trax.VGAP;
        }

        // Restores the caller's transform and clip so later painting is unaffected.
        g.setTransform(originalTransform);
        g.setClip(originalClip);

    }
}
