/*
 * Builds the basic-details grid for one variant call. The base class walks the standard fields the
 * caller included and asks this class for each row's name and value node. This class supplies the
 * event-type badge, the editable classification box, the cytoband text and the parent-of-origin
 * cell, and subclasses supply the badge text, its colour and extra event fields. A classification
 * change first notifies the edit listener, then writes the value for this row to the call data
 * controller under the bridge's in-memory lock. The constructor stores every field before
 * createView and registers the finished pane with the bridge last.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.uiutil.AsyncCalculation;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import legacy.bd.cgh.model.ChromosomeInfo;

import org.jdesktop.swingx.color.ColorUtil;

public abstract class AbstractBasicDetailsPane<T extends EventDetails> extends AbstractDetailsPane<T> {
	/**
	 * The order of this array sets the top-to-bottom order of rows; a field is shown only if it is
	 * also in includedFields.
	 */
	private static ColumnIdentifier[] STANDARD_FIELDS = {
			ColumnIdentifier.EVNT,
			ColumnIdentifier.ABER_CELL_FRACTION,
			ColumnIdentifier.LEN,
			ColumnIdentifier.SV_QUALITY,
			ColumnIdentifier.SV_MOLECULE_COUNT,
			ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE,
			ColumnIdentifier.SV_VAF,
			ColumnIdentifier.SV_ZYGOSITY,
			ColumnIdentifier.CLASSIFICATION,
			ColumnIdentifier.SV_GENOTYPE,
			ColumnIdentifier.PARENT_OF_ORIGIN,
	};

	SampleCallModel sampleCallModel;
	final CallDataController callDataController;
	private final SampleTypeModel sampleTypeModel;
	/**
	 * Row of this call in the call data, passed to updateClassification when the classification
	 * changes.
	 */
	int rowIndex;
	Window window;
	/**
	 * Every classification combo built for this pane, kept so updateEnabled can switch them all at
	 * once.
	 */
	List<ComboBox> cbs = new ArrayList<>();
	/**
	 * May stay null, so updateEnabled checks it before use.
	 */
	TextField aberrantFractionField;

    VariantDetailsEditListener editListener;

	/**
	 * One indicator shared by the pane: makeLoadingPane shows it and makeParentOfOriginMainPane
	 * hides it.
	 */
	private final ProgressIndicator loadingIndicator = new ProgressIndicator();
	/**
	 * When null, getElementFor returns no node for PARENT_OF_ORIGIN and the row is omitted.
	 */
	private final AsyncCalculation parentOfOriginCalculation;

    /**
	 * lock used for EDT edits of the call data
	 * */
	final StageSemaphore inMemoryLock;

	AbstractBasicDetailsPane(List<ColumnIdentifier> includedFields,
							 int rowIndex,
							 T details,
							 CallDataController callDataController,
							 SampleCallModel sampleCallModel,
							 SampleTypeModel sampleTypeModel,
							 Window window,
							 VariantDetailsEditListener editListener,
							 EdtJfxBridge edtJfxBridge,
							 AsyncCalculation parentOfOriginCalculation) {
		super(includedFields, details);
		this.callDataController = callDataController;
		this.sampleCallModel = sampleCallModel;
		this.sampleTypeModel = sampleTypeModel;
		this.rowIndex = rowIndex;
		this.window = window;
		this.editListener = editListener;
		this.parentOfOriginCalculation = parentOfOriginCalculation;
		inMemoryLock = edtJfxBridge.getInMemoryLock();
		createView(); // call at end of this constructor, since createView indirectly uses instance vars
		edtJfxBridge.setBasicDetailsPane(this); // assign pane as last step of creation
	}

	/**
	 * Passing false disables every collected combo and the aberrant-fraction field if it exists;
	 * true enables them again.
	 */
	void updateEnabled(boolean enable) {
	    for (ComboBox cb : cbs) {
	        cb.setDisable(!enable);
        }
        if (aberrantFractionField != null) {
	        aberrantFractionField.setDisable(!enable);
        }
    }

	@Override
	ColumnIdentifier[] standardFields() {
		return STANDARD_FIELDS;
	}

	@Override
	String getStyleClassName() {
		return "basic-details";
	}

	/**
	 * Only these three identifiers get custom display names; createView appends the colon.
	 */
	@Override
	String getNameFor(ColumnIdentifier colId) {
		switch (colId) {
			case CALL_REG:
				return "Region";
			case ABER_CELL_FRACTION:
				return "% Aberrant";
			case SV_TRANSCRIPTS:
				return "Transcript";
			default:
				return colId.getName();
		}
	}

	@Override
	Node getElementFor(ColumnIdentifier colId) {
		// Any identifier not handled here yields null, and createView then adds no row for it but
		// still advances its row counter.
		switch (colId) {
			case CALL_REG:
				return new Label(details.getRegion().toString());
			case CLASSIFICATION:
				return getClassificationPane();
			case EVNT:
				return getEventTypePane();
			case CYTO:
				// The region's chromosome number indexes the organism's chromosome table, and the
				// cytoband text covers the region's start to end.
				ChromosomeInfo chrInfo = sampleCallModel.organism.chromosomes()[details.getRegion().chromosome()];
				return new Label(chrInfo.getCytoband(details.getRegion().start(), details.getRegion().end()));
			case PARENT_OF_ORIGIN:
				return makeParentOfOriginElement();
		}
		return null; // make intent clear
	}

	/**
	 * Column 0 row 0 holds the spinner, the parent label or "N/A", column 1 row 0 holds the
	 * inheritance list when INHERITANCE_COMMENTS is included, and row 1 holds the description
	 * spanning both columns.
	 */
	private Node makeParentOfOriginElement() {
		if (parentOfOriginCalculation != null) {
			GridPane gridPane = new GridPane();
			gridPane.setHgap(15.0);
			if (includedFields.contains(ColumnIdentifier.INHERITANCE_COMMENTS)) {
				Pane inheritancePane = makeInheritancePane();
				gridPane.add(inheritancePane, 1, 0);
			}
			// While the calculation is PENDING only the spinner is shown; for any other status the
			// details' parent of origin is read.
			if (parentOfOriginCalculation.getCalculationStatus() == AsyncCalculation.AsyncStatus.PENDING) {
				Pane loadingPane = makeLoadingPane();
				gridPane.add(loadingPane, 0, 0);
			} else {
				Optional<ParentOfOrigin> parentOpt = details.getParentOfOrigin();
				if (parentOpt.isPresent()) {
					ParentOfOrigin parent = parentOpt.get();
					Pane poMainPane = makeParentOfOriginMainPane(parent);
					Pane poDescPane = makeParentOfOriginDescPane(parent);
					gridPane.add(poMainPane, 0, 0);
					gridPane.add(poDescPane, 0, 1);
					GridPane.setColumnSpan(poDescPane, 2);

				} else {
					gridPane.add(new Label("N/A"), 0, 0);
				}
			}
			return gridPane;
		} else {
			return null; // make intent clear
		}
	}

	/**
	 * The preclassification text is placed beside the combo only when that field is included and
	 * the text is non-empty; otherwise the bare combo is returned.
	 */
	private Node getClassificationPane() {
		ComboBox<String> classificationBox = initializeClassificationComboBox();
		if (
			includedFields.contains(ColumnIdentifier.PRECLASSIFICATION) &&
			details.getPreclassification() != null &&
			!details.getPreclassification().isEmpty()
		) {
			FlowPane pane = new FlowPane();
			pane.setHgap(8);
			pane.getChildren().add(classificationBox);
			pane.getChildren().add(getPreclassPane(details.getPreclassification()));
			return pane;
		} else {
			return classificationBox;
		}
	}

	/**
	 * The coloured type label comes first, followed by whatever nodes the subclass returns for
	 * this event type.
	 */
	public HBox getEventTypePane() {
		Label typeLabel = makeEventTypeLabel();

		// HBox with label and content
		HBox pane = new HBox(typeLabel);
		pane.getStyleClass().add("event-type-pane");
		pane.getChildren().addAll(getEventTypeFields());
		return pane;
	}

	abstract List<Node> getEventTypeFields();
	abstract String getEventTypeName();
	abstract Color getEventTypeColor();

	private Label makeEventTypeLabel() {
		Label typeLabel = new Label(" " + getEventTypeName() + " ");
		typeLabel.getStyleClass().add("type-label");
		// NEGATIVE_INFINITY is JavaFX's use-preferred-size value, so the label is never squeezed
		// below its text width.
		typeLabel.setMinWidth(Double.NEGATIVE_INFINITY);

		// The text colour is derived from the background colour by foregroundColor, and both are
		// appended to any inline style already set.
		Color eventColor = getEventTypeColor();
		// append to the existing inline style
		typeLabel.setStyle(
			typeLabel.getStyle() +
			"-fx-background-color: " + ColorUtil.toHexString(eventColor) + "; " +
			"-fx-text-fill: " + ColorUtil.toHexString(bd.uiutil.ColorUtil.foregroundColor(eventColor)) + ";"
		);
		return typeLabel;
	}

	/**
	 * Expects text such as "pre-classified as 'Likely benign' because it overlaps X": the first
	 * split leaves "Likely benign' because it overlaps X", and the second gives "Likely benign"
	 * for the label and "it overlaps X" for the popup. If either marker is missing, indexing [1]
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private FlowPane getPreclassPane(String preclassification) {
		FlowPane pane = new FlowPane();
		pane.setPrefWrapLength(210);
		Label preclassLabel = new Label("Pre-classified as: ");
		pane.getChildren().add(preclassLabel);
		String info = preclassification.split(" as '", 2)[1];
		String[] parts = info.split("' because ", 2);
		Label label = new Label(parts[0]);
		pane.getChildren().add(label);
		addPreclassPopup(pane, label, parts[1]);
		return pane;

	}

	/**
	 * The reason's first letter is capitalised, so "it overlaps X" becomes "It overlaps X"; an
	 * empty reason makes substring(0, 1) throw.
	 */
	private void addPreclassPopup(FlowPane pane, Label label, String reason) {
		Button button = new Button();
		button.setGraphic(new ImageView(new Image(UIResources.getResourceUrl("info.png").toString())));
		button.getStyleClass().add("info-button");

		Label text = new Label(reason.substring(0, 1).toUpperCase() + reason.substring(1));
		text.setWrapText(true);
		text.getStyleClass().add("info-popup");

		Popup popup = new Popup();
		popup.getContent().add(text);
		popup.setAutoHide(true);

		EventHandler<ActionEvent> event = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Each click toggles the popup, and autoHide also closes it on an outside click.
				// The position is the window's screen origin plus the label's scene bounds, which
				// puts the popup 2 pixels below the label's left edge.
				if (!popup.isShowing()) {
					double x = label.getScene().getWindow().getX();
					double y = label.getScene().getWindow().getY();
					Bounds localBounds = label.localToScene(label.getBoundsInLocal());
					popup.show(button, x + localBounds.getMinX(), y + localBounds.getMaxY() + 2);
				} else {
					popup.hide();
				}
			}
		};
		button.setOnAction(event);

		pane.getChildren().add(button);
	}

	private ComboBox<String> initializeClassificationComboBox() {
		ClassificationComboBox combo = new ClassificationComboBox(details.getClassification(), sampleTypeModel);

		// Fires on every value change. The listener is notified first, the unclassified choice is
		// stored as an empty string, and the controller update runs through EdtEdit.basic holding
		// inMemoryLock.
		combo.valueProperty().addListener((observable, oldValue, newValue) -> {
			editListener.variantDataEdited();
			String newClassification = combo.isUnclassifiedValue(newValue) ? "" : newValue;
			EdtEdit.basic(
				inMemoryLock,
				() -> callDataController.updateClassification(rowIndex, newClassification)
			);
		});

		cbs.add(combo);
		return combo;
	}

	private Pane makeParentOfOriginMainPane(ParentOfOrigin parent) {
		Pane pane = new VBox();
		// A result is now available, so the shared spinner is hidden.
		if (loadingIndicator.isVisible()) { loadingIndicator.setVisible(false); }
		Label parentOfOriginLabel = new Label(parent.getLabel());
		Optional<Color> colorOpt = parent.getColor();
		// Colour is optional: without it the label keeps its default style.
		colorOpt.ifPresent(
			(color) -> parentOfOriginLabel.setStyle(parentOfOriginLabel.getStyle() + getParentOfOriginLabelStyle(color)));
		pane.getChildren().add(parentOfOriginLabel);
		pane.setMinWidth(Double.NEGATIVE_INFINITY);
		return pane;
	}

	/**
	 * Each part is optional; if neither description is present the pane is empty but is still
	 * added to the grid.
	 */
	private Pane makeParentOfOriginDescPane(ParentOfOrigin parent) {
		Pane pane = new VBox();
		Optional<String> descOpt = parent.getDescription();
		descOpt.ifPresent((description) -> pane.getChildren().add(new Label(description)));
		Optional<String> probesDescOpt = parent.getProbesDescription();
		probesDescOpt.ifPresent((probesDesc) -> pane.getChildren().add(new Label(probesDesc)));
		return pane;
	}

	private Pane makeLoadingPane() {
		Pane pane = new VBox();
		// Set visible here because makeParentOfOriginMainPane may have hidden the shared indicator
		// earlier.
		loadingIndicator.setVisible(true);
		pane.getChildren().add(loadingIndicator);
		pane.setMinWidth(Double.NEGATIVE_INFINITY);
		return pane;
	}

	// returns a style string (suitable for setStyle Node method) ready to
	// use to color a Label (that is presumably in the parent-of-origin
	// detail pane).
	private String getParentOfOriginLabelStyle(Color color) {
		return "-fx-background-color: " + ColorUtil.toHexString(color) + "; " +
			   "-fx-text-fill: "        + ColorUtil.toHexString(bd.uiutil.ColorUtil.foregroundColor(color)) + ";";
	}

	private HBox makeInheritancePane() {
		HBox pane = new HBox();
		// With no linked inheritance the HBox is returned empty.
		if (!details.getLinkedEventInheritance().isEmpty()) {
			Label label = new Label("Inheritance: ");
			label.setMinWidth(Double.NEGATIVE_INFINITY);
			pane.getChildren().add(label);
			Iterator<LinkedInheritanceFilter> iter = details.getLinkedEventInheritance().iterator();
			while (iter.hasNext()) {
				LinkedInheritanceFilter inheritance = iter.next();
				// Every abbreviation but the last is followed by ", ", so [AD, AR] shows "AD, "
				// then "AR"; the tooltip shows the filter's full text.
				Label inheritanceLabel = new Label(inheritance.getOmimAbbreviation() + (iter.hasNext() ? ", " : ""));
				inheritanceLabel.setTooltip(
					new Tooltip(inheritance.toString()));
				inheritanceLabel.setMinWidth(Double.NEGATIVE_INFINITY);
				pane.getChildren().add(inheritanceLabel);
			}
		}
		return pane;
	}

	@Override
	double getFirstColumnWidth() {
		// Minimum width of the name column, applied by the base class after all rows are added.
		return 102;
	}
}
