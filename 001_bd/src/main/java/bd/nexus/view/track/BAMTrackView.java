/*
 * Shows a BAMFileTrack panel as a track and gives it resizing, vertical scrolling, tool switching
 * and painting. On a mouse press it checks which region was hit (the thin bottom edge, the scroll
 * bar at the right, or the panel itself) and picks a MousePressed handler, which then gets every
 * drag and the release. update() works out trackBounds, and the hit tests, paint and drawScrollBar
 * all read it, so update() must run before these. scrollOffsetY and viewerPanelOpenHeight are
 * shared between the handlers and paint, and drawScrollBar sets the scrollBarMouseRatio that
 * scroll-bar drags use.
 */
package bd.nexus.view.track;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.track.TrackPreference;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.border.Border;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

public class BAMTrackView extends PreferenceControlledTrack implements ViewerCoreTrackView {
	/**
	 * Fallback open height, used by setTrackState when a restored height is below the row height.
	 */
	private static final int DEFAULT_OPEN_HEIGHT = 100;
	
	private static final Cursor RESIZE_CURSOR = Trax.getResizeCursor();

	private static final Cursor PAN_CURSOR = UIResources.getPanCursor();

	private static final Color DEFAULT_BACKGROUND_COLOR = Trax.BG;

	/**
	 * Holds no per-press state, so one instance is reused for every press on the panel.
	 */
	private final MousePressedOnViewerPanel mousePressedOnViewerPanel = new MousePressedOnViewerPanel();

	private final String trackID;

	/** The viewer panel that knows how to display data and do other stuff like key/mouse handling and such. */
	final 			BAMFileTrack viewerPanel;
	/** Responsible for updating the horizontal viewing range based on the user's selection. */
	private final 	ZoomTool horizontalZoom;
	private final 	SelectionTool selectionTool;
	/**
	 * Origin is always 0,0, and update() sets the size; the other methods only read it.
	 */
	private final 	Rectangle2D	trackBounds			= new Rectangle2D.Double();
	/**
	 * Null when the pointer is over none of the handled regions.
	 */
	private 		Cursor 		cursor				= null;
	/**
	 * Set by mousePressed and cleared by mouseReleased; while null, drags are ignored.
	 */
	private 		MousePressed mousePressed 		= null;
	/**
	 * Panel height when open; update() adds a 2-pixel border on top of this to get the track
	 * height.
	 */
	private int	 	viewerPanelOpenHeight		= DEFAULT_OPEN_HEIGHT;
	/** Content pixels scrolled per pixel of mouse movement on the scroll bar. */
	private double 	scrollBarMouseRatio 		= 0.0d;
	/**
	 * Scroll-bar drags keep this within 0 and preferred height minus panel height; paint only
	 * re-applies the upper limit.
	 */
	private int 	scrollOffsetY  				= 0;
	/** Background color for the track. */
	private Color 	backgroundColor				= DEFAULT_BACKGROUND_COLOR;
	/**
	 * Compared by reference with backgroundColor in paint; starting as null makes the first paint
	 * push the colour to the panel.
	 */
	private Color	previousBackgroundColor 	= null;

	public BAMTrackView(final Trax viewer, final String pName, final BAMFileTrack viewerPanel) {
		this(viewer, pName, pName, viewerPanel);
	}

	/**
	 * Registers a horizontal-only, horizontally centred zoom tool and a selection tool with one
	 * ToolManager, which listens to the panel's mouse events and paints on the panel's top layer.
	 */
	public BAMTrackView(final Trax viewer, final String pName, final String trackID, final BAMFileTrack viewerPanel) {
		super(viewer);
		this.trackID		= trackID;
		this.viewerPanel 	= viewerPanel;
		
		// Left null when the panel supplies no label button.
		trackLabelButton = viewerPanel.createTrackLabelButtonIfNeeded().orElse(null);

		horizontalZoom = new ZoomTool(viewerPanel, true, false);
		horizontalZoom.setCentering(true, false);
		horizontalZoom.enable();
		selectionTool = new SelectionTool(viewerPanel);

		final ToolManager toolMgr = new ToolManager(viewerPanel);
		final Action zoomAction 		= toolMgr.addTool(horizontalZoom,  "x", 			horizontalZoom.icon,  horizontalZoom.icon);
		selectionAction                 = toolMgr.addTool(selectionTool,   "selection", selectionTool.icon,   selectionTool.icon);
		viewerPanel.addContinuousMouseListener(toolMgr);
		viewerPanel.setTopLayer(new SceneElement(new ViewElement[]{toolMgr.painter()}));

		setZoomAction(zoomAction);
		setSelectionAction(selectionAction);

		setTrackLabel(pName);

		setCanOpen(true);
		setLegacyToolEnabled(true);
		setAllowsPan(true);
	}

