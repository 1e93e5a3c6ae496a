package bd.nexus.view.preferences.filterui;

import java.awt.Container;

/**
 * Interface to define methods the different creators for the content of the filter setting dialogs have to implement
 */
public interface ContentCreator {
    /**
     * Set the dialog to editable. The default is editable. If the dialog is opened for a readonly setting set,
     * this setting can be set to <code>false</code> before creating the content
     * @param editable if <code>false</code> all input elements will be disabled
     */
    void setEditable(boolean editable);

    /**
     * Create and return the content container using the model information and preselect the options.
     *
     * @return Container with the editable input fields for the values or readonly
     */
    Container makeContent();

    /**
     * Get the quick text to display on the {@link FilterNodeView}.
     *
     * @return quick text
     */
    String getQuickText();
}
