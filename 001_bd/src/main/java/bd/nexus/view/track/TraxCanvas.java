/*
 * Draws a Trax's track tree in a Swing component and routes keyboard, wheel, mouse and resize
 * input to the tracks. Mouse handlers find the TrackView under the pointer with pick, shift the
 * event down by the scroll offset, then by the label margin and the track's world Y, so each track
 * gets coordinates local to itself. State shared with trax includes entered, the hovered track,
 * and pressed, the track that took a press and alone gets drags and the release. Painting draws
 * the root under the scroll transform, then a bottom strip with a coordinate label and an optional
 * dashed playhead at the mouse X.
 */
package bd.nexus.view.track;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

import legacy.bd.ui.continuous.SettableView;

class TraxCanvas extends JComponent
{

/**
 * Sends trax a synthetic MOUSE_MOVED at the last known position so hover and tooltips refresh
 * without real movement; when trax is not showing, the position is first reset to 0,0.
 */
void updateMouse()
	{
	if (!trax.isShowing())
		{
		mouseY = 0;
		mouseX = 0;
		}
	trax.dispatchEvent(new MouseEvent(this, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, this.mouseX, this.mouseY, this.mouseX, this.mouseY, 0, false, 0));
	}


/**
 * Shows the tip 16 pixels below the last pointer position; with no tip, returning null leaves
 * Swing's default placement.
 */
public Point getToolTipLocation(MouseEvent e)
	{
	if (getToolTipText() == null)
		{
		return null;
		}
	return new Point(this.mouseX, this.mouseY + 16);
	}

/**
 * Last pointer position in unscrolled canvas coordinates, written by the move and drag handlers
 * and read by painting, tooltips and updateMouse.
 */
int mouseX;
int mouseY;
private final Trax trax;

TraxCanvas(final Trax trax)
	{
	super();
	this.trax = trax;
	setFocusable(true);
	setRequestFocusEnabled(true);
	// Left and right arrows pan trax backward or forward unless Alt is held.
	addKeyListener(new KeyAdapter()
	{
	public void keyPressed(KeyEvent keyEvent)
		{
		if (keyEvent.getKeyCode() == KeyEvent.VK_LEFT)
			{
			if (!keyEvent.isAltDown())
				{
				trax.pan(trax.PAN_BACKWD);
				}

			}

		else if (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
			{
			if (!keyEvent.isAltDown())
				{
				trax.pan(trax.PAN_FWD);
				}


			}


		if (keyEvent.getKeyCode() == KeyEvent.VK_HOME)
			{

			if (keyEvent.isAltDown())
				{
				}
			}
		else if (keyEvent.getKeyCode() == KeyEvent.VK_END)
			{
			if (keyEvent.isAltDown())
				{
				}
			}
		}
	});
	addMouseWheelListener(new MouseWheelListener()
	{
	public void mouseWheelMoved(MouseWheelEvent e)
		{
		// The track is picked before the scroll shift because pick adds scrollY itself.
		TrackView tv = TraxCanvas.this.pick(e.getX(), e.getY());
		e.translatePoint(0, (int) trax.scrollY);
		int offset = Trax.trackOffset;
		if (tv instanceof ViewerPanelTrackView) offset += ((ViewerPanelTrackView) tv).getBorderWidth();
		// Control-wheel past the label margin, plus any viewer border, goes to an open track that
		// is not resizable or has the legacy tool on; every other wheel event scrolls the whole
		// view.
		if (e.isControlDown() && (e.getX() > offset) && (tv != null) && (tv.isOpen()) && (!tv.isResizable() || tv.isLegacyToolEnabled()))
			{
			e.translatePoint(-Trax.trackOffset, (int) -tv.getWorldY());
			tv.mouseWheel(e);
			}
		else
			{
			trax.scrollBy(e.getUnitsToScroll());
			}
		}
	});
	addMouseMotionListener(new MouseMotionAdapter()
	{
	public void mouseMoved(MouseEvent e)
		{
		// Only a horizontal change repaints, since the playhead and coordinate label depend on
		// mouseX alone.
		if (TraxCanvas.this.mouseX != e.getX())
			{
			TraxCanvas.this.mouseX = e.getX();
			TraxCanvas.this.repaint();
			}

		TraxCanvas.this.mouseY = e.getY();
		TrackView tv = TraxCanvas.this.pick(e.getX(), e.getY());
		if (tv != null)
			{
			if (e.getX() > Trax.trackOffset)
				{
				String tip = tv.getToolTipText();
				if (trax.toolTipsEnabled) TraxCanvas.this.setToolTipText(tip);
				}
			else
				{
				TraxCanvas.this.setToolTipText(null);
				}
			}
		else
			{
			TraxCanvas.this.setToolTipText(null);
			}
		e.translatePoint(0, (int) trax.scrollY);
		// On leaving a track, it gets mouseExited in scrolled canvas coordinates, not track-local
		// ones; the cursor resets only when no press is active, so a drag keeps its cursor.
		if (trax.entered != tv)
			{
			if (trax.entered != null)
				{
				trax.entered.mouseExited(e);
				trax.entered = null;
				}
			if (trax.pressed == null)
				{
				TraxCanvas.this.setCursor(null);
				}
			}
		if (tv != null)
			{
			e.translatePoint(-Trax.trackOffset, (int) -tv.getWorldY());
			if (trax.entered == null)
				{
				trax.entered = tv;
				tv.mouseEntered(e);
				}
			if (trax.pressed == null)
				{
				Cursor cursor = tv.getCursor();
				TraxCanvas.this.setCursor(cursor);
				}
			tv.mouseMoved(e);
			}
		}

	public void mouseDragged(MouseEvent e)
		{
		// dx is taken before mouseX is updated; a track that allows panning pans by -dx, so
		// dragging 10 pixels right pans by -10.
		int dx = e.getX() - TraxCanvas.this.mouseX;
		TraxCanvas.this.mouseX = e.getX();
		TraxCanvas.this.mouseY = e.getY();
		e.translatePoint(0, (int) trax.scrollY);
		if (trax.pressed != null)
			{
			e.translatePoint(-Trax.trackOffset, (int) -trax.pressed.getWorldY());
			trax.pressed.mouseDragged(e);
			if (trax.pressed.getAllowsPan()) trax.pan(-dx);
			TraxCanvas.this.setCursor(trax.pressed.getCursor());
			}
		}
	});
	addMouseListener(new MouseAdapter()
	{
	int defaultDismissDelay;
	public void mouseEntered(MouseEvent mouseEvent)
		{
		// While the pointer is over the canvas, tooltips stay up for 60 seconds; the shared delay
		// is saved here and restored on exit.
		defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
		ToolTipManager.sharedInstance().setDismissDelay(60000);
		}
	public void mouseExited(MouseEvent mouseEvent)
		{
		ToolTipManager.sharedInstance().setDismissDelay(defaultDismissDelay);
		}

	public void mouseReleased(MouseEvent e)
		{
		e.translatePoint(0, (int) trax.scrollY);
		if (trax.pressed != null)
			{
			e.translatePoint(-Trax.trackOffset, (int) -trax.pressed.getWorldY());
			trax.pressed.mouseReleased(e);
			// Clearing pressed ends the capture, so moves can again change the cursor and entered
			// track.
			trax.pressed = null;
			}
		}

	public void mousePressed(MouseEvent e)
		{
		// The bottom 18 pixels cover the 17-pixel label strip; presses there only open the
		// playhead menu on a popup trigger and never reach tracks.
		if (e.getY() > TraxCanvas.this.getHeight() - 18)
			{
			if (!e.isPopupTrigger()) return;
			final JPopupMenu menu = new JPopupMenu();
			final JMenuItem item = new JMenuItem(trax.playheadEnabled ? "Hide Playhead" : "Show Playhead");
			item.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				trax.playheadEnabled = !trax.playheadEnabled;
				trax.markDirty();
				}
			});
			menu.add(item);
			menu.show(TraxCanvas.this, e.getX(), e.getY());
			return;
			}

		TraxCanvas.this.requestFocus();
		TrackView tv = TraxCanvas.this.pick(e.getX(), e.getY());
		e.translatePoint(0, (int) trax.scrollY);
		trax.pressed = tv;
		if (tv != null)
			{
			if (e.getX() < Trax.trackOffset)
				{
				// In the label margin a press first tries label buttons with track-relative Y;
				// otherwise a press within the first row height minus 2 toggles open state, fires
				// onClickLabel and clears pressed so no drag or release follows.
				boolean wasButtonClicked = tv.clickTrackLabelButton(e.getX(), e.getY() - tv.getWorldY(), TraxCanvas.this);
				if (!wasButtonClicked)
					{
					double d = e.getY() - tv.getWorldY();
					int rowHeight = trax.getRowHeight();
					if (d < rowHeight - 2)
						{
						if (tv.canOpen())
							{
							if (tv.isOpen())
								{
								tv.close();
								}
							else
								{
								tv.open();
								}
							}
						tv.onClickLabel(e);
						trax.pressed = null;
						}
					}
				}

			if (trax.pressed != null)
				{
				e.translatePoint(-Trax.trackOffset, (int) -trax.pressed.getWorldY());
				trax.pressed.mousePressed(e);
				return;
				}
			}
		// Reached when the press hit no track or a label consumed it.
		trax.killPopup();
		}
	});
	addComponentListener(new ComponentListener()
	{
	public void componentHidden(ComponentEvent componentEvent) { }

	public void componentMoved(ComponentEvent componentEvent)
		{
		trax.markDirty();
		}

	public void componentShown(ComponentEvent componentEvent) { }

	public void componentResized(ComponentEvent componentEvent)
		{
		// Keeps the same scroll fraction after a resize: the scrollbar's getDy times the total
		// track height, e.g. 0.25 of 4000 gives scrollY 1000.
		trax.setScrollY(trax.vsb.getDy() * trax.root.getTrackBounds().getHeight());
		trax.markDirty();
		}
	});
	}

