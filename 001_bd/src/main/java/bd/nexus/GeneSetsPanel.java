/*
 * Declares an empty public JPanel subclass with no members or behavior.
 */
package bd.nexus;

import javax.swing.JPanel;

public class GeneSetsPanel extends JPanel {
}
