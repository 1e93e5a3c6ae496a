package bd.nexus.view.cn.drilldown.phenotype;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.sampleinfo.SampleInfoPanel;
import bd.uiutil.ComboBoxCellEditor;
import bd.uiutil.UIResources;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

// Abstract class for a table view of a sample info factor
// Handles adding the table to a panel, initializing the edit button UI, the table view UI, and using the underlying model as the object to add listeners to
// Does not handle the business logic for binding the button action to the model
public abstract class SampleInfoFactorTableView<T,M extends TableModel> extends JPanel {
    protected boolean editable;
    protected M tableModel;
    protected JTable tableView;
    protected JButton editButton;

    public SampleInfoFactorTableView(Font f, boolean isEditable) {
        editable = isEditable;
        // These steps run in order inside the super constructor, before subclass fields are
        // assigned, so getTableModel and addStylizeTable must not read subclass state.
        initPanel();
        initTableView(f);
        initEditButton(f);
        buildPanel();
    }

    protected abstract M getTableModel();

    // Initializes tableModel, component, button listener, etc.
    public abstract void scheduleFetchResources(SampleTypeModel sampleType);

    // Use resource to update the edit button behavior
    protected abstract void updateButtonBehavior(T resource);

    public JComponent getEditComponent() {
        return editButton;
    }

    protected void addStylizeTable(JTable table) {

    }

    private void initTableView(Font f) {
        tableModel = getTableModel();
        JTextField prototype = new JTextField();
        prototype.setFont(SampleInfoPanel.LABEL_FONT);
        prototype.setColumns(50);
        // The width is fifty text columns of the label font minus a scrollbar, so the table plus
        // its always-visible vertical scrollbar is about as wide as a fifty-column field.
        int prefW = prototype.getPreferredSize().width
                - (int) UIManager.get("ScrollBar.width");
        int prefH = 100; // TODO: Adjust to better fit other factors
        Dimension prefDim = new Dimension(prefW, prefH);
        tableView = new JTable(tableModel);
        tableView.setFillsViewportHeight(true);
        tableView.setFont(f);
        tableView.getTableHeader().setFont(f);
        tableView.getTableHeader().setReorderingAllowed(false);
        tableView.getTableHeader().setResizingAllowed(false);
        tableView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableView.setPreferredScrollableViewportSize(prefDim);
        tableView.setRowHeight(20);

        // Cell editor for expressivity
        JComboBox<Integer> editorPrototype = new JComboBox<>(
                new Integer[] { 0, 1, 2, 3 });
        editorPrototype.setFont(f);
        // Columns whose class is int.class get the 0 to 3 combo editor, which matches
        // PhenotypeTableItem's clamp.
        tableView.setDefaultEditor(int.class,
                new ComboBoxCellEditor(editorPrototype));
        addStylizeTable(tableView);

    }

    private void initEditButton(Font f) {
        editButton = new BorderlessIconButton(UIResources.editIcon);
        editButton.setFont(f);
        // The button stays disabled until a subclass calls updateButtonBehavior.
        editButton.setEnabled(false);
    }

    private void buildPanel() {
        JScrollPane s = new JScrollPane(tableView,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The constraints rely on the MigLayout set in initPanel, which therefore has to run
        // first.
        add(s, "grow, align left, wrap");
        add(editButton);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createRaisedBevelBorder(),
                BorderFactory.createLoweredBevelBorder()));
    };

    private void initPanel() {
        setLayout(new MigLayout("insets 0, fill"));
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setBackground(Color.WHITE);
    };

}
