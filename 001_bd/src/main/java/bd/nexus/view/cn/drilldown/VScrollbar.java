/*
 * Draws a vertical track with a rounded thumb whose size and position are kept as fractions of the
 * track height: sy is the thumb height fraction and dy its top offset fraction, with ty holding
 * the top in pixels. A mouse press picks an operation from where it lands on the thumb, and drags
 * then change ty and sy. update turns these into clamped thumb bounds, and handleChange reports
 * new values through onChange. setRect pushes a position in from outside, and a mouse release
 * calls onCommit; both hooks have empty bodies here.
 */
package bd.nexus.view.cn.drilldown;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Vertical scroll bar whose thumb can be panned and, when resizable, resized
 * from its top or bottom edge.
 */
public class VScrollbar extends JComponent {

	final Color BG = Color.WHITE;
	final Color BG1 = new Color(0.77f, 0.77f, 0.77f, 1f);
	final Paint FG = new Color(.42f, .42f, .42f, 1f);

	/**
	 * Last mouse y in pixels; each drag step measures its movement from here and then moves it
	 * forward.
	 */
	int y=0;
	boolean resizable = true;

	Rectangle2D view;
	/**
	 * dy is the thumb top as a fraction of track height, recomputed by update; ty is the same top
	 * in pixels, changed by drags and by setRect.
	 */
	double dy, ty;

	public void setResizable(boolean value) {
		resizable = value;
	}

	public boolean isResizable() {
		return resizable;
	}

	public class Thumb extends JComponent {

		public void paint(Graphics g) {
			if (isVisible()) paintComponent((Graphics2D) g);
		}

		public void paintComponent(Graphics2D g) {
			g.setPaint(FG);
			g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			g.setPaint(BG1);
			g.drawRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
			if (isResizable()) {
				g.drawLine(0, 10, getWidth(), 10);
				g.drawLine(0, getHeight() - 10, getWidth(), getHeight() - 10);
			}
		}

		public Thumb() {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}

	/**
	 * Thumb height as a fraction of track height; 1 means the thumb fills the track.
	 */
	double sy = 1;
	double off;
	boolean dragging;


