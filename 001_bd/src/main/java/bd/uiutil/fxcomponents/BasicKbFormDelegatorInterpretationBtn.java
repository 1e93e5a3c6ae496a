/*
 * Adds an "Add Interpretation" button to the header row of the parent's interpretation panel, and
 * on click submits the typed text through the result submitter. A privilege listener re-checks the
 * button on each change. The button is enabled only when the user may edit events and variant
 * interpretations and holds the edit lock, and a tooltip explains the disabled state.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;

public class BasicKbFormDelegatorInterpretationBtn extends BasicKbFormDelegator {

    private final ResultSubmitter<String> addInterpretationToEventSubmitter;
    private final SampleReviewPrivilegesState lockEditPrivs;

    /**
     * Holds the listener given to addWeakListener, so this object keeps it reachable for as long
     * as it lives.
     */
    private SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    private Button modifyTxtBtn;
    private Label label;

    public BasicKbFormDelegatorInterpretationBtn(ResultSubmitter<String> addInterpretationToEventSubmitter, SampleReviewPrivilegesState lockEditPrivs) {
        this.addInterpretationToEventSubmitter = addInterpretationToEventSubmitter;
        this.lockEditPrivs = lockEditPrivs;
        initComponents();
    }

    @Override
    public GridPane createInterpretationPanel() {
        GridPane panel = super.createInterpretationPanel();
        addButtonToPanel(panel);
        return panel;
    }

    private void initComponents() {
        modifyTxtBtn = new Button("Add Interpretation");
        // A disabled button gets no mouse events and so shows no tooltip, so the tooltip goes on
        // this wrapping label.
        label = new Label("", modifyTxtBtn);

        // runLater defers the status update to the JavaFX application thread, where control state
        // must be changed.
        sampleReviewPrivilegeChangeListener = (SampleReviewPrivilegeEvent event) -> Platform.runLater(this::updateButtonStatus);
        lockEditPrivs.addWeakListener(sampleReviewPrivilegeChangeListener);

        modifyTxtBtn.setOnAction((ActionEvent event) -> addInterpretationToEventSubmitter.onSubmit(getInterpretation()));
    }

    private void addButtonToPanel(GridPane panel) {
        // Sets the state from the current privileges, since the listener reacts only to later
        // changes.
        updateButtonStatus();
        GridPane.setHalignment(label, HPos.RIGHT);
        // Column 2 of row 0 is the right end of the row the inherited header label spans, so the
        // button shares the header line.
        panel.add(label, 2, 0, 1, 1);
    }

    private void updateButtonStatus() {
        modifyTxtBtn.setDisable(!isEnabled());
        if(modifyTxtBtn.isDisabled()) {
            label.setTooltip(new Tooltip("Sample must be in edit mode before interpretation can be added"));
        } else {
            label.setTooltip(null);
        }
    }

    private boolean isEnabled() {
        return lockEditPrivs.canEditEvents() && lockEditPrivs.isLockedForEditByMe() && lockEditPrivs.canEditVariantInterpretations();
    }

}
