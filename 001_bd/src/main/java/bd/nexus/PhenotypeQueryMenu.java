/*
 * Builds a Swing panel holding a phenotype multiselection menu whose single custom entry is a
 * checkbox next to a clickable label. Pressing the label opens a PhenotypeChooser dialog. Saving
 * in that dialog copies the chosen phenotypes into phenotypeSelection, sets a tooltip listing
 * their labels, and notifies the registered change listeners. getQuery turns the checked
 * selection, widened by GeneSignificanceCalculator.traverseNodes when an HPOAccessor is set, into
 * a space-separated factor filter string. Controls need this call order: setHpoAccessor, then
 * updatePhenotypes creates the chooser and enables the checkbox and label, and loadPhenotypeTree
 * installs the property and enables the menu, which starts disabled.
 */
package bd.nexus;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.hpo.sap.GeneSignificanceCalculator;
import bd.nexus.view.MultiselectionBox;
import bd.nexus.view.cn.drilldown.PhenotypeChooser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PhenotypeQueryMenu extends JPanel {
    private final MultiselectionBox phenotypesMenu;
    private final JCheckBox phenotypesCheck;
    private final Font menuFont;
    private final JLabel phenotypesLabel;
    private HPOAccessor hpoAccessor;
    /**
     * Mirrors the checkbox so that createUI can restore the checked state each time the property's
     * UI is built.
     */
    private boolean phenotypesSelected;
    /**
     * Stays null until updatePhenotypes runs with an accessor set; while null, the checkbox and
     * label are disabled and label presses do nothing.
     */
    private PhenotypeChooser chooser;
    /**
     * Set before the dialog is scheduled and cleared after showDialog returns, so a second press
     * in between is logged instead of opening another dialog.
     */
    private boolean chooserShowing;

    private final List<PhenotypeChangeListener> changeListeners;
    /**
     * Holds the last saved chooser selection; the same list is handed to showDialog as its
     * starting selection and is read by getQuery.
     */
    private final List<Phenotype> phenotypeSelection;

    private final List<NamedProperty<Boolean>> props;

    public PhenotypeQueryMenu(Font font) {
        phenotypesMenu = new MultiselectionBox.Menu("Phenotypes");
        phenotypesCheck = new JCheckBox();
        phenotypesLabel = new JLabel("Select Phenotypes");
        phenotypesSelected = false;
        chooser = null;
        chooserShowing = false;
        changeListeners = new ArrayList<>();
        phenotypeSelection = new ArrayList<>();
        this.props = new ArrayList<>();

        menuFont = font;
        setLayout(new BorderLayout());
        add(phenotypesMenu);
        // Disabled until loadPhenotypeTree installs the phenotype property.
        phenotypesMenu.setEnabled(false);
    }

    /**
     * isSelected reads the live checkbox rather than the value passed to set, so the box always
     * sees the current checked state.
     */
    private final MultiselectionBox.CustomProperty phenotypesProperty = new MultiselectionBox.CustomProperty("Phenotypes", false) {
        @Override
            public boolean isSelected() {
                return phenotypesCheck.isSelected();
            }

        @Override
            public JComponent createUI(final MultiselectionBox in) {
                final JPanel panel = new JPanel(new MigLayout("insets 0"));
                panel.setOpaque(false);

                AttributeQueryMenu.stylizeChooserComponents(phenotypesCheck, phenotypesLabel, menuFont);
                // Restores the remembered state because a new panel is built on each createUI call
                // while the checkbox instance is shared.
                phenotypesCheck.setSelected(phenotypesSelected);

                phenotypesCheck.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // The field is updated before set and customPropertyChanged, so a
                            // later rebuild of the UI shows the same state the box was told about.
                            phenotypesSelected = phenotypesCheck.isSelected();
                            set(phenotypesSelected);
                            in.customPropertyChanged();
                        }
                    });

                // If updatePhenotypes has not created a chooser yet, both controls start disabled;
                // updatePhenotypes enables them later.
                phenotypesLabel.setEnabled(chooser != null);
                phenotypesCheck.setEnabled(chooser != null);

                phenotypesLabel.addMouseListener(new MouseListener() {
                        @Override
                            public void mouseClicked(MouseEvent e) {
                            }

                        @Override
                            public void mousePressed(MouseEvent e) {
                                if (chooser != null) {
                                    if (!chooserShowing) {
                                        chooserShowing = true;
                                        // The dialog is opened after the current mouse event
                                        // finishes, and the box's popups are hidden first so they
                                        // do not stay over the dialog.
                                        SwingUtilities.invokeLater(() -> {
                                                in.hidePopups();

                                                chooser.showDialog(in.getPopupWindow(), SwingUtilities.getWindowAncestor(PhenotypeQueryMenu.this), phenotypeSelection);
                                                chooserShowing = false;
                                            });

                                    } else {
                                        System.err.println("duplicate mouse event: " + e);
                                    }
                                }
                            }

                        @Override
                            public void mouseReleased(MouseEvent e) {
                            }

                        @Override
                            public void mouseEntered(MouseEvent e) {
                            }

                        @Override
                            public void mouseExited(MouseEvent e) {
                            }
                    });

                panel.add(phenotypesCheck);
                panel.add(phenotypesLabel);

                return panel;
            }
    };

    public void loadPhenotypeTree() {
        // Clearing first means repeated calls leave exactly one property, so the menu is always
        // enabled after this call.
        props.clear();
        props.add(phenotypesProperty);
        phenotypesMenu.setProperties(props.toArray(new NamedProperty[]{}));
        phenotypesMenu.setEnabled(props.size() > 0);
    }

    public void setHpoAccessor(HPOAccessor acc) {
        this.hpoAccessor = acc;
    }

    /**
     * This only ever unchecks: an empty selection forces the checkbox off so getQuery yields an
     * empty string, while a non-empty one leaves the checkbox as the user set it.
     */
    private void checkPhenotypesSelected() {
        if (phenotypeSelection.size() == 0) {
            phenotypesCheck.setSelected(false);
        }
    }

    public void updatePhenotypes() {
        // The chooser is created once; calls before setHpoAccessor, or after a chooser exists, do
        // nothing.
        if (chooser == null && hpoAccessor != null) {
            chooser = new PhenotypeChooser(hpoAccessor) {

                @Override
                    protected void onCancel() {
                        checkPhenotypesSelected();
                    }

                @Override
                    protected void onSave(final List<Phenotype> selection) {
                        // The contents are replaced in place rather than the list being swapped,
                        // because this list object is the one passed to showDialog and read by
                        // getQuery.
                        phenotypeSelection.clear();
                        phenotypeSelection.addAll(selection);
                        
                        String tip;
                        // A null tooltip removes the label's tooltip when nothing is chosen;
                        // otherwise one table row is added per phenotype label.
                        if (selection.size() == 0) {
                            tip = null;
                        } else {
                            tip = "<html><table bgcolor='white'>";
                            for (Phenotype t : selection)
                                tip += "<tr><td>" + t.getLabel() + "<td></tr>";
                            tip += "</table><html>";
                        }

                        phenotypesLabel.setToolTipText(tip);

                        checkPhenotypesSelected();

                        // Listeners are notified only on save; a cancel just rechecks the checkbox
                        // state.
                        fireAttributeQueryChanged();
                    }

            };

            phenotypesLabel.setEnabled(true);
            phenotypesCheck.setEnabled(true);
        }
    }

    public String getQuery() {
        // The set drops phenotypes that appear both as a selection and among traversed nodes. An
        // unchecked box or empty selection yields an empty string.
        Set<Phenotype> allPhenotypes = new HashSet<>();

        if (phenotypesCheck.isSelected()) {
            for (final Phenotype p : phenotypeSelection) {
                allPhenotypes.add(p);

                if (hpoAccessor != null) {
                    // Each selected id is widened with whatever nodes traverseNodes returns for
                    // it; without an accessor only the selected phenotypes themselves are used.
                    allPhenotypes.addAll(GeneSignificanceCalculator.traverseNodes(hpoAccessor, p.getId(), true));
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // The separator starts empty and becomes a space after the first term, so there is no
        // leading or trailing space.
        String sep = "";
        // Order follows the HashSet iteration and is not tied to selection order. For ids A and B
        // the result is factor:Phenotypes="*A*" factor:Phenotypes="*B*", in either order.
        for (Phenotype p : allPhenotypes) {
            sb.append(sep)
                .append("factor:Phenotypes=\"*").append(p.getId()).append("*\"");
            sep = " ";
        }

        return sb.toString();
    }

    private void fireAttributeQueryChanged() {
        // Listeners run synchronously in registration order; one added twice is called twice.
        for (PhenotypeChangeListener l : changeListeners) {
            l.attributeQueryChanged();
        }
    }

    public void addAttributeQueryChangeListener(PhenotypeChangeListener qChangeListener) {
        changeListeners.add(qChangeListener);
    }

    public static interface PhenotypeChangeListener {
        public void attributeQueryChanged();
    }
}
