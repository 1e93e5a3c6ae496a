/*
 * A panel that lists a sample's phenotypes with their weights, lets the user edit weights and
 * choose phenotypes, and hands every change to a subclass. scheduleFetchResources must be called
 * after construction. It loads the initial ids and weights, resolves them through the HPO
 * accessor, wires the edit button to a PhenotypeChooser and only then attaches the model listener.
 * Because the listener comes last, the initial load does not call setPhenotype. After that, every
 * weight edit or chooser save sends the serialized ids and the id-to-weight map to setPhenotype.
 */
package bd.nexus.view.cn.drilldown.phenotype;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;
import bd.nexus.view.cn.drilldown.PhenotypeChooser;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public abstract class SampleInfoPhenotypeFactorView extends
	SampleInfoFactorTableView<HPOAccessor, SampleInfoPhenotypeFactorView.PhenotypeTableModel> {
    private Set<String> initialValues;
    private Map<String, Integer> initialExpressivity;
    private final HPOAccessor hpoAccessor;

    public SampleInfoPhenotypeFactorView(Set<String> initialValues,
	    Map<String, Integer> initialExpressivity, HPOAccessor hpoAccessor,
	    Font f, boolean isEditable) {
	// The superclass constructor builds the model and table before the fields below are set; they
	// are first read in scheduleFetchResources.
	super(f, isEditable);
	this.initialValues = initialValues;
	this.initialExpressivity = initialExpressivity;
	this.hpoAccessor = hpoAccessor;
    }

    @Override
    protected void addStylizeTable(JTable table) {
	// Columns 0 and 2 are the ID and Weight columns; the label column takes the rest of the width.
	table.getColumnModel().getColumn(0).setMaxWidth(90);
	table.getColumnModel().getColumn(2).setMaxWidth(80);
    }

    @Override
    public void scheduleFetchResources(SampleTypeModel sampleType) {
	loadInitValue(initialValues, initialExpressivity);
	updateModel(hpoAccessor);
	updateButtonBehavior(hpoAccessor);
	buildListener();
    }

    private void loadInitValue(Set<String> phenotypeIds,
	    Map<String, Integer> expressivity) {
	for (String id : phenotypeIds) {
	    // An id with no stored weight gets 1, and PhenotypeTableItem clamps the value into 0..3.
	    int ex = expressivity.getOrDefault(id, 1);
	    PhenotypeTableItem item = new PhenotypeTableItem(id, ex);
	    tableModel.data.add(item);
	}

	// Rows start in order of weight, highest first.
	tableModel.data
		.sort(PhenotypeTableItem.expressivityComaprator());
    }

    @Override
    protected PhenotypeTableModel getTableModel() {

	return new PhenotypeTableModel();
    }

    private void updateModel(HPOAccessor acc) {
	// fireTableDataChanged clears the JTable selection. The row count does not change, so the old
	// index is still valid and can be restored.
	int sel = tableView.getSelectedRow();
	tableModel.updatePhenotypes(acc);

	if (sel >= 0) { // > -1 selection exists, restore selection
	    tableView.setRowSelectionInterval(sel, sel);
	}
    }

    @Override
    protected void updateButtonBehavior(final HPOAccessor resource) {
	// This adds a new listener each time it is called; scheduleFetchResources calls it once.
	editButton.setEnabled(editable);
	editButton.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		PhenotypeChooser j = new PhenotypeChooser(resource) {
		    @Override
		    protected void onSave(List<Phenotype> selection) {
			// Replaces the rows with the chosen phenotypes and keeps the weights of those already
			// listed; the model listener then pushes the change to setPhenotype.
			tableModel.updatePhenotypes(selection);
		    };

		    @Override
		    protected void onCancel() {
			// Nothing here, no change
		    };
		};

		Window win = SwingUtilities.getWindowAncestor(SampleInfoPhenotypeFactorView.this);
		j.showDialog(win, getCurrentPhenotypes());
	    }

	});

    }

    private List<Phenotype> getCurrentPhenotypes() {
	List<Phenotype> result = new ArrayList<>();
	for (int i = 0; i < tableModel.getRowCount(); ++i) {
	    result.add(tableModel.getPhenotype(i));
	}

	return result;
    }

    //TODO: use method to implement generation polymorphism, this makes the code harder to read
    private void buildListener() {
	// Fires for the cell update from setValueAt and for the full data change after a chooser save.
	tableModel.addTableModelListener(new TableModelListener() {

	    @Override
	    public void tableChanged(TableModelEvent e) {
		updatePhenotypeInfo();
	    }
	});
    }

    private void updatePhenotypeInfo() {
	String factorValue = getFactorValue();
	Map<String, Integer> expressivityMap = getExpressivityMap();
	setPhenotype(factorValue, expressivityMap);

    }

    public String getFactorValue() {
	// The ids are collected into a set before HPO serializes them, so row order does not matter.
	Set<String> phenotypeIds = tableModel.data.stream()
		.map(PhenotypeTableItem::getId).collect(Collectors.toSet());
	return HPO.serializePhenotypeIds(phenotypeIds);
    }

    public Map<String, Integer> getExpressivityMap() {
	// Use tablemodel data
	Map<String, Integer> expressivityMap = new HashMap<>();
	for (PhenotypeTableItem item : tableModel.data) {
	    expressivityMap.put(item.id, item.getExpressivity());
	}

	return expressivityMap;
    }

    public abstract void setPhenotype(String factorValue,
	    Map<String, Integer> expressivityMap);

