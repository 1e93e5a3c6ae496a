/*
 * Modal dialog that lets the user type a chromosome region and confirm it with Ok or Snap to
 * Probes. showDialog stores the starting region and the search service, fills the text field,
 * attaches a document listener and then blocks in setVisible(true) until a button or the window
 * close disposes the dialog, returning retval. Each text edit runs checkButtons, which accepts the
 * text only when it resolves to a region the dialog can use. An accepted region replaces the
 * stored one. The caller reads that region through getRegion and the snap choice through
 * shouldSnapToProbes.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.RegionSearchService;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

public class AddEventDialog extends JDialog {
    private JTextField regionField;

    private JButton addButton;

    private JButton cancelButton;

    private JButton snapToProbesButton;

    private RegionSearchService regionSearchService;

    private ChromosomeRegion region;

    private boolean snapToProbes;

    /**
     * Holds JOptionPane.OK_OPTION or CANCEL_OPTION; showDialog presets CANCEL_OPTION, so closing
     * the window without pressing a button reports a cancel.
     */
    private int retval;

    public AddEventDialog(Window owner) {
        super(owner);
        initComponents();
    }

    private void initComponents() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "", "[]10[]"));

        panel.add(new JLabel("Region: "), "align label");
        regionField = new JTextField(30);
        panel.add(regionField, "wrap");

        addButton = new JButton(new AbstractAction("Ok") {
            @Override public void actionPerformed(ActionEvent e) {
                retval = JOptionPane.OK_OPTION;
                dispose();
            }
        });

        cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override public void actionPerformed(ActionEvent e) {
                retval = JOptionPane.CANCEL_OPTION;
                dispose();
            }
        });

        // Confirms like Ok, but also sets the flag that shouldSnapToProbes reports to the caller.
        snapToProbesButton = new JButton(new AbstractAction("Snap to Probes") {
            @Override public void actionPerformed(ActionEvent e) {
                retval = JOptionPane.OK_OPTION;
                snapToProbes = true;
                dispose();
            }
        });
        
        // "span, split 3" puts the three buttons in one right-aligned cell with equal widths, and
        // "hidemode 3" removes the snap button and its gaps from the layout when showDialog hides
        // it.
        panel.add(snapToProbesButton, "hidemode 3, span, split 3, align right, sizegroup bttn");
        panel.add(addButton, "sizegroup bttn");
        panel.add(cancelButton, "sizegroup bttn");

        getContentPane().add(panel);
    }

    /**
     * Enables both confirm buttons only when the search returns exactly one region, that region is
     * on the same chromosome as the stored region, and it lies within that chromosome's
     * minStart..maxEnd with start <= end. For example, text whose start is after its end disables
     * them. Invalid text leaves the last accepted region in place.
     */
    private void checkButtons() {
        List<ChromosomeRegion> regs = regionSearchService.search(regionField.getText());

        boolean shouldBeEnabled = false;
        if (regs.size() == 1) {
            ChromosomeRegion newRegion = regs.get(0);
            ChromosomeInfo chromInfo = newRegion.getOrganism().getChromosome(newRegion.chromosome());

            shouldBeEnabled = newRegion.chromosome() == region.chromosome()
            && newRegion.start() >= chromInfo.minStart && newRegion.start() <= newRegion.end()
            && newRegion.end() <= chromInfo.maxEnd;

            if (shouldBeEnabled) {
                region = newRegion;
            }
        }

        addButton.setEnabled(shouldBeEnabled);
        snapToProbesButton.setEnabled(shouldBeEnabled);
    }

    public int showDialog(String title, RegionSearchService regionSearchService,
                          ChromosomeRegion region, boolean hasProbeData) {
        this.region = region;
        this.regionSearchService = regionSearchService;
        snapToProbes = false;
        // Reset on every call so that a flag or result from an earlier showing does not carry
        // over.
        retval = JOptionPane.CANCEL_OPTION;

        regionField.setText(region.getUnMaskedDisplayString());
        regionField.selectAll();

        // The listener is added after setText, so the initial text is not checked and both buttons
        // start enabled.
        regionField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent documentEvent) { checkButtons(); }
            @Override public void removeUpdate(DocumentEvent documentEvent) { checkButtons(); }
            @Override public void changedUpdate(DocumentEvent documentEvent) { checkButtons(); }
        });

        snapToProbesButton.setVisible(hasProbeData);

        setTitle(title);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack(); 
        setLocation(DialogUtil.getCenteredLocation(getOwner(), this));
        setResizable(false);
        // Because the dialog is modal, setVisible(true) returns only after a button or the close
        // operation disposes the dialog, so retval then holds the user's choice.
        setModal(true);

        setVisible(true);

        return retval;
    }

    public ChromosomeRegion getRegion() { return region; }

    public boolean shouldSnapToProbes() { return snapToProbes; }
}