public void paint(Graphics g)
	{
	this.trax.inPaint = true;
	// For printing, only the root is drawn, shifted by the label margin with no scroll,
	// background, overlay or children.
	if (this.trax.inPrint)
		{
		Graphics2D gc = (Graphics2D) g;
		AffineTransform t = gc.getTransform();
		g.translate(Trax.trackOffset, 0);
		this.trax.root.paint(gc);
		gc.setTransform(t);
		}
	else
		{
		Graphics gc = g.create();
		paintThis((Graphics2D) gc);
		paintChildren(g);
		}
	this.trax.inPaint = false;
	}

// Cursor 
private final float[] dashes = {1.0F, 1.0F};
private Stroke dashedStroke = new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0F, dashes, 0.0F);
private static final DecimalFormat CURSOR_LABEL_FORMAT_MB = new DecimalFormat("#,###.000000 Mb");
private static final DecimalFormat CURSOR_LABEL_FORMAT_KB = new DecimalFormat("#,###.000 Kb");
private static final DecimalFormat CURSOR_LABEL_FORMAT_1B = new DecimalFormat("#,###");


/**
 * Maps the pixel to a rounded global coordinate, offset by the label margin and 55 more pixels,
 * and picks units from the visible global width: above 1,000,000 gives Mb with six decimals, above
 * 1000 Kb with three, else whole units; e.g. 1,234,567 in a 2,000,000-wide view gives "1.234567
 * Mb".
 */
