/*
 * Lets the user choose which regions to keep for genes that map to more than one region. Each such
 * gene gets its own tab of check boxes, all selected at the start. Genes with one region are
 * accepted as they are, without a tab. Results are gathered into a Java map once the modal dialog
 * closes.
 */
package bd.nexus.view.cn;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

import scala.collection.Iterator;
import scala.collection.JavaConversions;
import scala.collection.immutable.List;
import scala.collection.immutable.Map;

public class GeneRegionsSelectionPanel extends JTabbedPane {

    private Map<String, List<String>> geneRegionMap;
    private java.util.Map<String, java.util.List<String>> selectedGeneRegions;
    private java.util.List<CheckBoxPanel> checkBoxPanels;
    /**
     * Starts true and only the Ok button clears it, so closing the dialog any other way counts as
     * cancel.
     */
    private boolean canceled = true;

    public GeneRegionsSelectionPanel(Map<String, List<String>> map) {
        selectedGeneRegions = new HashMap<String, java.util.List<String>>();
        this.geneRegionMap = map;
        initComponents();
    }

    private void initComponents() {
        checkBoxPanels = new ArrayList<CheckBoxPanel>();
        Iterator<String> keyIter = geneRegionMap.keysIterator();
        while (keyIter.hasNext()) {
            String gene = keyIter.next();
            // The key comes from the map's own key iterator, so the Option from get is always
            // defined before it is converted to a Java list.
            java.util.List<String> regions = JavaConversions.asJavaList(geneRegionMap.get(gene).get());
            if (regions.size() > 1) {
                checkBoxPanels.add(createRadioPanel(gene, regions));
                addTab(gene, new JScrollPane(checkBoxPanels.get(checkBoxPanels.size() - 1)));
            } else {
                // Genes with one region, or none, go straight into the result and get no tab.
                selectedGeneRegions.put(gene, regions);
            }
        }
    }

    private CheckBoxPanel createRadioPanel(String gene, java.util.List<String> regions) {
        CheckBoxPanel panel = new CheckBoxPanel(gene, regions.toArray(new String[0]));
        panel.setSelected(panel.getAll());
        return panel;
    }

    public boolean shouldShow() {
        // False when no gene has more than one region, so the dialog would have nothing to offer.
        return !checkBoxPanels.isEmpty();
    }

    public java.util.Map<String, java.util.List<String>> getSelectedGeneRegions() {
        return selectedGeneRegions;
    }

    /**
     * Returns the cancel flag, so true means the user did not press Ok.
     */
    public boolean showDialog(Window parent) {
        final JDialog dialog = new JDialog(parent);
        dialog.getContentPane().add(this);
        JPanel buttonPanel = UIUtil.createActionPanel(new Action[]{new AbstractAction("Ok") {

                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                    canceled = false;
                }
            }}, true, 5);
        dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocation(DialogUtil.getCenteredDialogLocation(dialog));
        // Modal before setVisible, so the call below blocks until the dialog is disposed.
        dialog.setModal(true);
        dialog.setVisible(true);
        // Runs whether or not the user cancelled, replacing each multi-region gene's entry with
        // whatever is ticked, which may be an empty list.
        for (CheckBoxPanel cbx : checkBoxPanels) {
            selectedGeneRegions.put(cbx.getId(), Arrays.asList(cbx.getSelected()));
        }
        return canceled;
    }
}
