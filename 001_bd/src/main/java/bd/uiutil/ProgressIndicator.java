/*
 * Draws a small busy indicator: an outlined circle with a filled square orbiting its centre. A
 * Swing timer updates the rotation angle from wall-clock time and repaints. startProgress must run
 * first for the angle to change. paint rebuilds both shapes on each call, then restores the
 * Graphics2D transform and stroke it changed.
 */
package bd.uiutil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Small spinning progress indicator: a circle with a square rotating around it.
 */
@SuppressWarnings("serial")
public class ProgressIndicator extends JComponent {

    /**
     * Radius of the outlined circle in pixels; w is the side of the orbiting square.
     */
    int radius = 6;
    int w = 3;
    /**
     * Rotation angle in radians, written by the timer and read by paint.
     */
    double theta;
    final static Color fg = new Color(0.2f, 0.2f, 0.2f);
    final Ellipse2D ellipse = new Ellipse2D.Double();
    final Rectangle2D rect = new Rectangle2D.Double();

    void performLayout() {
        ellipse.setFrame(0, 0, radius * 2, radius * 2);
        rect.setFrame(0, 0, w, w);
    }
    long start = 0;
    /**
     * Fires about every 16 ms on the event thread. The angle comes from time elapsed since start
     * rather than from tick counts, so dropped ticks do not slow the spin.
     */
    final Timer timer = new Timer(16, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            long now = System.currentTimeMillis();
            double elapsed = (now - start) / 1000d;
            // One full turn per second: 0.25 s elapsed gives theta = π/2.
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
    }
    final BasicStroke stroke = new BasicStroke(1.5f);

    @Override
    public void paint(Graphics g0) {
        Graphics2D g2d = (Graphics2D) g0;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        performLayout();
        AffineTransform t = g2d.getTransform();
        Stroke s = g2d.getStroke();
        // Uses the width for both axes, so the circle is centred only when the component is
        // square. Example: width 20 and radius 6 give off = 4, so the circle spans pixels 4 to 16.
        int off = (getSize().width / 2) - radius;
        g2d.translate(off, off);
        g2d.setStroke(stroke);
        g2d.setColor(fg);
        g2d.draw(ellipse);
        // Moves the origin to the circle's centre and rotates. It then shifts outward by radius
        // minus half of w, so the square straddles the outline horizontally; with radius 6 and w 3
        // that is 4.5.
        g2d.translate(radius, radius);
        g2d.rotate(theta);
        g2d.translate(radius - (w / 2d), 0);
        g2d.fill(rect);
        // Restores the saved transform and stroke so later painting on this Graphics is not
        // shifted or rotated.
        g2d.setTransform(t);
        g2d.setStroke(s);

    }

    /**
     * Standalone demo that shows a spinning indicator in a small window.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createLineBorder(Color.blue));
        ProgressIndicator progressIndicator = new ProgressIndicator();
        progressIndicator.setSize(20, 20);
        progressIndicator.setPreferredSize(new Dimension(50, 50));
        progressIndicator.startProgress();

        panel.add(progressIndicator, BorderLayout.CENTER);
        frame.getContentPane().add(panel);
        frame.setSize(100, 100);
        frame.setVisible(true);
    }
}