	public VScrollbar() {
		setPreferredSize(new Dimension(11, 100));
		add(thumb);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				y = e.getY();
				// A press in the top 10 pixels of the thumb resizes from the top, in the bottom 10
				// pixels from the bottom, and in between pans; a press outside the thumb leaves op
				// as it was.
				if (y >= thumb.getY() && y < (thumb.getY() + 10)) {
					op = RESIZE_UP;
					y0 = y - thumb.getY();
				}
				else if (y > (thumb.getY() + thumb.getHeight() - 10) && y < (thumb.getY() + thumb.getHeight())) {
					op = RESIZE_DOWN;
					y0 = (thumb.getY() + thumb.getHeight() - y);
				}
				else if (y > (thumb.getY() + 10) && y < (thumb.getY() + thumb.getHeight() - 10)) {
					op = PAN;
				}
				if (!isResizable()) op = PAN;
				if (op == PAN) {
					y0 = (dy ) * (getHeight() - getThumbHeight());
					// A double-click while panning resets to the full view, with top 0 and size 1.
					if (e.getClickCount() > 1) {
						setRect(0, 1);
					}
				}
				dragging = true;
				update();
			}
			public void mouseReleased(MouseEvent e) {
				dragging = false;
				onCommit();
			}

		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) { }
			public void mouseDragged(MouseEvent e) {
				switch (op) {
				case RESIZE_UP:
					// With a top pivot only the dragged edge moves: track 200, sy 0.5 (thumb 100),
					// dragging the top down 10 gives ty +10 and sy 0.5*90/100 = 0.45, a 90-pixel
					// thumb; a step that would leave 30 pixels or less is ignored.
					if (hasTopPivot) {
						if (e.getY() >= y0) {
							double amount = e.getY() - y;
							if (amount !=  0 && thumb.getHeight() - amount > 30) {
								ty += amount;
								sy *= (getThumbHeight() - amount) / getThumbHeight();
								sy = Math.min(sy, 1);
								y = e.getY();
							}
						}
					}
					else {
						// Without a pivot both edges move, so the height changes by twice the
						// drag: the same 10-pixel drag on a 100-pixel thumb gives 80 pixels.
						if (e.getY() >= y0) {
							double amount = e.getY() - y;
							if (amount !=  0 && thumb.getHeight() - 2 * amount > 30) {
								ty += amount;
								// When the bottom already reaches the track end and the thumb
								// grows, the height change is halved so only the top edge moves.
								if((ty + getThumbHeight() >= getHeight()) && (amount < 0)) {
									amount = amount / 2;
								}
								sy *= (getThumbHeight() - 2 * amount) / getThumbHeight();
								sy = Math.min(sy, 1);
								y = e.getY();
							}
						}
					}
					break;
				case RESIZE_DOWN:
					if (hasTopPivot) {
						if (e.getY() <= getHeight() - y0) {
							double amount = e.getY() - y;
							if (amount !=  0 && thumb.getHeight() + amount > 30) {
								ty -= amount;
								sy *= (getThumbHeight() + amount) / getThumbHeight();
								sy = Math.min(sy, 1);
								y = e.getY();
							}
						}
					}
					else {
						if (e.getY() < getHeight() - y0) {
							double amount = e.getY() - y;
							if (amount !=  0 && thumb.getHeight() + 2 * amount > 30) {
								ty -= amount;
								// At the top of the track ty is pinned to 0 and the growth halved,
								// so only the bottom edge moves.
								if (ty < 0) {
									ty = 0;
									amount = amount / 2;
								}
								sy *= (getThumbHeight() + 2 * amount) / getThumbHeight();
								sy = Math.min(sy, 1);
								y = e.getY();
							}
						}
					}
					break;
				case PAN:
					ty += e.getY() - y;
					y = e.getY();
					break;

				}
				update();
				handleChange();
			}
		});
		update();
	}

	public void onCommit() {
	}

	public void setThumbVisible(boolean value) {
		hideThumb = !value;
		thumb.setVisible(value);
	}

	public boolean isThumbVisible() {
		return !hideThumb;
	}

	boolean hideThumb = false;

	public void update() {
		if (getHeight() > 0) { // check needed because getHeight returns 0 on init
			// Works on local copies, so the fields sy and ty keep their values and only dy is
			// written back; with height 200, sy 0.5 and ty 150, ty clamps to 100, giving dy 0.5.
			double sy = this.sy;
			double ty = this.ty;
			ty = Math.max(0, ty);
			double h = getHeight() * sy;
			ty = Math.min(ty, getHeight() - h);
			dy = ty/getHeight();
			// Bounds sit 1 pixel inside the border, and the thumb is never shorter than 30 pixels
			// even when sy asks for less.
			thumb.setBounds(1, (int) ty+1, getWidth()-3,
					Math.max((int)(sy * getHeight())-2, 30));

			// Unless setThumbVisible hid it, the thumb shows whenever it is resizable or smaller
			// than the track.
			if (!hideThumb)	thumb.setVisible(isResizable() || sy != 1);
		}
	}

	double getThumbHeight() {
		return sy * getHeight();
	}

	/**
	 * Last values passed out through onChange; the getters return these, not the live dy and sy.
	 */
	double userDy, userSy;
	public double getDy() {
		return userDy;
	}
	public double getSy() {
		return userSy;
	}

	int inSet = 0;

	public boolean hasTopPivot;

	void handleChange() {
		// onChange fires only when size or offset differ from what was last reported, so updates
		// without movement stay silent.
		if (userSy != sy || userDy != dy) {
			userSy = sy;
			userDy = dy;
			onChange();
		}
	}

	protected void onChange() {

	}

	public void setRect(double y, double h) {
		// to avoid recursion
		if (inSet > 2) return;
		if (y != userDy || h != userSy) {
			// During a drag ty is left alone, so update recomputes dy from the drag position and
			// the mouse keeps control.
			dy = y; sy = h;
			if (!dragging) ty = dy*getHeight();
			// The counter wraps update and handleChange, so an onChange that calls setRect again
			// is cut off after a few nested levels.
			inSet++;
			update();
			handleChange();
			inSet--;
		}
	}

	public void paint(Graphics g) {
		// Refreshing bounds first keeps the thumb in step with the current size; super.paint then
		// draws the thumb child over the background.
		update();
		paintComponent((Graphics2D) g);
		super.paint(g);
	}

	public void paintComponent(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(BG);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setPaint(FG);
		Rectangle2D rect = new Rectangle2D.Double(0.5, 0.5, this.getWidth()-1, this.getHeight()-1);
		g.draw(rect);
	}

	Thumb thumb = new Thumb();

	static final int RESIZE_UP = 1, PAN = 2, RESIZE_DOWN = 3;

	int op;

	double y0;

	/**
	 * Opens a 200 by 200 demo window with the scroll bar on its east side.
	 */
	public static void main(String[] s) {
		JFrame frame = new JFrame("Scroll Bar Eyample");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel p = new JPanel();
		frame.setContentPane(p);
		p.setLayout(new BorderLayout());
		p.setBorder(new EmptyBorder(0,0,10,10));
		p.add(new VScrollbar(), BorderLayout.EAST);

		frame.setSize(200, 200);
		frame.setVisible(true);
	}

}
