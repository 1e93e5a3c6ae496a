/*
 * Holds a sample's guideline audit notes and appends new audit entries that describe each row's
 * detection state. loadAudits builds the notes from the sample's audit log, updateAudit adds one
 * note per row, and updateAudits adds one note for a batch of rows.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.domainentities.core.Note;
import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class GuidelineVarsAuditModel {
    private final Notes audits;

    public GuidelineVarsAuditModel(Notes audits) {
        this.audits = audits;
    }

    public static Notes loadAudits(Sample sampleData) {
        Note[] notesArr = sampleData.retrieveGuidelineAuditLog();
        return Notes.transformFromEntityArrayAudit(notesArr);
    }

    Notes getAudits() {
        return audits;
    }

    void updateAudit(GuidelineVarsRowData row) {
        final String msg = createAuditMessage(row);
        final NoteElement noteElement = NoteElement.createAuditElement(msg);
        audits.add(noteElement);
    }

    void updateAudits(List<GuidelineVarsRowData> updatedRows) {
        // Adds a single note for the whole batch with one line per row, for example two rows give
        // "A is Detected" and "B is Not Detected" on separate lines.
        final String audit = updatedRows.stream()
                .map(GuidelineVarsAuditModel::createAuditMessage)
                .collect(Collectors.joining("\n"));
        final NoteElement noteElement = NoteElement.createAuditElement(audit);
        audits.add(noteElement);
    }

    @NotNull
    private static String createAuditMessage(GuidelineVarsRowData row) {
        String msg = row.getName();
        // Detected is checked first, and a row with neither flag set is written as Indeterminate.
        if (row.isDetected())
            msg += " is Detected";
        else if (row.isNotDetected())
            msg += " is Not Detected";
        else
            msg += " is Indeterminate";
        return msg;
    }
}