	/** @return  the track id */
	@Override
	public String getTrackID() {
		return trackID;
	}
	
	public void repaintTrackView() {
		trax.markDirty();
	}
	
	public int getScrollOffsetY() {
		// While printing, the offset is reported as 0, so printed output starts from the top of
		// the content.
		return trax.inPrint ? 0 : scrollOffsetY;
	}

	@Override
	public boolean isTrackAvailableToShow() { return viewerPanel.isAvailableToShow(); } 
	
	/** Returns the graph's open height rather than the entire track height. */
	@Override
	public int getHeight() {
		// Callers get the open panel height, not trackBounds' height, which also includes the
		// border and the open/close animation.
		return viewerPanelOpenHeight;
	}

	/** Sets the graph's open height. */
	@Override
	public void setHeight(final int h) {
		this.viewerPanelOpenHeight = h;
	}


	// ************************* Mouse Pressed ********************************************** //

	private abstract class MousePressed {
		abstract void drag(MouseEvent e);
		abstract void release(MouseEvent e);
	}

	/**
	 * MousePressedOnLowerMargin
	 *
	 * Meant to handle so-called resizing of the Track by dragging a thin region near the bottom border of the track.
	 * It merely extends the bottom of the viewerPanel.
	 */
	private class MousePressedOnLowerMargin extends MousePressed {
		private final int mousePressedY;
		private final int mousePressedHeight;

		MousePressedOnLowerMargin(final int mousePressedY) {
			super();
			// scrollLock is true from press to release; only release sets it back to false.
			trax.scrollLock = true;
			this.mousePressedY				= mousePressedY;
			// Press position and height are saved so each drag resizes relative to where it
			// started.
			this.mousePressedHeight			= viewerPanelOpenHeight;
		}


		@Override
		void drag(final MouseEvent e) {
			viewerPanelOpenHeight 	= calcHeight(e);
			update();
			trax.markDirty();
		}

		@Override
		void release(final MouseEvent e) {
			viewerPanelOpenHeight = calcHeight(e);
			update();
			trax.markDirty();
			trax.scrollLock = false;
			// The preference is written only on release, not on every drag.
			updateTrackPreference();
		}

		private int calcHeight(final MouseEvent e) {
			// Example: pressed at y=98 with height 100, dragged to y=130 gives 132; dragged to y=0
			// gives 2, which is raised to the row height.
			int height = mousePressedHeight + e.getY() - mousePressedY;
			final int closedHeight = trax.getRowHeight();
			if (height < closedHeight) {
				height = closedHeight;
			}
			return height;
		}
	}

	private class MousePressedOnScrollBar extends MousePressed {
		private final int mousePressedY;
		private final int mousePressedScroll;

		MousePressedOnScrollBar(final int mousePressedY) {
			super();
			trax.scrollLock = true;
			this.mousePressedY				= mousePressedY;
			this.mousePressedScroll			= scrollOffsetY;
		}

		@Override
		void drag(final MouseEvent e) {
			updateScrollOffsetY(e);
			viewerPanel.hardRepaint();
		}

		@Override
		void release(final MouseEvent e) {
			updateScrollOffsetY(e);
			viewerPanel.hardRepaint();
			trax.scrollLock = false;
		}

		private void updateScrollOffsetY(final MouseEvent e) {
			// The mouse movement is scaled into content pixels. Example: ratio 3 and a 10-pixel
			// drag adds 30 to the offset held at press time; with ratio 0 the offset does not
			// move.
			scrollOffsetY = mousePressedScroll + (int)Math.round(scrollBarMouseRatio * (e.getY() - mousePressedY));	

			final int viewerPanelHeight 		= viewerPanel.getHeight();
			int preferredFullHeight 	= viewerPanel.getPreferredSize().height;
			// Raising the preferred height to at least the panel height keeps the upper limit from
			// going negative.
			if (preferredFullHeight < viewerPanelHeight) {
				preferredFullHeight = viewerPanelHeight;
			}

			if (scrollOffsetY < 0) {
				scrollOffsetY = 0;
			}
			// Example: preferred height 500 and panel height 100 allow offsets from 0 to 400.
			if (scrollOffsetY > preferredFullHeight - viewerPanelHeight) {
				scrollOffsetY = preferredFullHeight - viewerPanelHeight;
			}
		}
	}

