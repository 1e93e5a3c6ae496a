/*
 * Draws a 16x16 busy indicator: a thin circle with a small square that moves round its rim while a
 * Swing timer runs. startProgress records the start time and starts the timer, each tick turns
 * elapsed time into an angle and calls the subclass's repaint, and paintIcon lays out the shapes
 * before painting. Once the timer stops, paint draws nothing, so the repaint in stop clears the
 * indicator.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.Timer;

public abstract class CompilationIcon implements Icon {

	int radius = 6;
	int w = 3;
	double theta;
	static final Color fg = new Color(0.2f, 0.2f, 0.2f);
	final Ellipse2D ellipse = new Ellipse2D.Double();
	Rectangle2D rect = new Rectangle2D.Double();

	int x = 0;
	int y = 0;

	void performLayout(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		ellipse.setFrame(0, 0, radius * 2, radius * 2);
		rect.setFrame(0, 0, w, w);
	}

	long start = 0;
	/**
	 * Ticks about every 16 ms, roughly 60 frames a second; the angle comes from wall-clock time
	 * rather than a tick count, so late ticks do not slow the spin, e.g. 0.25 s after start gives
	 * pi/2.
	 */
	Timer timer = new Timer(16, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			final long now = System.currentTimeMillis();
			double elapsed = (now - start) / 1000d;
			// one full turn per second
			theta = 2 * Math.PI * elapsed;
			repaint();
		}
	});

	public void startProgress() {
		start = System.currentTimeMillis();
		timer.start();
	}

	public void stop() {
		timer.stop();
		repaint();
	}

	abstract protected void repaint();

	static final BasicStroke stroke = new BasicStroke(1.5f);

	public void paint(Graphics g0) {
		if (!timer.isRunning())
			return;

		Graphics2D g = (Graphics2D) g0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		AffineTransform t = g.getTransform();
		Stroke s = g.getStroke();

		// Centres the 12-pixel circle in the 16-pixel icon: 16/2 - 6 = 2.
		int off = getIconWidth() / 2 - radius;

		g.translate(x + off, y + off);

		g.setStroke(stroke);
		g.setColor(fg);
		g.draw(ellipse);

		g.translate(radius, radius);
		g.rotate(theta);
		// After moving to the circle's centre and rotating, this shifts the square out by 6 - 1.5
		// = 4.5, so it spans 4.5 to 7.5 and sits across the rim.
		g.translate(radius - (double) w / 2, 0);
		g.fill(rect);

		// Restores the caller's transform and stroke so later painting with the same Graphics is
		// unaffected.
		g.setTransform(t);
		g.setStroke(s);
	}

	@Override
	public int getIconHeight() {
		return 16;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		performLayout(x, y, getIconWidth(), getIconHeight());
		paint(g);
	}

	@Override
	public int getIconWidth() {
		return 16;
	}

	public boolean isRunning() {
		return timer.isRunning();
	}

}
