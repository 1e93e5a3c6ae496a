/*
 * Shows one row of labels describing a knowledge base entry: its revision number, a colored
 * approval-status badge, the approver when it is approved, and who last updated it and when. The
 * fields start with default properties that are never displayed. connectKbId and connectAudit swap
 * in live properties, attach change listeners and refresh their labels immediately. Each later
 * change rebuilds the affected label text from the property's current value.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.cache.Audit;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Maintains labels displaying meta data for the current knowledge base instance, including submission
 * status information.
 */
public class AuditForm extends HBox {
    
    /**
     * Long date and long time in the default locale, used only for the last-updated text.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    private final Label revisionLabel = new Label();

    private final Label submissionStatusLabel = new Label();
    private final Label lastUpdatedLabel = new Label();
    private final Label approvedByLabel = new Label();

    /**
     * Placeholders until the connect methods run; listeners are attached only to the properties
     * passed to those methods.
     */
    private ReadOnlyObjectProperty<KbId> kbIdProperty = new SimpleObjectProperty<>(new KbId(new UUID(0L, 0L), 0));
    private ReadOnlyObjectProperty<Audit> auditProperty = new SimpleObjectProperty<>(Audit.createInitial("Unknown", new Date()));

    AuditForm() {
        super(0.0);
        initComponents();
    }

    void connectKbId(ReadOnlyObjectProperty<KbId> kbIdProperty) {
        this.kbIdProperty = kbIdProperty;
        kbIdProperty.addListener((observable, oldValue, newValue) -> kbIdModelChanged());
        kbIdModelChanged();
    }

    void connectAudit(ReadOnlyObjectProperty<Audit> auditProperty) {
        this.auditProperty = auditProperty;
        auditProperty.addListener((observable, oldValue, newValue) -> auditModelChanged());
        auditModelChanged();
    }

    /**
     * A null KbId clears the text; otherwise a trailing space separates it from the status badge,
     * so revision 7 shows as "Revision 7 ".
     */
    private void kbIdModelChanged() {
        KbId kbId = kbIdProperty.getValue();
        if (kbId == null) {
            revisionLabel.setText(null);
        } else {
            revisionLabel.setText("Revision " + kbId.getRevision() + " ");
        }
    }

    private void auditModelChanged() {
        Audit audit = auditProperty.getValue();
        if (audit == null) {
            // blankAuditFields also clears the revision label, so a null audit blanks the whole
            // row until the KbId changes again.
            blankAuditFields();
        } else {
            updateSubmissionStatusLabel(audit);
            updateLastUpdatedLabel(audit);
            updateApprovedByLabel(audit);
        }
    }

    private void blankAuditFields() {
        revisionLabel.setText(null);
        submissionStatusLabel.setBackground(null);
        submissionStatusLabel.setText(null);
        lastUpdatedLabel.setText(null);
        approvedByLabel.setText(null);
    }

    /**
     * The badge text and color come from the status itself; Color.web throws
     * IllegalArgumentException if the status color string cannot be parsed.
     */
    private void updateSubmissionStatusLabel(Audit audit) {
        ApprovalStatus status = audit.getStatus();
        String labelText = status.displayName;
        Color bgColor = Color.web(status.colorString);
        final BackgroundFill bgFill = new BackgroundFill(bgColor, new CornerRadii(2.0), new Insets(0.0, 0.0, 0.0, 0.0));
        submissionStatusLabel.setBackground(new Background(bgFill));
        submissionStatusLabel.setPadding(new Insets(5.0, 5.0, 5.0, 5.0));
        submissionStatusLabel.textProperty().set(labelText);
    }

    /**
     * The "by" and "on" parts are each optional. A user "u1" with no date gives "    Last updated
     * by u1", and with neither it is just "    Last updated"; the leading spaces set it apart from
     * the label before it.
     */
    private void updateLastUpdatedLabel(Audit audit) {
        String text = "    Last updated";

        String revisionUser = audit.getRevisionUser();
        if (revisionUser != null && !revisionUser.isEmpty()) {
            text += " by " + revisionUser;
        }

        Date revisionDate = audit.getRevisionDate();
        if (revisionDate != null) {
            text += " on " + dateFormat.format(revisionDate);
        }

        lastUpdatedLabel.setText(text);
    }

    /**
     * Text appears only for an APPROVED status with a non-empty approver, and then reads as a
     * continuation of the badge, such as " by u1"; in every other case the label is cleared.
     */
    private void updateApprovedByLabel(Audit audit) {
        String text = null;

        String approvalUser = audit.getApprovalUser();
        if ((audit.getStatus() == ApprovalStatus.APPROVED) && (approvalUser != null) && !approvalUser.isEmpty()) {
            text = " by " + approvalUser;
        }

        approvedByLabel.setText(text);
    }

    /**
     * Child order sets the on-screen order: revision, status, approver, then last updated.
     */
    void initComponents() {
        setAlignment(Pos.CENTER);
        getChildren().addAll(revisionLabel, submissionStatusLabel, approvedByLabel, lastUpdatedLabel);
    }

}