//TABLE MODEL

    // TODO: Index mapped ids to allow duplicate ids with different expressivity
    static class PhenotypeTableModel extends AbstractTableModel {
	private static final int ID_COL = 0;
	private static final int LABEL_COL = 1;
	private static final int EXP_COL = 2;
	private static String[] COL_NAMES = { "ID", "Phenotype", "Weight" };
	/**
	 * The Weight column reports int.class, so it uses the superclass's default editor for int: a
	 * combo box offering 0 to 3.
	 */
	private static Class[] COL_CLASSES = { String.class, String.class,
		int.class };

	// Guarenteed to have unique entries based on id field, use index
	// mapping for non-unique entries
	private List<PhenotypeTableItem> data;

	public PhenotypeTableModel() {
	    data = new ArrayList<>();

	}

	public int getRowCount() {
	    return data.size();
	};

	public Class<?> getColumnClass(int columnIndex) {
	    return COL_CLASSES[columnIndex];
	};

	@Override
	public String getColumnName(int column) {
	    return COL_NAMES[column];
	};

	@Override
	public int getColumnCount() {
	    return COL_NAMES.length;
	};

	@Override
	public Object getValueAt(int row, int column) {
	    PhenotypeTableItem item = data.get(row);

	    switch (column) {
	    case ID_COL:
		return item.getId();
	    case LABEL_COL:
		return item.getLabel();
	    case EXP_COL:
		return item.getExpressivity();
	    }
	    return null;

	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	    PhenotypeTableItem item = null;
	    switch (columnIndex) {
	    case EXP_COL:
		item = data.get(rowIndex);
		// Watchout for duplicate id entries
		int toSet = (int) aValue;
		// Events fire only when the weight actually changes, so re-selecting the same value does
		// not reach setPhenotype.
		if (item.getExpressivity() != toSet) {
		    item.setExpressivity((int) aValue);
		    fireTableCellUpdated(rowIndex, columnIndex);
		}
		break;
	    }
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return columnIndex == EXP_COL;
	}

	void updatePhenotypes(HPOAccessor acc) {
	    for (PhenotypeTableItem item : data) {
		item.updateValue(acc);
	    }
	    fireTableDataChanged();
	}

	void updatePhenotypes(List<Phenotype> values) {
	    // TODO: Hardcounded id map, should not force the id to be unique
	    // and make a list this way
	    HashMap<String, PhenotypeTableItem> currentMap = new HashMap<>();
	    // Indexed by id so that weights survive the rebuild. For example, rows A(3) and B(2) with
	    // chooser result [B, C] become B(2) then C(1), in the chooser's order.
	    for (PhenotypeTableItem item : data) {
		currentMap.put(item.id, item);
	    }

	    data.clear();
	    // Reconstruct data
	    // Preserve expressivity
	    for (Phenotype value : values) {
		PhenotypeTableItem existing = currentMap.get(value.getId());
		if (existing != null) {
		    data.add(existing);
		    continue;
		}

		// New phenotypes already carry their Phenotype object and start at weight 1.
		data.add(new PhenotypeTableItem(value));
	    }

	    fireTableDataChanged();
	}

	PhenotypeTableItem getItem(int row) {
	    return data.get(row);
	}

	String getID(int row) {
	    return getItem(row).id;
	}

	Phenotype getPhenotype(int row) {
	    return getItem(row).getUnderlying();
	}

    }
}