	private class MousePressedOnViewerPanel extends MousePressed {
		@Override
		void drag(final MouseEvent e) {
			// The drag goes to the panel so its tools can act, and markDirty asks for a repaint.
			viewerPanel.dispatchEvent(e);
			trax.markDirty();
		}

		@Override
		void release(final MouseEvent e) {
			viewerPanel.dispatchEvent(e);
		}
	}

	private boolean isOnLowerMargin(final int mouseY) {
		// True within 2 pixels of the bottom edge. Example: height 102 gives true for y=101 and
		// false for y=100.
		return trackBounds.getHeight() - mouseY < 2;
	}

	private boolean isOnScrollBar(final int mouseX) {
		// Same left edge as the scroll bar frame in drawScrollBar; everything to its right counts,
		// including the right margin.
		final double outerBoxX = trackBounds.getWidth() - Trax.trackOffset - SCROLLBAR_WIDTH - SCROLLBAR_RIGHT_MARGIN;
		return mouseX > outerBoxX;
	}
	
	/**
	 * setCursorForMouseLocation
	 * 
	 * Switch the cursor for mouse in various regions of the parent BAMTrackView track.
	 */
	private void setCursorForMouseLocation(final MouseEvent e) {
		final int mouseX = e.getX();
		final int mouseY = e.getY();
		Cursor cursor = null;

		// The lower margin shows a resize cursor only when the track is open; otherwise the cursor
		// is null.
		if (isOnLowerMargin(mouseY)) {
			if (isOpen()) {
				cursor = RESIZE_CURSOR;
			}
		} else if (mouseX > viewerPanel.getInsets().left && !isOnScrollBar(mouseX)) {
			if (allowsPan) {
				cursor = PAN_CURSOR;
			} else {
				cursor = viewerPanel.getCursor();
			}
		}
		setCursor(cursor);
	}

	@Override
	public Cursor getCursor() {
		return cursor;
	}

	@Override
	public void setCursor(final Cursor cursor) {
		// Reference comparison skips the repaint when the cursor has not changed.
		if (this.cursor != cursor) {
			this.cursor = cursor;
			markDirty();
		}
	}

	// *************************** Mouse Handlers ************************************ //

