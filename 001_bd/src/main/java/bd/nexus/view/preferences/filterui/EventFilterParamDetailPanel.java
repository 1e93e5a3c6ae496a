/*
 * Shows one filter unit's settings: updateContent replaces whatever is shown with fresh content
 * from the current creator, or leaves the panel empty if there is none, and clearContent empties
 * it.
 */
package bd.nexus.view.preferences.filterui;

import java.awt.Container;

import javax.swing.JPanel;

public class EventFilterParamDetailPanel extends JPanel {
    ContentCreator prefContentCreator = null;

    public void setCreator(ContentCreator creator) {
        this.prefContentCreator = creator;
    }

    public void updateContent() {
        removeAll();
        if (prefContentCreator != null) {
            Container content = prefContentCreator.makeContent();
            add(content, "grow");
        }
        revalidate();
        repaint();
    }

    void clearContent() {
        removeAll();
        revalidate();
        repaint();
    }
}
