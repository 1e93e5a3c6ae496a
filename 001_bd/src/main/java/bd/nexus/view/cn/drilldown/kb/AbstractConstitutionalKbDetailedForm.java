/*
 * Builds the lower part of a constitutional knowledge-base form as a grid with three parts: a
 * phenotype text area, a PubMed reference editor and an example-cases editor, and setEditable
 * switches all three together. The phenotypes live in an observable set of KB phenotypes, and
 * every change to that set rewrites the text area. Saving in the Swing-based HPO chooser replaces
 * the set's contents, which in turn refreshes the text. The chooser runs inside a SwingNode in a
 * modal JavaFX stage, so work moves between the Swing event thread and the JavaFX application
 * thread. Until connectPhenotypes is called, the chooser reads a private empty set and its saves
 * reach no listener.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.GeneInfo;
import bd.kb.domain.Phenotype;
import bd.kb.domain.PubMedInfo;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.PhenotypeChooser;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

import legacy.bd.cgh.model.OrganismInfo;

abstract class AbstractConstitutionalKbDetailedForm
    extends AbstractKbDetailedForm
{
    /**
     * Its text is rebuilt from observablePhenotypes on every model change, so anything typed into
     * it is replaced by the next change to the set.
     */
    final TextArea phenotypesTextArea;

    private final HPOAccessor hpoAccessor;
    private final KbFormPhenotypeChooser pChooser;
    final OrganismInfo organism;
    private final ConstitPubMedInfoEditorPane pubMedInfoEditorPane;
    /**
     * Non-null only while the chooser window is open; closePhenotypeChooser hides the stage and
     * clears this reference.
     */
    private Stage phenotypeChooserStage = null;
    /**
     * Starts as an empty set owned by this form and is replaced by the model's set in
     * connectPhenotypes.
     */
    private ObservableSet<Phenotype> observablePhenotypes = FXCollections.observableSet();

    AbstractConstitutionalKbDetailedForm(
        BooleanProperty editableProperty,
        SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
        HPOAccessor hpoAccessor,
        OrganismInfo organism,
        PubMedInfoEditorDelegate pubMedInfoEditorDelegate) {
        super(editableProperty, sampleLinkHandler);

        this.phenotypesTextArea = new TextArea();

        this.organism = organism;
        this.hpoAccessor = hpoAccessor;
        this.pChooser = new KbFormPhenotypeChooser(hpoAccessor);
        // The PubMed pane is created with the editable value read at construction; later changes
        // reach it only through setEditable.
        this.pubMedInfoEditorPane = pubMedInfoEditorDelegate.createConstitutionalPubMedPane(editableProperty.get());
    }

    abstract void connectRelevantGenes(ObservableList<GeneInfo> genes);

    void connectPubMedReferences(ObservableList<PubMedInfo> observablePubMedInfos) {
        this.pubMedInfoEditorPane.setItems(observablePubMedInfos);
    }

    void connectPhenotypes(ObservableSet<Phenotype> observablePhenotypes) {
        this.observablePhenotypes = observablePhenotypes;
        // Each addition or removal triggers a full rebuild of the text area from the whole set.
        observablePhenotypes.addListener((SetChangeListener<? super Phenotype>)c -> phenotypesModelChanged());
        // The listener receives the selection that the chooser saves.
        if (pChooser != null)
            pChooser.addListener(this::phenotypesViewChanged);
        // Fills the text area with the current contents at once, because the listener only reacts
        // to later changes.
        phenotypesModelChanged();
    }

    private void phenotypesModelChanged() {
        this.phenotypesTextArea.setText(phenotypesAsText(observablePhenotypes));
    }

    /**
     * Replaces the set wholesale instead of computing differences; clear and addAll fire one
     * change per removed and added element, and each change rewrites the text area.
     */
    private void phenotypesViewChanged(List<bd.nexus.hpo.Phenotype> phenotypes) {
        observablePhenotypes.clear();
        observablePhenotypes.addAll(convertPhenotypesHpoToKb(phenotypes));
    }

    @Override
    void initComponents() {
        super.initComponents();
        // Grid positions are (column, row): phenotypes go top right, PubMed references bottom left
        // and example cases bottom right.
        this.pane.add(makePhenotypesComponent(), 1, 0);
        this.pane.add(this.pubMedInfoEditorPane, 0, 1);
        this.pane.add(this.exampleCasesEditorPane, 1, 1);

        final ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        // The same constraints object is added for both columns, so both columns grow equally.
        this.pane.getColumnConstraints().addAll(columnConstraints, columnConstraints);

        final RowConstraints topRowConstraints = new RowConstraints();
        topRowConstraints.setVgrow(Priority.NEVER);
        final RowConstraints bottomRowConstraints = new RowConstraints();
        bottomRowConstraints.setVgrow(Priority.ALWAYS);
        // The top row keeps its preferred height, and the bottom row, which holds the reference
        // and example editors, takes up any extra vertical space.
        this.pane.getRowConstraints().addAll(topRowConstraints, bottomRowConstraints);
    }

    @Override
    void setEditable(boolean editable) {
        super.setEditable(editable);
        this.phenotypesTextArea.setEditable(editable);
        this.pubMedInfoEditorPane.setEditable(editable);
        this.exampleCasesEditorPane.setEditable(editable);
    }

    private VBox makePhenotypesComponent() {
        this.phenotypesTextArea.setWrapText(true);
        // The text area starts read-only and becomes editable only through setEditable.
        this.phenotypesTextArea.setEditable(false);

        FlowPane phenotypesHeader = new FlowPane();
        phenotypesHeader.setPadding(new Insets(3, 0, 4, 0));
        phenotypesHeader.getChildren().add(new Label("Phenotypes"));
        // The edit button is added only if the form is editable when it is built; a later change
        // to the property neither adds nor removes it.
        if (editableProperty.get())
            addPhenotypesEditButton(phenotypesHeader);

        VBox phenotypesPane = new VBox(1);
        phenotypesPane.getChildren().add(phenotypesHeader);
        phenotypesPane.getChildren().add(phenotypesTextArea);
        VBox.setVgrow(phenotypesTextArea, Priority.ALWAYS);

        return phenotypesPane;
    }

    /**
     * Copies each HPO id and label into a KB phenotype; collecting into a set merges entries that
     * Phenotype's equals treats as the same.
     */
    private Set<Phenotype> convertPhenotypesHpoToKb(List<bd.nexus.hpo.Phenotype> phenotypes) {
        return phenotypes.stream().
            map(p -> new Phenotype(p.getId(), p.getLabel())).
            collect(Collectors.toSet());
    }

    /**
     * Looks up each id in the HPO accessor, and the list follows the set's iteration order.
     */
    private List<bd.nexus.hpo.Phenotype> convertPhenotypesKbToHpo(Set<Phenotype> phenotypes) {
        return phenotypes.stream().
            map(p -> hpoAccessor.get(p.getId())).
            collect(Collectors.toList());
    }

    /**
     * Example: a set holding (id1, "Label1") and (id2, "Label2") gives "id1 Label1;\nid2 Label2;"
     * because trim drops the final newline, and an empty set gives an empty string.
     */
    private String phenotypesAsText(Set<Phenotype> selectedPhenotypes) {
        StringBuilder displayString = new StringBuilder();
        for (Phenotype p : selectedPhenotypes) {
            displayString.append(p.getId());
            displayString.append(' ');
            displayString.append(p.getLabel());
            displayString.append(";\n");
        }
        return displayString.toString().trim();
    }

    private void addPhenotypesEditButton(FlowPane phenotypesHeader) {
        Button phenotypesEditButton = new Button();
        phenotypesEditButton.setGraphic(new ImageView(UIResources.getResourceUrl("edit.png").toString()));
        phenotypesEditButton.getStyleClass().add("edit-button");
        // The click moves to the Swing event thread before the chooser is shown.
        phenotypesEditButton.setOnAction(event -> SwingUtilities.invokeLater(this::showPhenotypeChooser));
        phenotypesHeader.getChildren().add(phenotypesEditButton);
    }

    private void closePhenotypeChooser() {
        // Reached through Platform.runLater from the chooser's save and cancel callbacks, and
        // requires the stage to be open.
        this.phenotypeChooserStage.hide();
        this.phenotypeChooserStage = null;
    }

    private void showPhenotypeChooser() {

        // The window which we're going to return to when the phenotype editor
        // is closed
        final Window owner = this.pane.getScene().getWindow();

        // The stage and scene are built on the JavaFX application thread.
        Platform.runLater(() -> {
            this.phenotypeChooserStage = new Stage();
            final SwingNode swingNode = new SwingNode();
            final BorderPane pane = new BorderPane(swingNode);
            phenotypeChooserStage.setTitle("Phenotypes (Release " + pChooser.getOntologyRelease() + ")");
            final Scene scene = new Scene(pane, 800, 600);
            // Any change in the scene's width or height repaints the embedded Swing chooser.
            scene.widthProperty().addListener((ChangeListener<Number>) (observableValue, oldSceneWidth, newSceneWidth) -> pChooser.repaint());
            scene.heightProperty().addListener((ChangeListener<Number>) (observableValue, oldSceneHeight, newSceneHeight) -> pChooser.repaint());
            this.phenotypeChooserStage.setScene(scene);
            // Application-modal with the form's window as owner, so other windows are blocked
            // until the user saves or cancels.
            this.phenotypeChooserStage.initModality(Modality.APPLICATION_MODAL);
            this.phenotypeChooserStage.initOwner(owner);
            addAppIcon(this.phenotypeChooserStage.getIcons());
            this.phenotypeChooserStage.show();
            // After the stage is shown, the Swing content is set and seeded with the current
            // phenotypes on the Swing event thread.
            SwingUtilities.invokeLater(() -> {
                swingNode.setContent(pChooser);
                pChooser.setSelection(convertPhenotypesKbToHpo(observablePhenotypes));
            });
        });
    }

    /**
     * PhenotypeChooser that forwards save and cancel to this form, running both on the JavaFX
     * application thread.
     */
    private class KbFormPhenotypeChooser
        extends PhenotypeChooser
    {
        ArrayList<Consumer<List<bd.nexus.hpo.Phenotype>>> listeners = new ArrayList<>();

        KbFormPhenotypeChooser(HPOAccessor accessor) {
            super(accessor);
        }

        @Override
        protected void onSave(List<bd.nexus.hpo.Phenotype> selection) {
            // Listeners update the model before the window closes, and both steps run on the
            // JavaFX thread.
            Platform.runLater(() -> {
                listeners.forEach(listener -> listener.accept(selection));
                closePhenotypeChooser();
            });
        }

        @Override
        protected void onCancel() {
            // Cancelling closes the window without notifying listeners, so the phenotype set stays
            // unchanged.
            Platform.runLater(AbstractConstitutionalKbDetailedForm.this::closePhenotypeChooser);
        }

        private void addListener(Consumer<List<bd.nexus.hpo.Phenotype>> listener) {
            listeners.add(listener);
        }
    }
}
