/*
 * Draws a horizontal scrollbar whose thumb marks a window of a range, held as two fractions of the
 * bar width: dx for the start and sx for the width. setRect turns a chromosome start, end and size
 * into those fractions. A press picks an edge resize or a pan, and each drag step moves the pixel
 * position tx or scales sx. update() then clamps the thumb and lays out the Thumb child, and
 * handleChange reports the new fractions through onChange; onCommit fires on mouse release.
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

public class HScrollbar extends JComponent {
    
    /**
     * Used by the double-click reset, where setRect(0, 1, 1) gives start 0 and width 1, the full
     * range.
     */
    private static final double CHROMOSOME_MIN_START = 1.0;
    final Color BG = Color.WHITE, BG1 = new Color(0.77F, 0.77F, 0.77F, 1);
    final Paint FG = new Color(0.42F, 0.42F, 0.42F, 1);
    Rectangle2D view;
    
    /**
     * Rounded grey bar; its two vertical lines sit 10 pixels in from each end, matching the resize
     * zones tested in mousePressed.
     */
    public class Thumb extends JComponent {

        public void paint(Graphics g) {
            if (isVisible()) {
                paintComponent((Graphics2D) g);
            }
        }

        public void paintComponent(Graphics2D g) {
            g.setPaint(FG);
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);

            g.setPaint(BG1);
            g.drawRoundRect(0, 0, getWidth(), getHeight(), 8, 8);

            g.drawLine(10, 0, 10, getHeight());
            g.drawLine(getWidth() - 10, 0, getWidth() - 10, getHeight());
        }

        public Thumb() {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        
    }

    
    /**
     * Fractions of the bar width; sx of 1 means the thumb spans the whole bar.
     */
    double dx, sx = 1;
    /**
     * Thumb start in pixels; update() rebuilds it from dx except while dragging, when the drag
     * handlers move it and dx is derived from it instead.
     */
    double tx;
    /**
     * Mouse x of the last press or applied drag step; each drag step moves by the difference from
     * it.
     */
    int x = 0;
    boolean dragging;
    double dxMin = 0; // smallest allowed dx: one unit as a fraction of the chromosome size
    
    boolean hideThumb = false;

    /**
     * Sets whether the thumb should be visible.
     * @param value true if visible
     */
    public void setThumbVisible(boolean value) {
        // hideThumb stops update() from turning the thumb back on.
        hideThumb = !value;
        thumb.setVisible(value);
        repaint();
    }
    
    public boolean isThumbVisible() {
        return !hideThumb;
    }

    boolean resizable = true;

    public void setResizable(boolean value) {
        resizable = value;
    }

    public boolean isResizable() {
        return resizable;
    }
    
    /**
     * Worked example: width 400 and sx 0.25 give w 100, so tx is capped at 300 and dx at 0.75; the
     * dxMin floor is applied first, so the cap wins if the two clash.
     */
    public void update() {
        if (getWidth() > 0) {
            if (!dragging) {
                this.tx = dx * getWidth();
            }
            double tx = this.tx;
            
            tx = Math.max(dxMin * getWidth(), tx);
            
            // Determine the width of the area displayed on the scrollbar
            double w = getWidth() * sx;
            
            // Limit tx so that displayed area does not exceed the width of the scrollbar
            tx = Math.min(tx, getWidth() - w); 
            
            dx = tx / getWidth();

            // Drawn one pixel inset and never narrower than 32 pixels, while drag limits use
            // sx*width instead.
            thumb.setBounds((int) Math.round(tx + 1),
                    1, Math.max(32, (int) Math.round(sx * getWidth()) - 2), getHeight() - 3);
        }

        // A bar that is not resizable hides the thumb while it shows the full range.
        if (!hideThumb) {
            thumb.setVisible(isResizable() || sx != 1.0);
        }
    }

    /**
     * Last values passed to onChange; getDx and getSx return these, not the in-progress dx and sx.
     */
    double userDx, userSx;
    
    public double getDx() {
        return userDx;
    }
    
    public double getSx() {
        return userSx;
    }
    
    /**
     * Example: start 1000, end 2000, size 10000 give x 0.1 and w 0.1, and dxMin becomes 0.0001,
     * one unit of the range.
     */
    public void setRect(double chromStart, double chromEnd, double chromSize) {
        double x = chromStart / chromSize;
        double w = (chromEnd - chromStart) / chromSize;
        
        dxMin = 1 / chromSize;
        
        if (x != userDx || w != userSx) {
            // onChange may call back into setRect; one nested call is let through, a deeper one
            // prints the values and returns unchanged.
            if (inSet > 1) {
                System.err.println("circular: " + x + ", " + w + " <=> " + userDx + ", " + userSx);
                return;
            }

            inSet++;
            dx = x;
            sx = w;
            
            // While dragging, tx keeps the drag position, so update() overrides the dx just set.
            if (!dragging) {
                tx = dx * getWidth();
            }

            update();
            handleChange();
            inSet--;
        }
    }

    /**
     * Reports only real changes, so drag events that move nothing do not call onChange.
     */
    void handleChange() {
        if (userSx != sx || userDx != dx) {
            userSx = sx;
            userDx = dx;
            onChange();
        }
    }

    protected void onChange() {
    }

    public void onCommit() {
    }

    int inSet = 0;

    /**
     * update() runs first so the thumb follows the current width; super.paint then draws the thumb
     * child over the background.
     */
    public void paint(Graphics g) {
        update();
        paintComponent((Graphics2D) g);
        super.paint(g);
    }
    
    public void paintComponent(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setPaint(BG);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        g.setPaint(FG);
        Rectangle2D rect = new Rectangle2D.Double(0.5, 0.5, getWidth() - 1, getHeight() - 1);
        g.draw(rect);
    }

    Thumb thumb = new Thumb();

    /**
     * Drag modes, picked in mousePressed from where the press lands on the thumb.
     */
    final static int RESIZE_LEFT = 1, PAN = 2, RESIZE_RIGHT = 3;
    int op;
    /**
     * For a resize, the distance from the grab point to the edge being moved; it keeps that edge
     * inside the bar.
     */
    double x0;

    public HScrollbar() {
        setPreferredSize(new Dimension(100, 11));
        
        add(thumb);
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                x = e.getX();
                // The left 10 pixels resize the left edge, the right 10 the right edge, and the
                // strict middle pans.
                if (x >= thumb.getX() && x  < thumb.getX() + 10) {
                    op = RESIZE_LEFT;
                    x0 = x - thumb.getX();
                } else if (x > thumb.getX() + thumb.getWidth() - 10 && x < thumb.getX() + thumb.getWidth()) {
                    op = RESIZE_RIGHT;
                    x0 = thumb.getX() + thumb.getWidth() - x;
                } else if (x > thumb.getX() + 10 && x < thumb.getX() + thumb.getWidth() - 10) {
                    x0 = dx * getWidth();
                    op = PAN;
                    // A double-click in the middle resets the view to the full range.
                    if (e.getClickCount() > 1) {
                        setRect(0, CHROMOSOME_MIN_START, CHROMOSOME_MIN_START);
                    }
                }
                
                dragging = true;
            }

            public void mouseReleased(MouseEvent e) {
                dragging = false;
                onCommit();
            }
        });

        addMouseMotionListener(new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {
            }
            
            public void mouseDragged(MouseEvent e) {                
                switch (op) {
                case RESIZE_LEFT:
                        
                    // Ignores moves that would put the left edge below zero.
                    if (e.getX() >= x0) {
                        double amount = (double) (e.getX() - x);
                        
                        if( amount == 0 ) {
                            break;
                        }
                        
                        // When shrinking, check if the width to be resized to is greater than 30px
                        // Otherwise do not alter the view size
                        if( amount < 0 || getThumbWidth() - amount > 30 ) {
                            /**
                             * The thumb X is shifted by the same amount as the mouse X.
                             * The scrollbar width decreases by the same amount. If the scrollbar x position hits the scrollbar start, this will have no further effect
                             */
                            tx += amount;
                            // Keeps the right edge fixed: a 100-pixel thumb dragged left by 20
                            // moves tx by -20 and scales sx by 120/100, from 0.25 to 0.3 at width
                            // 400.
                            sx *= (getThumbWidth() - amount) / getThumbWidth();
                            sx = Math.min(sx, 1);

                            // x advances only when a step is applied, so rejected movement adds up
                            // into the next step's amount.
                            x = e.getX();
                        }
                    }

                    break;
                case PAN:
                    // update() clamps tx afterwards, so panning stops at the bar ends while x
                    // still follows the mouse.
                    tx += (double) (e.getX() - x);
                    x = e.getX();
                    break;
                case RESIZE_RIGHT:
                    
                    // Ignores moves that would push the right edge past the end of the bar.
                    if (e.getX() <= getWidth() - x0) {
                        double amount = (double) (e.getX() - x);
                        
                        if( amount == 0 ) {
                            break;
                        }
                        
                        // When shrinking, check if the width to be resized to is greater than 30px
                        // Otherwise do not alter the view size
                        if( amount > 0 || getThumbWidth() + amount > 30 ) {
                            /**
                             * The scrollbar width increases by the same amount as the mouse X, up to the max width of the scrollbar.
                             * Otherwise this has no effect.
                             */
                            sx *= (getThumbWidth() + amount) / getThumbWidth();
                            // tx is untouched, so the left edge stays; update() pulls tx back if
                            // the wider thumb would overrun.
                            sx = Math.min(sx, 1);
                            
                            x = e.getX();
                        }
                    }
                    
                    break;
                }
                
                // Every drag step lays out the thumb again and reports the new fractions.
                update();
                handleChange();
            }
        });
        
        // Width is still zero here, so only the visibility step of update() takes effect.
        update();
    }

    /**
     * Derived from sx alone, without the 32-pixel minimum and inset used when drawing.
     */
    double getThumbWidth() {
        return sx * getWidth();
    }

    /**
     * Demo window showing a scrollbar, with nothing attached, at the bottom of a frame.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Scroll Bar Example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Create a JPanel to hold components with a specific layout
        JPanel panel = new JPanel();
        frame.setContentPane(panel);

        panel.setLayout(new BorderLayout());

        HScrollbar scrollBar = new HScrollbar();
        panel.add(scrollBar, BorderLayout.SOUTH);
        panel.setBorder(new EmptyBorder(0, 1, 10, 1));

        // Set the frame size and make it visible
        frame.setSize(200, 200);
        frame.setVisible(true);
    }
}
