/*
 * Lays out the shared left-hand form of a KB entry in one grid: the subclass's rows come first,
 * then a Notes header, a wrapping notes area, and the interpretation panel from the delegator. The
 * connect methods bind the label, notes, interpretation and classification controls both ways to
 * model properties, so edits reach the model directly. Editing is switched through setEditable,
 * which passes through the shared editable property before reaching each owned control. The label
 * row and a tier-info button are building blocks that subclasses can use in their rows.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.uiutil.UIResources;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

abstract class AbstractKbBasicForm extends AbstractKbForm {
	private static final String LABEL = "Label";

	// Label row
	private final TextField labelField = new TextField();

	// Notes
	// Notes are not required.
	private final TextArea notesInput = new TextArea();

	// Supplied through the constructor; provides the interpretation panel
	// and binds the interpretation property.
	private final BasicKbFormDelegator basicKbFormDelegator;

	/**
	 * Each inner array is one grid row. A one-node row spans three columns; a longer row gets one
	 * node per column, starting at column 0.
	 */
	abstract Node[][] makeBasicNodeRows();

	AbstractKbBasicForm(BooleanProperty editableProperty, BasicKbFormDelegator basicKbFormDelegator) {
		super(editableProperty);
		this.basicKbFormDelegator = basicKbFormDelegator;
	}

	void connectLabel(StringProperty labelProperty) {
		labelField.textProperty().bindBidirectional(labelProperty);
	}

	void connectNote(StringProperty notesProperty) {
		notesInput.textProperty().bindBidirectional(notesProperty);
	}

	void connectInterpretation(StringProperty interpProperty) {
		basicKbFormDelegator.connectProperty(interpProperty);
	}

	/**
	 * connectClassification binds to whatever this returns, so the combo box must already exist
	 * when the model is connected.
	 */
	abstract javafx.scene.control.ComboBox<String> getClassificationComboBox();

	void connectClassification(StringProperty comboBoxProperty) {
		getClassificationComboBox().valueProperty().bindBidirectional(comboBoxProperty);
	}

	private String basicFormStyleClass() {
		return "wide-basic-form";
	}

	private Label createHeaderLabel(String header) {
		Label lab = new Label(header);
		// The negative bottom inset pulls the next row 8 pixels up, so the header sits close to
		// the area it titles.
		lab.setPadding(new Insets(0, 0, -8.0, 0));
		return lab;
	}

	@Override
	void initComponents() {
		super.initComponents();

		pane.getStyleClass().add(basicFormStyleClass());

		// Counts grid rows as they are filled. For example, three rows from makeBasicNodeRows put
		// the Notes header at row 3, the notes area at row 4 and the interpretation panel at row
		// 5.
		int row = 0;
		for (Node[] nodes: makeBasicNodeRows()) {
			if (nodes.length == 1) {
				pane.add(nodes[0], 0, row++, 3, 1);
			} else {
				pane.addRow(row++, nodes);
			}
		}

		pane.add(createHeaderLabel("Notes"), 0, row++, 3, 1);

		notesInput.setWrapText(true);
		pane.add(notesInput, 0, row++, 3, 1);

		GridPane interpPane = basicKbFormDelegator.createInterpretationPanel();
		pane.add(interpPane, 0, row, 3, 1);

		// Both areas may grow, so the notes and the interpretation panel share any height left
		// over by the fixed rows.
		GridPane.setVgrow(notesInput, Priority.ALWAYS);
		GridPane.setVgrow(interpPane, Priority.ALWAYS);
	}

	@Override
	void setEditable(boolean editable) {
		// The superclass call stores the flag in the shared property; the lines after it apply the
		// flag to the controls this class owns.
		super.setEditable(editable);
		labelField.setEditable(editable);
		notesInput.setEditable(editable);
		basicKbFormDelegator.setEditable(editable);
	}

	// Return the nodes for the Label row.
	Node[] makeLabelRowNodes() {
		labelField.setMinWidth(170);
		labelField.getStyleClass().add("region-text-field");
		labelField.setFocusTraversable(false);

		// The field itself is filled later through connectLabel's two-way binding.
		return new Node[] { ViewUtil.createRequiredLabel(LABEL), labelField };
	}

	Button makeClinicalImpactPopupButton() {
		Button button = new Button();
		button.setGraphic(new ImageView(new Image(UIResources.getResourceUrl("info.png").toString())));
		button.getStyleClass().add("info-button");

		Tooltip tt = new Tooltip("Click for classification details.");
		tt.setFont(new javafx.scene.text.Font(12));
		button.setTooltip(tt);

		String infoContent =
			"Tier I - Level A: Variants of Strong Clinical Significance - Therapeutic, prognostic & diagnostic; " +
			"FDA approved therapy and included in professional guidelines\n\n" +
			"Tier I - Level B: Variants of Strong Clinical Significance - Therapeutic, prognostic & diagnostic; " +
			"Based on well-powered studies with consensus from experts in the field\n\n" +
			"Tier II - Level C: Variants of Potential Clinical Significance - Therapeutic, prognostic & diagnostic; " +
			"FDA approved therapies for different tumor types or investigational therapies and/or multiple small " +
			"published studies with some consensus\n\n" +
			"Tier II - Level D: Variants of Potential Clinical Significance - Therapeutic, prognostic & diagnostic; " +
			"Preclinical trials or a few case reports without consensus\n\n" +
			"Tier III: Variants of Unknown Clinical Significance; Not observed at a significant allele frequency in the " +
			"general or specific subpopulation databases, or pan-cancer or tumor-specific variant databases and/or no convincing" +
			" published evidence of cancer association\n\n" +
			"Tier IV: Benign or Likely Benign Variant; Observed at significant allele frequency in the general or " +
			"specific subpopulation databases and/or no existing published evidence of cancer association";
		Tooltip popup = new Tooltip(infoContent);
		popup.setWrapText(true);
		popup.getStyleClass().add("info-popup");

		// Auto-hide closes the popup on an outside click, and the isShowing check below keeps a
		// click from reshowing it while it is open.
		popup.setAutoHide(true);
		popup.setMaxWidth(400);
		button.setOnMouseClicked(e -> {
			if (!popup.isShowing()) {
				// Adding the window's screen position to the button's scene bounds gives a screen
				// point at the button's bottom-right corner. For example, a window at x=100 and a
				// button right edge at scene x=250 put the popup at x=350.
				Bounds boundsInScene = button.localToScene(button.getBoundsInLocal());
				// Place the popup at the lower right-hand corner of the button,
				// in screen coordinates relative to the window.
				popup.show(button, button.getScene().getWindow().getX() + boundsInScene.getMaxX(),
						button.getScene().getWindow().getY() + boundsInScene.getMaxY());
			}
		});

		return button;
	}

	public String getLabelText() {
		return labelField.getText();
	}

}
