/*
 * Holds a title, a content component and a row count given by the caller, and returns them
 * unchanged.
 */
package bd.nexus.admin.paramui;

import javax.swing.JComponent;

/**
 * A section made of a given title and content.
 */
public class BasicParamUI implements ParamUI {
    private final JComponent title;
    private final JComponent content;
    /**
     * Returned as given, so zero is possible, unlike NameValueParamUI, which never reports fewer
     * than 1.
     */
    private final int contentRowCount;

    public BasicParamUI(JComponent title, JComponent content, int contentRowCount) {
        this.title = title;
        this.content = content;
        this.contentRowCount = contentRowCount;
    }

    @Override
    public JComponent getTitleComponent() {
        return title;
    }

    @Override
    public JComponent getContentComponent() {
        return content;
    }

    @Override
    public int getContentRowCount() {
        return contentRowCount;
    }
}
