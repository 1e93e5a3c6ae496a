package bd.nexus.view.dialog;

import java.awt.Window;

import javafx.scene.layout.Pane;

/**
 * Modal dialog with a JFX interface whose content pane is supplied up front.
 */
public class JfxSwingModalApriori extends JfxSwingModal {

    /**
     * Returned on every showModal; one Pane can belong to only one Scene at a time.
     */
    private final Pane uiPane;

    public JfxSwingModalApriori(Window parent, String title, Pane uiPane) {
            super(parent, title);
            this.uiPane = uiPane;
    }

    @Override
    protected Pane createContentPane() {
        return uiPane;
    }
}
