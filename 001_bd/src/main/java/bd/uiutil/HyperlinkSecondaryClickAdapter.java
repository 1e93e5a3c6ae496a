package bd.uiutil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Mouse listener for an HTML {@link JEditorPane} that reports secondary (right) clicks on
 * hyperlinks, with the link's element, its URI and its raw href.
 */
public class HyperlinkSecondaryClickAdapter extends MouseAdapter {

    /**
     * The listener receives both the parsed URI and the href as written; the URI is not resolved
     * against the document's base.
     */
    public interface Listener {
        void hyperlinkSecondaryClick(MouseEvent mouseEvent, Element element, URI uri, String href);
    }

    private final Listener listener;

    public HyperlinkSecondaryClickAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        maybeFire(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeFire(e);
    }

    private void maybeFire(MouseEvent e) {
        // The popup trigger comes with the press on some platforms and the release on others.
        if (!e.isPopupTrigger()) {
            return;
        }
        // The adapter must be installed on a JEditorPane; on any other component this cast fails.
        JEditorPane pane = (JEditorPane) e.getComponent();
        if (!(pane.getDocument() instanceof HTMLDocument)) {
            return;
        }
        int pos = pane.viewToModel2D(e.getPoint());
        Element element = ((HTMLDocument) pane.getDocument()).getCharacterElement(pos);
        // Link attributes sit on the character element under the A tag, as a nested attribute set.
        AttributeSet anchor = (AttributeSet) element.getAttributes().getAttribute(HTML.Tag.A);
        String href = anchor == null ? null : (String) anchor.getAttribute(HTML.Attribute.HREF);
        // Text outside any link, or an anchor without an href, reports nothing.
        if (href == null) {
            return;
        }
        // An href that is not a valid URI produces no event.
        try {
            listener.hyperlinkSecondaryClick(e, element, new URI(href), href);
        } catch (URISyntaxException ex) {
            // not a link the listener could act on
        }
    }
}
