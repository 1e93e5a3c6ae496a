/*
 * Connects the shared note editor to the sample's edit lock and to persistence. Editing needs both
 * the current user's edit lock and a non-read-only editor, and saving CN or SNP notes commits that
 * one category. Edits are passed on to sampleCallModel so the call table refreshes.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;

import javax.swing.JTable;

import legacy.bd.cgh.ValuedGenome;

public class NoteEd extends AbstractNoteEd{

	private final SampleReviewPrivilegesState lockEditPrivs;
	private final PersistenceManager persistenceManager;

	NoteEd(JTable table, SampleCallModel sampleCallModel, ValuedGenome<Notes> notesVG, ValuedGenome<Notes> snpNotesVG, SampleReviewPrivilegesState lockEditPrivs, PersistenceManager persistenceManager) {
		super(table, sampleCallModel, notesVG, snpNotesVG);
		this.lockEditPrivs = lockEditPrivs;
		this.persistenceManager = persistenceManager;
	}

	@Override
	protected boolean isLocked() {
		return lockEditPrivs.isLockedForEditByMe();
	}

	@Override
	public boolean getCanModify() {
		return lockEditPrivs.canEditNotes();
	}

	@Override
	public boolean isEditable() {
		// Holding the lock is not enough: readOnly must also be false.
		return isLocked() && !readOnly;
	}

	@Override
	protected void saveNotes() {
		// Commits only the CN notes category, with an empty second set.
		persistenceManager.commit(
			    Collections.singleton(CN_NOTES$.MODULE$),
				Collections.emptySet());
	}

	@Override
	protected void saveSnpNotes() {
		persistenceManager.commit(
			Collections.singleton(SNP_NOTES$.MODULE$),
			Collections.emptySet());
	}

	@Override
	protected void saveSeqVarNotes() {
	}

	@Override
	protected void fireChangedUpdate() {
		// No detail means no edit is attached to a call, so the model is not updated.
		CallDetails currentDetail = currentEdit.getDetail();
		if(currentDetail != null) {
			sampleCallModel.updateNotes(currentDetail);
		}
	}

	@Override
	protected void commitChange(int row, int col) {
		sampleCallModel.notesChanged(row, col);
	}

	@Override
	protected NoteElement createElement(String value) {
		return NoteElement.createNoteElement(value);
	}




}
