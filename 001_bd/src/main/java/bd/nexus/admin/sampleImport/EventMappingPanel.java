/*
 * Lets the user map each event classification found in an import file to one of the sample type's
 * event classifications, using a modal dialog. setEventClassifications must run first. It stores
 * both lists, drops stale entries from the shared mapped map and pre-fills exact name matches.
 * map() then calls render to lay out one label and combo box per file classification, and waits
 * until OK or Cancel hides the dialog. Each combo selection writes straight into mapped and
 * rechecks whether OK may be enabled.
 */
package bd.nexus.admin.sampleImport;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

public class EventMappingPanel extends JPanel {

    final List<String> sampleTypeEventClassifications = new ArrayList<>();
    final TreeSet<String> fileEventClassifications = new TreeSet<>();

    /**
     * Keyed by file classification and valued by the chosen sample type classification. It is kept
     * across calls, so earlier choices survive while they stay valid.
     */
    final Map<String, String> mapped = new TreeMap<>();

    private JButton okButton;

    public EventMappingPanel() {
        setLayout(new MigLayout());
    }

    private DefaultComboBoxModel createClassificationModel() {

        DefaultComboBoxModel result = new DefaultComboBoxModel();
        for (String x : sampleTypeEventClassifications) {
            result.addElement(x);
        }
        return result;
    }

    public void setEventClassifications(List<String> sampleTypeEventClassificationsParam, Set<String> fileEventClassificationsParam) {

        //remove any mappings for classifications that are no longer in the file

        Iterator<String> iter = mapped.keySet().iterator();
        while(iter.hasNext()) {
            String k = iter.next();
            // Checked against the incoming parameters, not the fields, because the fields are
            // replaced below; for example, an old mapping B to C survives only if the file still
            // has B and the sample type still has C.
            if (!fileEventClassificationsParam.contains(k) || !sampleTypeEventClassificationsParam.contains(mapped.get(k))) {
                iter.remove();
            }
        }

        sampleTypeEventClassifications.clear();
        sampleTypeEventClassifications.addAll(sampleTypeEventClassificationsParam);

        fileEventClassifications.clear();
        fileEventClassifications.addAll(fileEventClassificationsParam);

        //autoselect if there is an exact match

        for (String stec : sampleTypeEventClassifications) {

            // This overwrites any earlier choice for that name; for example, file {A, B} with
            // sample types [A, C] gives A to A plus any surviving mapping for B.
            if (fileEventClassifications.contains(stec)) {
                mapped.put(stec, stec);
            }
        }


    }

    private JLabel header(String label) {

        JLabel result = new JLabel(label);
        result.setFont(result.getFont().deriveFont(Font.BOLD));
        return result;
    }

    private void render() {

        removeAll();

        add(header("File"), "align center");
        add(header("Sample Type"), "align center, wrap");

        for(String x : fileEventClassifications) {

            JLabel label = new JLabel(x);
            JComboBox comboBox = new JComboBox(createClassificationModel());

            // The model's first addElement auto-selects its first item, so passing null here for
            // an unmapped row clears the selection and the row shows blank. This runs before the
            // listener is added, so setup neither writes to mapped nor touches the OK button.
            comboBox.setSelectedItem(mapped.get(x));

            comboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    mapped.put(x, (String)comboBox.getSelectedItem());
                    checkButtons();
                }
            });

            add(label);
            add(comboBox, "wrap");



        }

        revalidate();
        repaint();

    }

    void checkButtons() {

        boolean isComplete = true;
        for(String x : fileEventClassifications) {
            // OK is enabled only when every file classification has a mapping, and an empty file
            // set leaves it enabled; okButton must be assigned before this runs.
            if (mapped.get(x) == null) {
                isComplete = false;
                break;
            }

        }

        okButton.setEnabled(isComplete);
    }

    public Map<String, String> map(Component comp) {

        // A one-element array lets the OK listener record acceptance from inside its anonymous
        // class.
        final boolean[] result = new boolean[1];
        result[0] = false;
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(comp));
        dialog.setTitle("Map Event Classifications");
        dialog.setResizable(false);

        JPanel panel = new JPanel(new MigLayout());



        render();
        panel.add(EventMappingPanel.this, "span, wrap");

        JButton ok = okButton = new JButton("OK");
        checkButtons();
        JButton cancel = new JButton("Cancel");

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                result[0] = true;
                dialog.setVisible(false);

            }
        });

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                dialog.setVisible(false);
            }
        });

        ok.setPreferredSize(cancel.getPreferredSize());

        panel.add(cancel, "align right, split");
        panel.add(ok);

        UIUtil.addEscapeListener(dialog);

        dialog.getContentPane().add(panel);
        dialog.getRootPane().setDefaultButton(okButton);



        dialog.setModal(true);
        dialog.pack();
        dialog.setLocationRelativeTo(comp);
        dialog.setVisible(true);



        // setVisible above blocks because the dialog is modal. The live mapped map is returned
        // after OK, otherwise null.
        return result[0] ? mapped : null;
    }


}
