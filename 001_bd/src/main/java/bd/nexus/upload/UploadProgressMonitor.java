/*
 * Tracks the parsing of several files in a Swing ProgressMonitor, where each file adds 100 units
 * to the maximum. progress adds partial increments and refreshes the dialog on the event thread.
 * finishedSingleLoad tops the file up to 100 and records its note. After the count set by
 * prepFileNum is reached, it closes the dialog and throws a CompletionException carrying any notes
 * still recorded. Notes are kept per file path in the caller's map and shown as HTML table rows.
 */
package bd.nexus.upload;

import java.awt.Component;
import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.CompletionException;

public class UploadProgressMonitor {

    final protected Map<String, String> dialogNotesRef;
    private int parsing = 0;
    private int parsed = 0;
    private int filesParsed = 0;
    private int filesParsing = 0;
    private ProgressMonitor message = null;


    void addLoad(Component parentComp) {
        // Each load adds a full 100 units; three calls give a maximum of 300.
        parsing += 100;
        initMessage(parentComp);

        message.setMaximum(parsing);
        message.setProgress(parsed);
    }

    private void initMessage(Component parentComp) {
        if (message == null) {
            message = new ProgressMonitor(parentComp, "Parsing Files:",
                    "", parsed, parsing);
            message.setTitle("Load Samples");
            message.setMillisToDecideToPopup(100);
            message.setNote("<html><div width='200'></div></html>");
        }
    }

    private void setNote(File file, String note) {
        // A null note clears this file's entry, so only files with outstanding messages stay
        // listed.
        if (note == null) {
            dialogNotesRef.remove(file.toString());
        } else {
            dialogNotesRef.put(file.toString(), note);
        }
        if (message != null) {
            message.setNote(formattedNotes());
        }
    }

    private String formattedNotes() {
        StringBuilder sb = new StringBuilder("<html><table width='400'>");
        int i = 0;
        for (String x : dialogNotesRef.values()) {
            sb.append("<tr><td>").append(x).append("</td></tr>");
            // i is incremented before the test, so at most six rows are rendered.
            if (++i > 5) break;
        }
        sb.append("</table></html>");
        return sb.toString();
    }

    private void testAndCloseMessage() {
        if (filesParsed == filesParsing) {
            message.close();
            message = null;
        }
    }

    private void showProblems() {
        if (filesParsed == filesParsing) {
            if (!dialogNotesRef.isEmpty()) {
                String notesHtml = formattedNotes();
                // The notes are cleared before throwing, so the next batch starts with an empty
                // map.
                dialogNotesRef.clear();
                throw new CompletionException(notesHtml);
            }
        }
    }


    void progress(int increment, File file, String msg) {
        parsed += increment;
        // The note and bar update run later on the event thread, after parsed has already been
        // increased.
        SwingUtilities.invokeLater(() -> {
            if (message != null) {
                setNote(file, msg);
                message.setProgress(parsed);
            }
        });
    }

    void finishedSingleLoad(File file, int myParsed, String msg) {
        // Adds whatever the file had not yet reported; if 40 was reported, 60 is added so the file
        // totals 100.
        parsed += 100 - myParsed;
        if (message != null) {
            message.setProgress(parsed);
        }
        filesParsed++;
        setNote(file, msg);
        testAndCloseMessage();
        showProblems();
    }

    void prepFileNum(int expectedFiles) {
        this.filesParsing = expectedFiles;
        this.filesParsed = 0;
    }

    void reset() {
        parsing = 0;
        parsed = 0;
        filesParsing = 0;
        filesParsed = 0;
    }

    public UploadProgressMonitor(Map<String, String> dialogNotesRef) {
        this.dialogNotesRef = dialogNotesRef;
    }
}
