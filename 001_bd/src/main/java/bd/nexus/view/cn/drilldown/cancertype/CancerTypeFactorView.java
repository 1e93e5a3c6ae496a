/*
 * Displays one tumor type picked from a tree and lets the user choose, replace or clear it.
 * scheduleFetchResources must run first: it builds the tree through createTree, resolves the
 * loaded code into selectedType, lays out the label and buttons, and syncs their visibility. The
 * add and edit buttons open a modal chooser, and the remove button clears the selection. Every
 * change goes through updateSelection, which reports the new code to saveAction and refreshes the
 * display.
 */
package bd.nexus.view.cn.drilldown.cancertype;

import bd.common.util.Fun;
import bd.nexus.canceront.AbstractTumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;
import bd.nexus.view.dialog.ApplyCancelDismissControls;
import bd.nexus.view.dialog.JfxSwingDialog;
import bd.uiutil.UIResources;
import bd.uiutil.components.BorderlessIconButton;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXLabel;

/**
 * Shows the currently selected cancer type, with buttons to choose, change or remove it
 * @param <T> the tumor type of the underlying tree
 */
public abstract class CancerTypeFactorView<T extends AbstractTumorTypeCore<T>> extends JPanel {

	private String loadedValue;

	/**
	 * May be null, in which case selection changes are not reported to anyone.
	 */
	private Fun<String, Void> saveAction;

	private boolean editable;
	/**
	 * Null means nothing is selected; this decides which controls updateLabelAndButtons shows.
	 */
	private T selectedType;

	private JXLabel cancerTypeLabel = new JXLabel();
	private JButton editButton = new BorderlessIconButton(UIResources.editIcon);
	private JButton removeButton = new BorderlessIconButton
			(UIResources.loadIcon("recycle_bin.png"));
	private JButton addButton = new BorderlessIconButton(UIResources.plusIcon);

	CancerTypeFactorView(String loadedValue, boolean editable, Fun<String, Void> saveAction) {
		this.editable = editable;
		this.saveAction = saveAction;
		this.loadedValue = loadedValue;
	}

	public void scheduleFetchResources(Font f) {
		TumorTypeTree<T> tumorTypes = createTree();
		selectedType = tumorTypes.getFromCode(loadedValue);
		initComponents(tumorTypes, f);
		updateLabelAndButtons();
	}
	
	/**
	 * The reported code comes from getSelectedCode, so clearing the selection reports an empty
	 * string.
	 */
	private void updateSelection(T newCancerType) {
		selectedType = newCancerType;
		if (saveAction != null) {
			saveAction.eval(getSelectedCode());
		}
		updateLabelAndButtons();
	}

	public String getSelectedCode() {
		String selectedCode = "";
		if (selectedType != null) {
			selectedCode = selectedType.getCode();
		}
		return selectedCode;
	}

	private void initComponents(final TumorTypeTree<T> resource, Font f) {
		setLayout(new MigLayout("fill, novisualpadding, ins 0, hidemode 3"));
		setBackground(null);

		cancerTypeLabel.setLineWrap(true);
		cancerTypeLabel.setFont(f);
		
		// Shared by add and edit. The chooser is seeded with the current code, and only the first
		// code of the result is used, since the default chooser is single-select. When the dialog
		// gives no result, the selection stays unchanged.
		ActionListener selectionListener = e -> {
			Window win = SwingUtilities.getWindowAncestor(CancerTypeFactorView.this);
			CancerTypeChooser<T> cancerTypeChooser = createChooser(resource, new
					HashSet<String>(Collections.singletonList(getSelectedCode())));
			JfxSwingDialog<Collection<String>> j = new JfxSwingDialog<Collection<String>>(win, cancerTypeChooser.getTitle(),
					cancerTypeChooser.getFxPane(),
					new ApplyCancelDismissControls<>(cancerTypeChooser));

			Optional<Collection<String>> result = j.showDialog();
			if (result.isPresent()) {
				Collection<String> selection = result.get();
				String selectedType = selection.iterator().next();
				updateSelection(resource.getFromCode(selectedType));
			}
		};

		addButton.addActionListener(selectionListener);
		editButton.addActionListener(selectionListener);

		removeButton.addActionListener(e -> updateSelection(null));

		addButton.setEnabled(editable);
		editButton.setEnabled(editable);
		removeButton.setEnabled(editable);
		addButton.setFont(f);
		editButton.setFont(f);
		removeButton.setFont(f);

		// Buttons get a fixed 24 by 24 size (the ! suffix). The label is at least 24 high and 450
		// wide and takes the spare space. The hidemode 3 setting above makes hidden controls take
		// no room.
		int h = 24;
		String buttonConstraint = "align left top, h " + h + "!, w " + h + "!, grow";
		String labelConst = "aligny top, h :" + h +":, w :450:, push, grow";
		add(cancerTypeLabel, labelConst);
		add(addButton, buttonConstraint);

		add(editButton, buttonConstraint);
		add(removeButton, buttonConstraint);
	}

	/**
	 * For example, name Alpha and code A1 give Alpha (A1).
	 */
	protected String getDisplayString(T type) {
		StringBuilder builder = new StringBuilder();
		builder.append(type.getName());
		builder.append(" (");
		builder.append(type.getCode());
		builder.append(")");
		return builder.toString();
	}
	
	/**
	 * With a selection, the label, edit and remove are shown and add is hidden; with none, only
	 * add is shown. The revalidate call reflows the layout after the visibility changes.
	 */
	private void updateLabelAndButtons() {
		if (selectedType != null) {
			cancerTypeLabel.setText(getDisplayString(selectedType));
			addButton.setVisible(false);
			cancerTypeLabel.setVisible(true);
			editButton.setVisible(true);
			removeButton.setVisible(true);
		}
		else{
			addButton.setVisible(true);
			cancerTypeLabel.setVisible(false);
			editButton.setVisible(false);
			removeButton.setVisible(false);
		}
		
		revalidate();
	}
	
	/**
	 * Builds a single-selection chooser. From the shown caller, prevSelected holds exactly one
	 * code, an empty one when nothing is selected.
	 */
	protected CancerTypeChooser<T> createChooser(final TumorTypeTree<T> resourceTree, Collection<String>
			prevSelected) {
		return new CancerTypeChooser<>(resourceTree, prevSelected, false);
	}

	protected abstract TumorTypeTree<T> createTree();
}
