/*
 * Lays out the constitutional part of a knowledge-base event form and keeps its controls in
 * two-way sync with model values. It adds a classification combo box, one inheritance-mode check
 * box per mode, and a five-image evidence-level combo box to the pane built by the superclass. The
 * connect methods then tie each control to the model: an integer rating for the evidence level and
 * an observable list of mode names for the check boxes. Both connect methods depend on
 * initComponents having already built the controls.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.variantdetails.ClassificationComboBox;
import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Base class for a form that displays basic event-specific information.
 */
abstract class ConstitEventKbBasicForm extends AbstractEventKbBasicForm {

	private static final String CLASSIFICATION_TITLE = "Classification";
	private static final String LINKED_SAMPLE_INHERITANCE_IMPRINTED = "Imprinted";

	/**
	 * Holds the five star images; the selected index is the evidence rating minus one.
	 */
	private final ComboBox<Image> evidenceLevelComboBox = new ComboBox<>();
	/**
	 * Filled by makeInheritanceComponent; until then connectInheritanceMode and setEditable have
	 * no check boxes to work on.
	 */
	private final List<CheckBox> inheritanceCheckBoxes = new ArrayList<>();
	private final ClassificationComboBox classificationComboBox;

	/**
	 * Placeholder of 0 until connectEvidenceRating swaps in the model's property.
	 */
	private IntegerProperty evidenceLevelProperty = new SimpleIntegerProperty(0);
	private ObservableList<String> observableInheritanceModes = FXCollections.emptyObservableList();

	ConstitEventKbBasicForm(BooleanProperty editableProperty, SampleTypeModel sampleTypeModel, BasicKbFormDelegator basicKbFormDelegator) {
		super(editableProperty, basicKbFormDelegator);
		classificationComboBox = new ClassificationComboBox(sampleTypeModel);
	}

	/**
	 * Call after initComponents so the combo box already holds its images. No loop forms because
	 * the property's change listener fires only when the value really changes: rating 3 selects
	 * index 2, and the view listener writes 3 back, which is no change.
	 */
	void connectEvidenceRating(IntegerProperty evidenceLevelProperty) {
		this.evidenceLevelProperty = evidenceLevelProperty;
		evidenceLevelProperty.addListener((observable, oldValue, newValue) -> evidenceLevelModelChanged());
		evidenceLevelComboBox.valueProperty().addListener((observable, oldValue, newValue) -> evidenceLevelViewChanged());
		// Pushes the model's current rating into the view once, since the listeners react only to
		// later changes.
		evidenceLevelModelChanged();
	}

	/**
	 * Each call adds another set of listeners to the list and the check boxes. The loop finds
	 * nothing to wire if the check boxes have not been created yet.
	 */
	void connectInheritanceMode(ObservableList<String> observableInheritanceModes) {
		this.observableInheritanceModes = observableInheritanceModes;
		for (CheckBox checkBox : inheritanceCheckBoxes) {
			observableInheritanceModes.addListener((ListChangeListener<String>) c -> inheritanceModesModelChanged(checkBox));
			checkBox.selectedProperty().addListener((InvalidationListener) cb -> inheritanceModesViewChanged(checkBox));
			// Sets the box's starting state from the list, because the listeners only react to
			// later changes.
			inheritanceModesModelChanged(checkBox);
		}
	}

	private void evidenceLevelModelChanged() {
		// Maps a 1-based rating to a 0-based index. The placeholder rating 0 gives index -1.
		int selectedIndex = evidenceLevelProperty.get() - 1;
		evidenceLevelComboBox.getSelectionModel().select(selectedIndex);
	}

	private void evidenceLevelViewChanged() {
		int selectedIndex = evidenceLevelComboBox.getSelectionModel().getSelectedIndex();
		// With nothing selected the index is -1, which writes a rating of 0.
		evidenceLevelProperty.setValue(selectedIndex + 1);
	}

	private void inheritanceModesModelChanged(CheckBox checkBox) {
		// Matches on the check box's label text, so the list holds the same strings that label the
		// boxes.
		checkBox.setSelected(observableInheritanceModes.contains(checkBox.getText()));
	}

