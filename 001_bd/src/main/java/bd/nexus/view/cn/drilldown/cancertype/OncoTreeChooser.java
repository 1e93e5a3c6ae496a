/*
 * Extends the tumor type chooser with Code and Tissue columns and lets its search filter also
 * match a tumor's tissue.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeTree;

import java.util.Collection;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TreeTableColumn;

public class OncoTreeChooser extends CancerTypeChooser<TumorType> {
	public OncoTreeChooser(TumorTypeTree<TumorType> tree, Collection<String> prevSelected, boolean allowMultiSelection) {
		super(tree, prevSelected, allowMultiSelection);
		addSpecialColumns();
	}

	/**
	 * Runs from the constructor after the superclass is set up, so both columns follow the
	 * superclass's own columns. Each cell reads the tumor held by its row's tree item.
	 */
	private void addSpecialColumns() {
		TreeTableColumn<TumorType, String> codeCol = new TreeTableColumn<>("Code");
		codeCol.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getCode()));
		fixColumnWidth(codeCol, 126);
		super.addColumn(codeCol);

		TreeTableColumn<TumorType, String> tissueCol = new TreeTableColumn<>("Tissue");
		tissueCol.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getValue().getTissue()));
		fixColumnWidth(tissueCol, 152);
		super.addColumn(tissueCol);
	}


	/**
	 * The tissue match is a case-insensitive substring test, tried only when the superclass
	 * rejects the tumor; for example, the filter lun matches the tissue Lung.
	 */
	@Override
	protected boolean matchFilter(String filterString, TumorType tumor) {
		if (super.matchFilter(filterString, tumor)) {
			return true;
		}
		return tumor.getTissue().toUpperCase().contains(filterString.toUpperCase());
	}

}