	@Override
	public void mouseEntered(final MouseEvent e) {
		viewerPanel.dispatchEvent(e);
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		viewerPanel.dispatchEvent(e);
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		setCursorForMouseLocation(e);
		setToolTipText(viewerPanel.getToolTipText(e));
		viewerPanel.dispatchEvent(e);
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		// Drags with no handler installed by an earlier press are dropped.
		if (mousePressed != null) {
			mousePressed.drag(e);
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		setCursorForMouseLocation(e);

		final int mouseX = e.getX();
		final int mouseY = e.getY();

		// The lower margin is checked first, so a press in the bottom-right corner resizes. On a
		// closed track, margin and scroll-bar presses install nothing and are not forwarded.
		if (isOnLowerMargin(mouseY)) {
			if (isOpen())
				mousePressed = new MousePressedOnLowerMargin(mouseY);

		} else if (isOnScrollBar(mouseX)) {
			if (isOpen()) {
				mousePressed = new MousePressedOnScrollBar(mouseY);
			}

		} else if (mouseX > viewerPanel.getInsets().left) {
			// The press goes to the panel before the handler is installed, so the panel sees
			// press, drags and release in order.
			viewerPanel.dispatchEvent(e);
			mousePressed = mousePressedOnViewerPanel;
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		setCursorForMouseLocation(e);
		// The handler is cleared after release so the next press chooses a new one.
		if (mousePressed != null) {
			mousePressed.release(e);
			mousePressed = null;
		}
	}

	// *************************** High-Level Methods ************************************ //
	@Override
	public void updateXBounds(final int start, final int end) {
		// One interval model is built from start and end and shared by both tools.
		final ContinuousIntervalModel b = new ContinuousIntervalModel(start, start, end, end);
		horizontalZoom.setXBounds(b);
		selectionTool.setBounds(b, null);
	}

	@Override
	public void selectZoomTool() {
		// Each select method enables at most one legacy tool, sets allowsPan and then calls the
		// superclass.
		horizontalZoom.enable();
		selectionTool.disable();
		allowsPan = false;
		super.selectZoomTool();
	}

	@Override
	public void selectSelectionTool() {
		horizontalZoom.disable();
		selectionTool.enable();
		allowsPan = false;
		super.selectSelectionTool();
	}

	@Override 
	public void selectPanTool() {
		horizontalZoom.disable();
		selectionTool.disable();
		allowsPan = true;
		super.selectPanTool();
	}

	@Override
	public Rectangle2D getTrackBounds() {
		return trackBounds;
	}
	
	// *************************** Drawing Methods ************************************ //

	private static final Color SCROLLBAR_BACKGROUND 	= Color.WHITE;

	private static final Color SCROLLBAR_FOREGROUND 	= new Color(0.42f, 0.42f, 0.42f);

	private static final int SCROLLBAR_WIDTH 			= 10;

	private static final int SCROLLBAR_RIGHT_MARGIN 	= 1;

	private static final int SCROLLBAR_UPPER_MARGIN 	= 0;

	private static final int SCROLLBAR_LOWER_MARGIN 	= 1;

	private static final int SCROLLBAR_HORIZONTAL_PADDING 	= 1;

	private static final int SCROLLBAR_VERTICAL_PADDING 	= 1;

	private void drawScrollBar(final Graphics2D g) {		
		// Reset on each draw, so it stays 0 while the content fits and scroll-bar drags then do
		// nothing.
		scrollBarMouseRatio = 0.0;

		final int viewerPanelHeight 		= viewerPanel.getHeight();
		int preferredFullHeight 		= viewerPanel.getPreferredSize().height;
		if (preferredFullHeight < viewerPanelHeight) {
			preferredFullHeight = viewerPanelHeight;
		}

		// Draw frame box
		final double outerBoxX		= trackBounds.getWidth() - Trax.trackOffset - SCROLLBAR_WIDTH - SCROLLBAR_RIGHT_MARGIN;
		final double outerBoxY		= 0 + SCROLLBAR_UPPER_MARGIN;
		final double outerBoxW		= SCROLLBAR_WIDTH;
		final double outerBoxH		= trackBounds.getHeight() - 0 - SCROLLBAR_LOWER_MARGIN;

		final Rectangle2D.Double outerBox = new Rectangle2D.Double(
				outerBoxX,
				outerBoxY,
				outerBoxW,
				outerBoxH);

		g.setColor(SCROLLBAR_BACKGROUND);
		g.fill(outerBox);
		
		g.setColor(SCROLLBAR_FOREGROUND);
		g.draw(outerBox);

		// Draw scroll box
		if (viewerPanelHeight < preferredFullHeight) {
			// Scroll box geometry
			final double scrollBoxLen 		= ((double) viewerPanelHeight)  / preferredFullHeight;
			final double scrollBoxPos		= ((double) scrollOffsetY) / preferredFullHeight;

			final double innerBoxX 	= outerBoxX + SCROLLBAR_HORIZONTAL_PADDING + 0.5;
			final double innerBoxW 	= outerBoxW - 2 * SCROLLBAR_HORIZONTAL_PADDING;
			// With width 10 and padding 1, the thumb is 8 wide and innerBoxR is 3; 8-wide circles
			// give it rounded ends.
			final double innerBoxR 	= innerBoxW / 2.0 - SCROLLBAR_VERTICAL_PADDING;

			// The thumb's top moves between these limits, which are inset by padding and radius.
			final double innerBoxMinY	= outerBoxY + SCROLLBAR_VERTICAL_PADDING + innerBoxR;
			final double innerBoxMaxY	= outerBoxY + outerBoxH - SCROLLBAR_VERTICAL_PADDING - innerBoxR;
			final double innerBoxDifY	= innerBoxMaxY - innerBoxMinY;
			final double innerBoxH 		= scrollBoxLen * innerBoxDifY;
			// Interpolates by position; at the largest offset, position equals 1 minus the visible
			// fraction, so the thumb's bottom reaches innerBoxMaxY exactly.
			final double innerBoxY 		= (1 - scrollBoxPos) * innerBoxMinY + scrollBoxPos * innerBoxMaxY;

			// Draw the scroll box
			final Rectangle2D.Double innerBox = new Rectangle2D.Double(innerBoxX, innerBoxY, innerBoxW, innerBoxH);
			final Ellipse2D.Double   upperCircle = new Ellipse2D.Double(innerBoxX, innerBoxY - innerBoxR, innerBoxW, innerBoxW);
			final Ellipse2D.Double   lowerCircle = new Ellipse2D.Double(innerBoxX, innerBoxY + innerBoxH - innerBoxR, innerBoxW, innerBoxW);
			g.fill(innerBox);
			g.fill(upperCircle);
			g.fill(lowerCircle);

			// Ratio of mouse position with scroll offset
			scrollBarMouseRatio = preferredFullHeight / innerBoxDifY;
		}
	}

	@Override
	public boolean setAlternatingBackground(final Color color) {
		// Null restores the default colour; this method always returns false.
		backgroundColor = (color == null ? DEFAULT_BACKGROUND_COLOR : color);
		return false;
	}

	public boolean isAnimating() {
		// True only while openAlpha is strictly between 0 and 1.
		return 0 < openAlpha && openAlpha < 1;
	}

	@Override
	public void paint(final Graphics2D g) {
		if (viewerPanel.isVisible()) {

			final int viewerPanelWidth = (int) Math.round(trackBounds.getWidth()) - Trax.trackOffset;

			int viewerPanelHeight;
			// A track that is closed and not animating fits the panel to the track minus its
			// 2-pixel border; otherwise the panel keeps its open height and the clip cuts it.
			if (!isOpen() && !isAnimating()) {
				viewerPanelHeight = (int) Math.round(trackBounds.getHeight()) - 2;
			} else {
				viewerPanelHeight = viewerPanelOpenHeight;
			}

			viewerPanel.setSize(new Dimension(viewerPanelWidth, viewerPanelHeight));
			
			// Correct Scroll Range
			int preferredFullHeight 	= viewerPanel.getPreferredSize().height;
			if (preferredFullHeight < viewerPanelHeight) {
				preferredFullHeight = viewerPanelHeight;
			}

			// Pulls the offset back when the content or the panel changes size.
			if (scrollOffsetY > preferredFullHeight - viewerPanelHeight) {
				scrollOffsetY = (preferredFullHeight - viewerPanelHeight);
			}

			// Track Start
			final Shape clip = g.getClip();
			// The panel and scroll bar are clipped to trackBounds; the saved clip is restored at
			// the end.
			g.clip(trackBounds);

			// First Graph Panel
			boolean invalidatePaintingCache = trax.inPrint;
			if (backgroundColor != previousBackgroundColor) {
				invalidatePaintingCache = true;
				previousBackgroundColor = backgroundColor;
				viewerPanel.setBackground(backgroundColor);
			}

			viewerPanel.paintInternal(g, false, invalidatePaintingCache);

			// Border for the open track graph area
			if (isOpen()) {
				final Border viewerPanelBorder = viewerPanel.getBorder();
				if (viewerPanelBorder != null) {
					viewerPanelBorder.paintBorder(viewerPanel, g, 0,0,viewerPanelWidth, viewerPanelHeight);
				}
				
				// Scroll Bar
				if (!trax.inPrint) {
					drawScrollBar(g);
				}
			}

			// Track End
			g.setClip(clip);
		}
	}

	@Override
	public void update() {
		super.update();

		/* 
		 * Set trackBounds:
		 * trackBounds's width is the left column width (95) plus the track width.
		 * trackBounds's height calculated by interpolating between the closed height and the open height, depending on openAlpha.
		 * Both heights include a border of 2.
		 */
		
		final int	trackBoundsWidth 	= Trax.trackOffset + trax.getTrackWidth();
		final double trackBoundsHeight;
		{
			// Printing always uses the fully open height. Example: row height 20, open height 100
			// and alpha 0.5 give (22 + 102) / 2 = 62.
			final double alpha = trax.inPrint ? 1 : openAlpha;
			final double closedHeight = trax.getRowHeight() + 2;
			final double openHeight = viewerPanelOpenHeight + 2;
			trackBoundsHeight = (int) Math.round((1 - alpha) * closedHeight + alpha * openHeight);
		}

		this.trackBounds.setRect(0, 0, trackBoundsWidth, trackBoundsHeight);
	}


	// *************************** Preferences *************************************** //

	private void updateTrackPreference() {
		// Unlike updatePref in the superclass, this writes the state without firing the
		// preference-tree change notification.
		if (!trax.inPrint && !trax.inUpdatePref && pref != null) {
			pref.setTrackState(getTrackState());
		}
	}
	

	@Override
	public void setTrackPreference(final PrefTree prefTree, final TrackPreference pref) {
		super.setTrackPreference(prefTree, pref);
	}


	@Override
	public void setTrackState(final TrackState state) {
		super.setTrackState(state);
		viewerPanelOpenHeight = (int) Math.round(state.height);
		// A restored height below the row height falls back to DEFAULT_OPEN_HEIGHT.
		if (viewerPanelOpenHeight < trax.getRowHeight()) {
			viewerPanelOpenHeight = DEFAULT_OPEN_HEIGHT;
		}		
	}

}
