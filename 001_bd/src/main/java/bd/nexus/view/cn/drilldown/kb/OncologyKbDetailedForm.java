/*
 * Lower part of the oncology KB form: WHO and OncoTree cancer-type list panes, the inherited
 * example-cases pane, a relevant-gene table and a PubMed table, stacked in a two-column grid. The
 * constructor creates the panes using the editable flag as it is at that moment. The connect
 * methods attach the model's observable lists. initComponents places the panes and, if the form is
 * editable, makes each cancer-type pane's add action open a chooser dialog. makeOptionalSeqVarRow
 * returns empty here; an override can supply a top row that spans both columns.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncoPubMedInfo;
import bd.nexus.canceront.CancerOntologies;
import bd.nexus.canceront.TumorType;
import bd.nexus.canceront.TumorTypeCore;
import bd.nexus.canceront.TumorTypeTree;
import bd.nexus.view.cn.drilldown.JFXSubmissionDialog;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.cancertype.CancerTypeChooser;
import bd.nexus.view.cn.drilldown.cancertype.OncoTreeChooser;
import bd.uiutil.fxcomponents.EditableListPane;
import bd.uiutil.fxcomponents.GeneEditorDelegate;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.Collection;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Dialog;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Priority;
import javafx.scene.shape.Rectangle;

import legacy.bd.cgh.model.OrganismInfo;

class OncologyKbDetailedForm extends AbstractKbDetailedForm {

    private final EditableListPane whoPane;
    private final EditableListPane oncoTreePane;
    private final OncoGeneEditorPane oncoGeneEditorPane;
    private final OncoPubMedInfoEditorPane oncoPubMedInfoEditorPane;

    OncologyKbDetailedForm(BooleanProperty editableProperty,
                           SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, OrganismInfo organism) {
        this(editableProperty, sampleLinkHandler, organism, new PubMedInfoEditorDelegate(), new GeneEditorDelegate());
    }

    OncologyKbDetailedForm(BooleanProperty editableProperty,
                           SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, OrganismInfo organism,
                           PubMedInfoEditorDelegate pubMedInfoEditorDelegate, GeneEditorDelegate geneEditorDelegate) {
        super(editableProperty, sampleLinkHandler);
        // The editable value is read once; setEditable later changes only the gene, PubMed and
        // example-case panes, never these two list panes.
        whoPane = new EditableListPane("Cancer Types (WHO)", editableProperty.get());
        oncoTreePane = new EditableListPane("Cancer Types (OncoTree)", editableProperty.get());
        oncoGeneEditorPane = geneEditorDelegate.createOncologyGeneEditorPane(editableProperty.get(), organism);
        oncoPubMedInfoEditorPane = pubMedInfoEditorDelegate.createOncologyPubMedPane(editableProperty.get());
    }

    void connectWhoCancerTypes(ObservableList<String> observableCancerTypes) {
        whoPane.setItems(observableCancerTypes);
    }

    void connectOncoTreeCancerTypes(ObservableList<String> observableCancerTypes) {
        oncoTreePane.setItems(observableCancerTypes);
    }

    void connectRelevantGenes(ObservableList<OncoGeneInfo> observableRelevantGenes) {
        oncoGeneEditorPane.setItems(observableRelevantGenes);
    }

    void connectPubMedInfos(ObservableList<OncoPubMedInfo> observablePubMedInfos) {
        oncoPubMedInfoEditorPane.setItems(observablePubMedInfos);
    }

    @Override
    void initComponents() {
        super.initComponents();

        // Add actions are wired only when the form is editable at initialisation, so a read-only
        // form has no chooser.
        if (editableProperty.get()) {
            addWHOAction(whoPane, CancerOntologies.getWHOTree());
            addOncoTreeAction(oncoTreePane, CancerOntologies.getOncoTree());
        }

        // Row trace: without a sequence-variant row, WHO and OncoTree share row 0, example cases
        // go to row 1, genes to row 2 and PubMed to row 3. A present row takes row 0 and shifts
        // the others down by one.
        int rowIndex = 0;
        Optional<Node> optSeqVarRow = makeOptionalSeqVarRow();
        if (optSeqVarRow.isPresent()) {
            pane.add(optSeqVarRow.get(), 0, rowIndex++, 2, 1);
        }

        // Only the two cancer-type panes sit side by side; every other pane spans both columns.
        pane.add(whoPane, 0, rowIndex);
        pane.add(oncoTreePane, 1, rowIndex++);
        pane.add(exampleCasesEditorPane, 0, rowIndex++, 2, 1);
        pane.add(oncoGeneEditorPane, 0, rowIndex++, 2, 1);
        pane.add(oncoPubMedInfoEditorPane, 0, rowIndex, 2, 1);

        // Both columns grow with equal priority, so the two cancer-type panes share the extra
        // width.
        ColumnConstraints column1 = new ColumnConstraints();
        column1.setHgrow(Priority.ALWAYS);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().addAll(column1, column2);
    }

    @Override
    void setEditable(boolean editable) {
        oncoGeneEditorPane.setEditable(editable);
        oncoPubMedInfoEditorPane.setEditable(editable);
        exampleCasesEditorPane.setEditable(editable);
    }


    private void addWHOAction(EditableListPane pane, TumorTypeTree<TumorTypeCore> tree) {
        pane.setAddAction(event -> {
            // The chooser opens on the WHO tree and is given the pane's current elements.
            CancerTypeChooser<TumorTypeCore> cancerTypeChooser = new CancerTypeChooser<>(tree, pane.getElements(), true);
            showCancerDialog(pane, cancerTypeChooser);
        });
    }

    private void addOncoTreeAction(EditableListPane pane, TumorTypeTree<TumorType> tree) {
        pane.setAddAction(event -> {
            CancerTypeChooser<TumorType> cancerTypeChooser = new OncoTreeChooser(tree, pane.getElements(), true);
            showCancerDialog(pane, cancerTypeChooser);
        });
    }

    private void showCancerDialog(EditableListPane pane, CancerTypeChooser<?> cancerTypeChooser) {
        // The dialog shows the chooser's pane under the chooser's title with a "Select" button.
        // showAndWait blocks until it closes, and its result is not read here.
        Dialog<Collection<String>> dialog = new JFXSubmissionDialog<>(cancerTypeChooser.getTitle(), "Select",
                cancerTypeChooser.getFxPane(), new Rectangle(), pane, cancerTypeChooser);
        dialog.showAndWait();
    }

    Optional<Node> makeOptionalSeqVarRow() {
        return Optional.empty();

    }
}
