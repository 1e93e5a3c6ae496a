package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.elements.StringTrackElement;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/** StringTrack implements a Continuous track containing a string array. */
public class StringTrack<T> extends AbstractTrack {
    /**
     * Added to the list selection index before it is passed on as a call, so a track showing calls
     * from N onward reports row 0 as call N; it is never changed after construction.
     */
    private int callOffset = 0;
    /**
     * Null leaves the track without an element or scene; hover, tooltip and link lookups index
     * into this list by the picked region.
     */
    public ValuedRegionList<T> strings;
    public StringTrackElement<T> stringsElement;

    boolean showText = true;
    public void setShowText(boolean b) {
        showText = b;
        if (stringsElement != null)
            stringsElement.setShowText(b);
    }
    public boolean getShowText() {
        return showText;
    }

    /**
     * Called with an index into the track's own strings, not an offset call number.
     */
    public void valueChanged(int callIndex) {
        // Only the strings element is notified of the change.
        if (stringsElement != null)
            stringsElement.valueChanged(callIndex);
        updatePreferredSize();
        repaint();
    }

    // called whenever the user changes a data selection for all tracks that may react.
    public void setSelection(int call) {
        // override in derived class
    }

    public String format(T t) {
        return t.toString();
    }

    // Forwards list selection changes as call selections.
    ListSelectionListener listener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The event's indexes only bound the rows that changed, so the row reported, plus the
            // offset, is the selection model's lead: the one the user selected last.
            setSelection(callOffset+((ListSelectionModel) e.getSource()).getLeadSelectionIndex());  // direct notify.
        }
    };

    public StringTrack(int callOffset, ValuedRegionList<T> strings) {
        addContinuousMouseListener( createMouseAdapter() );

        // view changes may change the preferred size of the panel
        this.getView().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Resizing from inside a paint would re-enter layout, so the change is only
                // flagged here and handled once paintInternal finishes.
                if (inPaint) {
                    needsUpdatePreferredSize = true;
                } else {
                    updatePreferredSize();
                    repaint();
                }
            }});

        // The offset argument is ignored by setStrings, so the field is set here once.
        this.callOffset = callOffset;
        setStrings(callOffset, strings);
    }

    protected StringTrackMouseAdapter createMouseAdapter() {
        return new StringTrackMouseAdapter();
    }

    /**
     * ContinuousMouseAdapter handler.
     */
    protected class StringTrackMouseAdapter extends ContinuousMouseAdapter {
        /**
         * Stays -1 while the pointer is over no region, which disables clicks in mousePressed.
         */
        int picked = -1;
        public void mouseMoved(ContinuousMouseEvent e) {
            if (StringTrack.this.stringsElement != null) {
                int i = StringTrack.this.stringsElement.pick(e);
                if (i >= 0) {
                    // The tooltip and cursor are recomputed only when the hovered region changes,
                    // not on every move.
                    if (i != picked) {
                        picked = i;
                        StringTrack.this.setToolTipText( getToolTipText(i) );
                        Cursor cursor = StringTrack.this.hasLink(picked, StringTrack.this.strings.get(picked).getValue())
                            ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                            : Cursor.getDefaultCursor();
                        StringTrack.this.setCursor(cursor);
                    }
                    return;
                }
            }
            // Reached when there is no element or the pick found nothing, clearing any hover state
            // left from the previous region.
            picked = -1;
            StringTrack.this.setToolTipText(null);
            StringTrack.this.setCursor(Cursor.getDefaultCursor());
        }
        public void mousePressed(ContinuousMouseEvent e) {
            // Clicks act on the region from the last mouse move, not a fresh pick at the press
            // point.
            if (picked >= 0) {
                if (e.isRightClick()) {
                    handleRightClick(picked);
                } else if (StringTrack.this.hasLink(picked, StringTrack.this.strings.get(picked).getValue())) {
                    handleLinkClicked(StringTrack.this.strings.get(picked).getValue());
                }
            }
        }
    }

    //********************************************************************************************************
    // Some derived classes use these constructs as whole track context menus.
    //********************************************************************************************************
    protected void handleRightClick(int regionIndex) {
        // override in derived class
    }

    /**
     * Handle a link press.
     */
    protected void handleLinkClicked(T s) {
        // override in derived class
    }

    public String getToolTipText(int i) {
        return format( strings.get(i).getValue() );
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Returns whatever was last set by setToolTipText, so the text tracks the hover state kept
        // by the mouse adapter.
        return getToolTipText();  // passthrough from JComponent.
    }

    /**
     * A null list clears the data but keeps the previous element and scene.
     */
    public void setStrings( int callOffset, ValuedRegionList<T> strings) {
        this.setBackground( Color.WHITE );
        this.strings = strings;
        if (strings != null)
            init();
    }

    private boolean inPaint = false;
    private boolean needsUpdatePreferredSize = false;

    /**
     * The flags make a resize requested by the view during painting run exactly once, after the
     * paint, followed by a full repaint.
     */
    @Override
    public void paintInternal(Graphics g, boolean showBackground, boolean noCache) {
        // Preferred size updates requested during painting are deferred until the paint is done.
        inPaint = true;
        super.paintInternal(g, showBackground, noCache);
        if (needsUpdatePreferredSize) {
            updatePreferredSize();

            // paint again with the new preferred size
            hardRepaint();

            needsUpdatePreferredSize = false;
        }
        inPaint = false;
    }

    /**
     * Define the color for a region; if this returns null, the default color will be used.
     * By default, no custom color is used.
     */
    public Paint getRegionPaint(int i, ValuedRegion<T> v, double x, double y, double h) {
        return null;  // override in derived class
    }

    // Override in derived class to change the hi/low bar height.
    public int getRegionHeight() {
        return 8;
    }

    /**
     * Get the vertical size of the string track. Subclasses can override this if necessary
     */
    public int getTrackHeight() {
        return 16;
    }

    protected String getLink(int index, T s) {
        return null;
    }

   /**
    * An empty link string counts as no link, so the cursor stays default and clicks are ignored.
    */
   protected boolean hasLink(int index, T s) {
        String link = getLink(index, s);
        return (link != null) && !link.isEmpty();
    }

    /**
     * The element must exist before the scene wraps it and before updatePreferredSize, which skips
     * its work while the element is null.
     */
    void init() {
        stringsElement = makeStringElement(strings);
        setScene(makeInternalScene());

        updatePreferredSize();
    }


    protected SceneElement makeInternalScene() {
        return new SceneElement(new ViewElement[]{stringsElement});  // View elements to display.
    }


    /**
     * The text display setting is copied onto each new element, so a setShowText made before the
     * strings arrive is still honoured.
     */
    protected StringTrackElement<T> makeStringElement(ValuedRegionList<T> data) {
        // Captured reference to this track, used by the anonymous element below.
        StringTrack<T> self = this;
        StringTrackElement<T> elt = new StringTrackElement<T>(data) {

            @Override
            public boolean isOpen() {
                return StringTrack.this.isOpen();
            }

            @Override
            public String formatString(T t) {
                return StringTrack.this.format(t);
            }

            @Override
            public Paint getRegionPaint(int i, ValuedRegion<T> v, double x, double y, double h) {
                return self.getRegionPaint(i, v, x, y, h);
            }

            @Override
            public int getRegionHeight() {
                return self.getRegionHeight();
            }

            @Override
            protected int getTrackHeight() {
                return self.getTrackHeight();
            }
        };
        elt.setShowText(getShowText());
        return elt;
    }

    @Override
    public void updatePreferredSize() {
        // Defer until the view and the strings element are available.
        if (getView() != null && getBounds() != null && stringsElement != null) {
            // Use the maximum height as the starting viewport size.
            Dimension max = getMaximumSize();
            // Height starts from the maximum size so the element can report how much it needs
            // instead of being clipped to the current height.
            Rectangle rect = new Rectangle(getInsets().left, 0, getWidth(), max.height);

            // Ask the model element(s) to get the preferred size; may depend on current view also.
            Dimension prefsize = stringsElement.getPreferredViewportSize(getView().global2display(), rect);

            // Only update if the preferred size is actually different.
            if (!prefsize.equals(getPreferredSize())) {
                setPreferredSize(prefsize);
                revalidate();   // kill the cached preferred size...
                repaint();
            }
        }
    }
}
