/*
 * Hosts a combo box of importers and a holder panel that shows the selected importer's content.
 * The layout and importers are built lazily on the first onSelect call, which is detected by the
 * tab having no child components yet. Changing the combo selection swaps the holder's content and
 * then notifies that importer. Sample-type changes from the SampleTypePanel are forwarded to every
 * importer in the model.
 */
package bd.nexus.admin.sampleImport;

import bd.nexus.admin.SampleTypePanel;
import bd.nexus.admin.sampleImport.ncn.NCNImporterPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Import tab that has a component for choosing the file type and then a panel where that is then
 * rendered.
 */
public class ImportTab extends JPanel {

    final DefaultComboBoxModel importCbxModel = new DefaultComboBoxModel();
    final JComboBox importTypeCbx = new JComboBox(importCbxModel);
    final JPanel holder = new JPanel(new BorderLayout());


    public ImportTab(SampleTypePanel stp) {

        setLayout(new MigLayout("", "[]5[grow]", "[]5[grow]"));

        // This is registered in the constructor, so forwarding works even before the layout is
        // built; while the model is empty the loop does nothing.
        stp.addListener(new SampleTypePanel.Listener() {
            public void sampleTypesChanged() {

                for (int i = 0; i < importCbxModel.getSize(); i++) {
                    ((ImporterUI)importCbxModel.getElementAt(i)).sampleTypesChanged();
                }
            }
        });
    }

    void initLayout() {

        add(new JLabel("Import: "));
        add(importTypeCbx, "align left,wrap");

        add(holder, "span, grow");

        importTypeCbx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                if (importTypeCbx.getSelectedItem() instanceof ImporterUI) {
                    final ImporterUI ui = (ImporterUI)importTypeCbx.getSelectedItem();
                    holder.removeAll();
                    holder.add(ui.getContent(), BorderLayout.CENTER);
                    holder.revalidate();
                    holder.repaint();
                    // Deferred to the event queue so the importer's onSelect runs after the
                    // current event finishes and the swapped content is in place.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ui.onSelect();

                        }
                    });
                }
            }
        });

        initImporters();

        // Selecting through the model makes the combo box fire an action event, so the listener
        // above shows the first importer; this relies on initImporters having added at least one.
        importCbxModel.setSelectedItem(importCbxModel.getElementAt(0));
    }

    public void onSelect() {

        if (getComponentCount() == 0) {
            initLayout();
        }

        if (importTypeCbx.getSelectedItem() instanceof ImporterUI) {
            ((ImporterUI)importTypeCbx.getSelectedItem()).onSelect();
        }
    }

    void initImporters() {

        // Insertion order sets the combo order, so this importer is the default. It refreshes
        // sample types both when selected and when notified of changes.
        importCbxModel.addElement(new ImporterUI() {

            final NCNImporterPanel ui = new NCNImporterPanel();

            public String getType() {
                return NEXUS_COPY_NUMBER_PROJECT;
            }

            public JComponent getContent() {
                return ui;
            }

            public void onSelect() {
                ui.updateSampleTypes();
            }

            @Override
            public void sampleTypesChanged() {
                ui.updateSampleTypes();
            }
        });

        importCbxModel.addElement(new ImporterUI() {

            final BlueFuseMulti ui = new BlueFuseMulti();

            public String getType() {
                return BLUEFUSE_MULTI;
            }

            public JComponent getContent() {
                return ui;
            }

            public void onSelect() {
                ui.onSelect();
            }

            @Override
            public void sampleTypesChanged() {
                ui.sampleTypesChanged();
            }
        });
    }
}