	private void inheritanceModesViewChanged(CheckBox checkBox) {
		String mode = checkBox.getText();
		boolean containsMode = observableInheritanceModes.contains(mode);
		// This guard stops the echo: when a list change ticks a box, the view listener sees that
		// the list and the box already agree, so it neither adds the mode again nor removes it.
		if (containsMode != checkBox.isSelected()) {
			if (containsMode) {
				observableInheritanceModes.remove(mode);
			} else {
				observableInheritanceModes.add(mode);
			}
		}
	}

	@Override
	void initComponents() {
		super.initComponents();

		Region inheritanceComponent = makeInheritanceComponent();
		GridPane.setValignment(inheritanceComponent, VPos.TOP);
		// Column 2, spanning rows 0 to 2, with the evidence level below it in row 3.
		pane.add(inheritanceComponent, 2, 0, 1, 3);
		pane.add(makeEvidenceLevelComponent(), 2, 3, 1, 1);
	}

	@Override
	void setEditable(boolean editable) {
		super.setEditable(editable);
		classificationComboBox.setDisable(!editable);
		for (CheckBox cBox : inheritanceCheckBoxes) {
			cBox.setDisable(!editable);
		}
		evidenceLevelComboBox.setDisable(!editable);
	}

	@Override
	ComboBox<String> getClassificationComboBox() {
		return classificationComboBox;
	}

	@Override
	public Node[] makeClassificationRowNodes() {
		Label label = new Label(CLASSIFICATION_TITLE);
		label.setMinWidth(Double.NEGATIVE_INFINITY);
		return new Node[] {label, classificationComboBox};
	}

	Region makeInheritanceComponent() {
		GridPane inheritancePane = new GridPane();
		inheritancePane.getStyleClass().add("inheritance-pane");
		inheritancePane.add(new Label("Inheritance Mode:"), 0, 0, 2, 1);
		inheritancePane.setMaxHeight(Double.NEGATIVE_INFINITY);

		// Copies the shared name list so that appending "Imprinted" leaves the original unchanged.
		// "Imprinted" is always the last check box.
		ArrayList<String> inheritanceModes = new ArrayList<>(AbstractLinkedSampleFilter.LINKED_SAMPLE_INHERITANCE_PREF_NAMES);
		inheritanceModes.add(LINKED_SAMPLE_INHERITANCE_IMPRINTED);

		for (int i = 0; i < inheritanceModes.size(); i++) {
			String inheritanceMode = inheritanceModes.get(i);
			CheckBox cBox = new CheckBox(inheritanceMode);
			cBox.setMinWidth(Double.NEGATIVE_INFINITY);
			cBox.setPadding(new Insets(0.0, 8.0, 1.0, 0.0));
			inheritanceCheckBoxes.add(cBox);
			// Two boxes per row below the heading in row 0. For example i=3 goes to column 1, row
			// 2.
			inheritancePane.add(cBox, i % 2, i / 2 + 1);
		}

		return inheritancePane;
	}

	private VBox makeEvidenceLevelComponent() {
		VBox vbox = new VBox();
		evidenceLevelComboBox.setItems(FXCollections.observableArrayList(new Image(UIResources.getResourceUrl("1star.png").toString()),
				new Image(UIResources.getResourceUrl("2star.png").toString()),
				new Image(UIResources.getResourceUrl("3star.png").toString()),
				new Image(UIResources.getResourceUrl("4star.png").toString()),
				new Image(UIResources.getResourceUrl("5star.png").toString())));

		// The button cell and each popup cell get their own ImageListCell, because a single
		// ImageView can only be shown in one place at a time.
		evidenceLevelComboBox.setButtonCell(new ImageListCell());
		evidenceLevelComboBox.setCellFactory(listView -> new ImageListCell());

		vbox.getChildren().addAll(new Label("Level of Evidence"), evidenceLevelComboBox);
		// The negative top inset moves the block up by 15 pixels.
		vbox.setPadding(new Insets(-15.0, 0.0, 0.0, 0.0));
		vbox.setSpacing(3.0);
		vbox.setMinWidth(Double.NEGATIVE_INFINITY);
		return vbox;
	}

	private static class ImageListCell extends ListCell<Image> {

		private final ImageView view;

		ImageListCell() {
			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			view = new ImageView();
		}

		@Override
		protected void updateItem(Image item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused, so an empty or null item must clear the graphic or a stale star
			// image would stay visible.
			if (item != null && !empty) {
				view.setImage(item);
				setGraphic(view);
			} else {
				setGraphic(null);
			}
		}
	}
}
