/*
 * Builds a single button and its wrapper in the constructor and shares them between both create
 * methods. A privilege listener re-checks the button on every change. It is enabled only when the
 * user may edit events and holds the edit lock, and a tooltip on the wrapping label explains the
 * disabled state.
 */
package bd.uiutil.fxcomponents;

import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.nexus.view.cn.drilldown.kb.ConstitGeneEditorPane;
import bd.nexus.view.cn.drilldown.kb.OncoGeneEditorPane;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A gene editor delegate whose pane header carries an "Add to Event Table" button
 * that submits the genes of the pane.
 */
public class GeneEditorDelegateAddToEvent extends GeneEditorDelegate {

    private final ResultSubmitter<String> addGenesToEventSubmitter;
    private final SampleReviewPrivilegesState lockEditPrivs;

    /**
     * Holds the listener given to addWeakListener, so this object keeps it reachable for as long
     * as it lives.
     */
    private SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    private Button addButton;
    private Label tooltipWrapper;

    /**
     * @param addGenesToEventSubmitter a ResultSubmitter that will
     * take an action when the Add to Event button is clicked
     * @param lockEditPrivs the sample review privileges that decide
     * whether the button is enabled
     */
    public GeneEditorDelegateAddToEvent(ResultSubmitter<String> addGenesToEventSubmitter, SampleReviewPrivilegesState lockEditPrivs) {
        this.addGenesToEventSubmitter = addGenesToEventSubmitter;
        this.lockEditPrivs = lockEditPrivs;
        initComponents();
    }

    @Override
    public ConstitGeneEditorPane createConstitutionalGeneEditorPane(Boolean editable, OrganismInfo organism) {
        // The anonymous subclass appends the button after everything the parent pane puts in its
        // header.
        ConstitGeneEditorPane result = new ConstitGeneEditorPane(editable, organism) {
            @Override
            protected HBox makeHeader(Control labelComponent, boolean canAdd) {
                HBox header = super.makeHeader(labelComponent, canAdd);
                addButtonTo(header);
                return header;
            }
        };
        setGeneEditorPane(result);
        return result;
    }

    @Override
    public OncoGeneEditorPane createOncologyGeneEditorPane(Boolean editable,
                                                           OrganismInfo organism) {
        OncoGeneEditorPane result = new OncoGeneEditorPane(editable, organism) {
            @Override
            protected HBox makeHeader(Control labelComponent, boolean canAdd) {
                HBox header = super.makeHeader(labelComponent, canAdd);
                addButtonTo(header);
                return header;
            }
        };
        setGeneEditorPane(result);
        return result;
    }

    /**
     * There is one button and one wrapper, and a JavaFX node has one parent, so building a second
     * pane moves the button to that pane's header. Updating first sets the state from the current
     * privileges instead of waiting for the next change.
     */
    private void addButtonTo(HBox target) {
        updateButtonStatus();
        target.getChildren().add(tooltipWrapper);
    }

    private void initComponents() {
        addButton = new Button("Add to Event Table");
        // A disabled button gets no mouse events and so shows no tooltip, so the tooltip is set on
        // this wrapping label.
        tooltipWrapper = new Label("", addButton);
        // Negative infinity makes the minimum width the preferred width, so a crowded header does
        // not squeeze the button.
        tooltipWrapper.setMinWidth(Double.NEGATIVE_INFINITY);

        // runLater moves the update onto the JavaFX application thread, where control state must
        // be changed.
        sampleReviewPrivilegeChangeListener = event -> Platform.runLater(this::updateButtonStatus);
        lockEditPrivs.addWeakListener(sampleReviewPrivilegeChangeListener);

        // The submitted string comes from getGenes, for example "A;B" for genes A and B.
        addButton.setOnAction(event -> addGenesToEventSubmitter.onSubmit(getGenes()));
    }

    private void updateButtonStatus() {
        addButton.setDisable(!isEnabled());
        if (addButton.isDisabled()) {
            tooltipWrapper.setTooltip(new Tooltip("Sample must be in edit mode before Relevant Genes can be added"));
        } else {
            tooltipWrapper.setTooltip(null);
        }
    }

    private boolean isEnabled() {
        // Unlike the interpretation button, this check does not require the variant interpretation
        // privilege.
        return lockEditPrivs.canEditEvents() && lockEditPrivs.isLockedForEditByMe();
    }
}