private String makeCursorLabel(int pixelX)
	{
	SettableView view = trax.chromPanel.getView();
	double coordinate = (double) Math.round(view.displayToGlobalX(pixelX - Trax.trackOffset - 55));
	String cursorLabel;
	double genomeZoom = view.globalRect().getWidth();
	if (genomeZoom > 1E06)
		{
		cursorLabel =  CURSOR_LABEL_FORMAT_MB.format(coordinate / 1E6);
		}
	else
		if (genomeZoom > 1000.0)
		{
		cursorLabel =  CURSOR_LABEL_FORMAT_KB.format(coordinate / 1000.0);
		}
		else
		{
		cursorLabel =  CURSOR_LABEL_FORMAT_1B.format(coordinate);
		}
	return cursorLabel;
	}

private void paintThis(Graphics2D g)
	{
	int x;

	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	Shape clip = g.getClip();
	g.setColor(Trax.BG);
	g.fillRect(0, 0, this.getWidth(), this.getHeight());
	g.clipRect(0, 0, this.getWidth(), this.getHeight());
	AffineTransform t = new AffineTransform(g.getTransform());
	g.translate(Trax.trackOffset, -this.trax.scrollY);
	this.trax.root.paint(g);
	g.setTransform(t);
	g.setClip(clip);
    x = mouseX;
	// Clamps the playhead to the same margin-plus-55 origin that makeCursorLabel subtracts.
	if (x < Trax.trackOffset + 55) x = Trax.trackOffset + 55;
	int y = 0;
	g.setColor(new Color(1.0F, 1.0F, 1.0F, 0.8F));
	// Translucent white strip behind the coordinate label.
	g.fillRect(0, getHeight() - 17, getWidth(), 17);
	g.setColor(Color.GRAY);
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	if (trax.playheadEnabled)
		{
		g.setStroke(this.dashedStroke);
		g.draw(new Line2D.Double(x, y, x, y + getHeight()));
		}
	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	String cursorLabel = makeCursorLabel(x);
	double w = g.getFont().getStringBounds(cursorLabel, g.getFontRenderContext()).getWidth();
	// With the playhead, the label ends 2 pixels left of the line; without it, the label is
	// centered on the pointer.
	if (trax.playheadEnabled)  x = (int) (x - (w + 2.0));
	else x = (int) (x  - w/2);
	g.drawString(cursorLabel, x, y + getHeight() - 5);
	}

/**
 * Adds scrollY so y is in world coordinates; x still includes the label margin.
 */
public TrackView pick(double x, double y)
	{
	return trax.root.pick(x, trax.scrollY + y);
	}

}
