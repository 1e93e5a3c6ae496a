package bd.nexus.view.cn.drilldown.sampleinfo;

import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.ui.BrowserControl;

/**
 * A hyperlink label that opens its URL in the browser, optionally followed by an icon button
 * that runs an action on the link (such as removing it).
 */
public class ActionableHyperlink extends JPanel {

    public ActionableHyperlink(String text, String url) {
        // The layout leaves a 2 pixel gap between the link and the button, and no vertical gap.
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        setOpaque(false);
        JLabel link = new JLabel("<html><a href=\"" + url + "\">" + text + "</a></html>");
        link.setToolTipText(url);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A JLabel does not follow the href in its HTML, so the click is handled here. The href
        // only gives the link its look.
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BrowserControl.displayURL(url);
            }
        });
        add(link);
    }

    public ActionableHyperlink(Icon actionIcon, Consumer<ActionableHyperlink> action, String text, String url) {
        this(text, url);
        JButton button = new JButton(actionIcon);
        // With no border and no filled area, only the icon is drawn.
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        // The action gets the whole panel, not the button, so it can act on the link as one unit.
        button.addActionListener(e -> action.accept(this));
        add(button);
    }
}
