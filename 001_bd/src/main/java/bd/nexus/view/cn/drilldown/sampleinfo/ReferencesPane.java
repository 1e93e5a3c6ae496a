/*
 * A Swing panel that shows PubMed IDs as links, reading them from a comma-separated factor string
 * and writing them back. The constructor splits the string into pubMedIds, builds an Add button
 * and a vertically scrolling link area, then renders one link per ID. In editable mode, adding an
 * ID through an input dialog or removing one through a link's close icon changes pubMedIds, passes
 * the re-joined list to factorUpdateFunction and refreshes the link area. In read-only mode the
 * Add action is disabled and links have no close icon.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

class ReferencesPane extends JPanel {


    /**
     * IDs are kept as strings in entry order; this order sets both the link order and the joined
     * factor string.
     */
    private final ArrayList<String> pubMedIds;
    private JPanel contentPanel;
    private final boolean isEditable;
    private final Consumer<String> factorUpdateFunction;

    /**
     * Note there is no listener to the factor string (i.e. if there is a need for the UI to react dynamically to changes in the factor string then some more work will be needed)
     * @param pubMedIdsFactor comma separated list of String literal integers, can be null or empty string
     * @param isEditable editable or readonly
     * @param factorUpdateFunction to call to save changes to the referencesFactor via a factor update
     */
    ReferencesPane(String pubMedIdsFactor, boolean isEditable, Consumer<String> factorUpdateFunction) {

        super(new MigLayout("fillx"));

        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(100,100));

        this.isEditable = isEditable;
        this.factorUpdateFunction = factorUpdateFunction;

        pubMedIds = new ArrayList<>();
        // Null or empty input gives an empty list. Otherwise the pieces are kept exactly as split,
        // with no trimming or validation.
        if (pubMedIdsFactor != null && pubMedIdsFactor.length() > 0) {
            pubMedIds.addAll(Arrays.asList(pubMedIdsFactor.split(",")));
        }

        // initComponents must run first, because renderContent fills the contentPanel that
        // initComponents creates.
        initComponents();
        renderContent();
    }

    private void initComponents() {

        AbstractAction addIdAction = new AbstractAction("Add") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                addPubMedId();
            }
        };
        // When the pane is read-only, the button is still shown but its action is disabled.
        addIdAction.setEnabled(isEditable);
        add(new JButton(addIdAction), "wrap");

        FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
        // The override repeats FlowLayout's left-to-right wrapping against the parent's width, so
        // the reported height covers every wrapped row and the scroll pane can reach them all.
        contentPanel = new JPanel(layout) {
            @Override
            public Dimension getPreferredSize() {
                // Height follows the wrapped rows at the viewport width so every link can be scrolled to.
                int width = getParent() == null || getParent().getWidth() <= 0 ? 100 : getParent().getWidth();
                Insets in = getInsets();
                // The usable row width leaves out the insets and one horizontal gap on each side.
                int maxWidth = width - in.left - in.right - layout.getHgap() * 2;
                int rowWidth = 0, rowHeight = 0, height = in.top + in.bottom + layout.getVgap();
                for (Component c : getComponents()) {
                    Dimension d = c.getPreferredSize();
                    // A link that does not fit starts a new row, unless the current row is empty,
                    // so a link wider than maxWidth still gets a row to itself. Example: with
                    // maxWidth 300, hgap 5 and 120-wide links, the rows run 120, then 245, and the
                    // third link (370) wraps.
                    if (rowWidth > 0 && rowWidth + layout.getHgap() + d.width > maxWidth) {
                        height += rowHeight + layout.getVgap();
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    rowWidth += (rowWidth > 0 ? layout.getHgap() : 0) + d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
                // Adds the last, still open row, which the loop never closes.
                height += rowHeight + layout.getVgap();
                // The width follows the parent, so nothing scrolls sideways, and the height is
                // never below 100.
                return new Dimension(width, Math.max(height, 100));
            }
        };
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setPreferredSize(new Dimension(100,100));
        // With the horizontal scrollbar turned off, overflow wraps downward into the vertical
        // scroll range.
        add(new JScrollPane(contentPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), "growx");
        contentPanel.revalidate();
    }

    private void renderContent() {

        Icon closeIcon = UIResources.loadIcon("close.png");
        // Clearing first makes each render a full rebuild, so no links are duplicated.
        contentPanel.removeAll();
        for (String pubMedId : pubMedIds) {
            final ActionableHyperlink actionableHyperlink;
            // Each lambda captures its own pubMedId, so a close click removes exactly the entry
            // that link shows.
            if (isEditable)
                actionableHyperlink = new ActionableHyperlink(closeIcon, h -> removePubMedId(h, pubMedId), "PMID:" + pubMedId, "https://www.ncbi.nlm.nih.gov/pubmed/" + pubMedId);
            else
                actionableHyperlink = new ActionableHyperlink( "PMID:" + pubMedId, "https://www.ncbi.nlm.nih.gov/pubmed/" + pubMedId);
            contentPanel.add(actionableHyperlink);
        }
        contentPanel.revalidate();
    }


    private void addPubMedId() {
        // Cancelling the dialog returns null, and nothing changes.
        String idString = JOptionPane.showInputDialog("Enter numerical Id");
        if (idString != null) {
            try {
                // The CompletionException thrown here is not a NumberFormatException, so it passes
                // through the catch below. Every check happens before the add, so on a rejection
                // ("0", "-3", "abc") the list and factor stay unchanged.
                if (Integer.parseInt(idString) <= 0) throw new CompletionException("PMID must be a positive number.");
            } catch (NumberFormatException nfe) {
                throw new CompletionException("PMID must be a valid integer.");
            }
            // Duplicates are detected by exact string match against the stored entries.
            if (pubMedIds.contains(idString)) throw new CompletionException("This PubMed ID has already been entered.");
            pubMedIds.add(idString);
            // The factor is saved before the view is redrawn.
            factorUpdateFunction.accept(String.join(",", pubMedIds));
            renderContent();
        }
    }

    /**
     * Removes only this link rather than rebuilding the view; List.remove(Object) drops the first
     * entry equal to pubMedId.
     */
    private void removePubMedId(ActionableHyperlink actionableHyperlink, String pubMedId) {
        pubMedIds.remove(pubMedId);
        factorUpdateFunction.accept(String.join(",", pubMedIds));
        contentPanel.remove(actionableHyperlink);
        contentPanel.revalidate();
        contentPanel.repaint();
    }

}
