/*
 * Builds the same two reference panes as its parent, each with an extra narrow column made from
 * the submitter and review privileges given to the constructor. Both panes override addColumns to
 * give the name column a 110 px minimum and fix the extra column at 30 px. The oncology pane also
 * adds a flag column of at least 80 px. The notes column takes whatever width remains.
 */
package bd.uiutil.fxcomponents;

import bd.kb.domain.OncoPubMedInfo;
import bd.kb.domain.PubMedInfo;
import bd.nexus.view.cn.drilldown.kb.ConstitPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoPubMedInfoEditorPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.variantdetails.AddReferenceToSampleSubmitter;

import java.util.Arrays;

import javafx.beans.binding.DoubleBinding;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class PubMedInfoEditorDelegateAddReference extends PubMedInfoEditorDelegate {
	/**
	 * Both collaborators are kept only to be passed to each pane's add-reference column.
	 */
	private final AddReferenceToSampleSubmitter addReferenceToSampleInfoSubmitter;
	private final SampleReviewPrivilegesState lockEditPrivs;

	public PubMedInfoEditorDelegateAddReference(
			AddReferenceToSampleSubmitter addReferenceToSampleInfoSubmitter,
			SampleReviewPrivilegesState lockEditPrivs) {
		super();
		this.addReferenceToSampleInfoSubmitter = addReferenceToSampleInfoSubmitter;
		this.lockEditPrivs = lockEditPrivs;
	}

	@Override
	public ConstitPubMedInfoEditorPane createConstitutionalPubMedPane(Boolean editable) {
		return new ConstitPubMedInfoEditorPane(editable, new Label("References:")) {
			@Override
			protected void addColumns(TableView<PubMedInfo> table, boolean canEditId, boolean canEditName) {
				TableColumn<PubMedInfo,PubMedInfo> nameCol = makeNameCol();
				nameCol.setMinWidth(110);
				TableColumn<PubMedInfo,PubMedInfo> addReferenceCol = makeAddReferenceCol(
						addReferenceToSampleInfoSubmitter,
						lockEditPrivs);
				addReferenceCol.setMinWidth(30);
				addReferenceCol.setMaxWidth(30);
				TableColumn<PubMedInfo,PubMedInfo> noteCol = makeNoteCol(canEditId, canEditName);
				
				// Notes column takes the remaining table width
				DoubleBinding usedWidth = nameCol.widthProperty().add(addReferenceCol.widthProperty());
				// For example, an 800 px table with a 110 px name column and a 30 px add-reference
				// column leaves 660 px for notes. Unlike the base 30/70 split, these widths are
				// not fixed fractions of the pane.
				noteCol.prefWidthProperty().bind(table.widthProperty().subtract(usedWidth));
				
				// This order puts notes between the name column and the add-reference column,
				// which stays last.
				table.getColumns().setAll(Arrays.asList(nameCol, noteCol, addReferenceCol));
				// addComparator is still called, so any comparator the pane class installs on the
				// name column continues to apply.
				addComparator(table, nameCol);
			}
		};
	}

	@Override
	public OncoPubMedInfoEditorPane createOncologyPubMedPane(Boolean editable) {
		return new OncoPubMedInfoEditorPane(editable, new Label("References")) {
			@Override
			protected void addColumns(TableView<OncoPubMedInfo> table, boolean canEditId, boolean canEditName) {
				TableColumn<OncoPubMedInfo,OncoPubMedInfo> nameCol = makeNameCol();
				nameCol.setMinWidth(110);
				TableColumn<OncoPubMedInfo,OncoPubMedInfo> flagCol = makeFlagCol(canEditName);
				flagCol.setMinWidth(80);
				TableColumn<OncoPubMedInfo,OncoPubMedInfo> addReferenceCol = makeAddReferenceCol(
						addReferenceToSampleInfoSubmitter,
						lockEditPrivs);
				addReferenceCol.setMinWidth(30);
				addReferenceCol.setMaxWidth(30);
				TableColumn<OncoPubMedInfo,OncoPubMedInfo> noteCol = makeNoteCol(canEditId, canEditName);
				
				// Notes column takes the remaining table width
				DoubleBinding usedWidth = flagCol.widthProperty().add(nameCol.widthProperty())
						.add(addReferenceCol.widthProperty());
				// The flag column is also subtracted here. If every other column sits at its
				// minimum, an 800 px table leaves 800 - 110 - 80 - 30 = 580 px for notes.
				noteCol.prefWidthProperty().bind(table.widthProperty().subtract(usedWidth));
				
				// The flag column sits between name and notes, and the add-reference column again
				// comes last.
				table.getColumns().setAll(Arrays.asList(nameCol, flagCol, noteCol, addReferenceCol));
				addComparator(table, nameCol);
			}
		};
	}

}
