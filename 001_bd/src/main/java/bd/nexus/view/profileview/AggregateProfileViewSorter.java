/*
 * Combo box holding the profile view's two sort orders, with custom layout added first and
 * therefore initially selected.
 */
package bd.nexus.view.profileview;

import javax.swing.JComboBox;

public class AggregateProfileViewSorter extends JComboBox<String> {

    public static final String SIMILARITY = "Similarity";
    public static final String DEFAULT_LAYOUT = "Custom Layout";

    AggregateProfileViewSorter(){
        addItem(DEFAULT_LAYOUT);
        addItem(SIMILARITY);
    }

}
