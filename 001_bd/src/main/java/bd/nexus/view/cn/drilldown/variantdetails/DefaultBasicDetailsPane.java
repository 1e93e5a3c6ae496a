/*
 * Builds the basic-details pane for copy-number and SNP calls on top of AbstractBasicDetailsPane.
 * It replaces the aberrant-cell-fraction column with an editable field, shown with the estimated
 * copy number beside it when COPY_NUMBER is included. It adds a mosaic selector when MOSAIC is
 * included and picks the event colour from the call type. Each edit first notifies editListener,
 * then hands the change to callDataController through EdtEdit.basic under inMemoryLock, keyed by
 * rowIndex.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.uiutil.AsyncCalculation;
import bd.uiutil.fxcomponents.DoubleTextFormatter;

import java.awt.Color;
import java.awt.Window;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

/**
 * Basic details displayed for default variants (i.e. CNVs and SNP-arrays)
 *
 * @see bd.nexus.view.cn.drilldown.variantdetails.AbstractBasicDetailsPane
 */
class DefaultBasicDetailsPane extends AbstractBasicDetailsPane<CallDetails> {

	DefaultBasicDetailsPane(List<ColumnIdentifier> includedFields, int rowIndex, CallDetails details,
			CallDataController callDataController, SampleCallModel sampleCallModel, SampleTypeModel sampleTypeModel,
			Window window, VariantDetailsEditListener editListener, EdtJfxBridge edtJfxBridge,
			AsyncCalculation parentOfOriginCalculation) {
		super(includedFields, rowIndex, details, callDataController, sampleCallModel, sampleTypeModel, window,
				editListener, edtJfxBridge, parentOfOriginCalculation);
	}

	/**
	 * Only the aberrant-cell-fraction column gets its own element here; every other column falls
	 * back to the parent's element.
	 */
	@Override
	Node getElementFor(ColumnIdentifier colId) {
		if (colId == ColumnIdentifier.ABER_CELL_FRACTION) {
			return makeAberrantFractionPane();
		} else {
			return super.getElementFor(colId);
		}
	}

	@Override
	public List<Node> getEventTypeFields() {
		List<Node> nodes = new ArrayList<>();
		// The list stays empty when MOSAIC is not among the included fields, so no mosaic controls
		// appear.
		if (includedFields.contains(ColumnIdentifier.MOSAIC)) {
			final Label mosaicLabel = new Label("Mosaic: ");
			mosaicLabel.getStyleClass().add("mosaic-label");
			mosaicLabel.setMinWidth(Double.NEGATIVE_INFINITY);
			nodes.add(mosaicLabel);
			nodes.add(makeMosaicComboBox());
		}
		return nodes;
	}

	@Override
	String getEventTypeName() {
		return details.strValue();
	}

	@Override
	Color getEventTypeColor() {
		// Black is kept for any call type other than CN or SNP. CN colours come from the
		// copy-number track and SNP colours from the zygosity track, both chosen from the call
		// value.
		Color eventColor = Color.black;
		if (details.getCallType() == CallDetails.CallType.CN) {
			eventColor = CNEventTrack.getCNEventColor(details.getValue());
		} else if (details.getCallType() == CallDetails.CallType.SNP) {
			eventColor = ZygosityEventTrack.selectColor(details.getValue());
		}
		return eventColor;
	}

	private ComboBox<MosaicCallValue> makeMosaicComboBox() {
		MosaicCallValue[] choices = { MosaicCallValue.UNDEFINED, MosaicCallValue.YES, MosaicCallValue.NO };
		final ComboBox<MosaicCallValue> combo = new ComboBox<>(FXCollections.observableArrayList(choices));
		combo.getStyleClass().add("mosaic-combo");
		combo.setMinWidth(Double.NEGATIVE_INFINITY);
		// The current value is selected before the listener is attached, so building the pane does
		// not count as an edit; only later changes notify editListener and write the new value for
		// rowIndex.
		combo.getSelectionModel().select(details.mosaic);
		combo.valueProperty().addListener((observable, oldValue, newValue) -> {
			editListener.variantDataEdited();
			EdtEdit.basic(inMemoryLock, () -> callDataController.modifyMosaic(rowIndex, newValue));
		});
		// Registered in the inherited cbs list along with the pane's other combo boxes.
		cbs.add(combo);

		return combo;
	}

	private Node makeAberrantFractionPane() {
		TextField aberrantFraction = makeAberrantFractionField();

		// With COPY_NUMBER included, the field and the estimated copy number sit side by side 8
		// pixels apart; otherwise the bare field is returned.
		if (includedFields.contains(ColumnIdentifier.COPY_NUMBER)) {
			HBox pane = new HBox();
			pane.setSpacing(8);
			pane.getChildren().add(aberrantFraction);
			pane.getChildren().add(makeCopyNumberPane());

			return pane;
		}
		return aberrantFraction;
	}

	private HBox makeCopyNumberPane() {
		HBox pane = new HBox();
		final Double cn = sampleCallModel.getCopyNumber(details);
		// When the model has no copy number for this call, the box is returned empty. Otherwise
		// the value is shown with at most three decimals, so 2.34567 becomes 2.346.
		if (cn != null) {
			Label label = new Label("Est. CN: ");
			label.setPadding(new Insets(1, 0, 0, 0));// Needed to get CN label aligned vertically with CN number
			pane.getChildren().add(label);

			Label value = new Label(new DecimalFormat("#.###").format(cn));
			pane.getChildren().add(value);
		}

		return pane;
	}

	private TextField makeAberrantFractionField() {
		// Stored in the inherited aberrantFractionField, which the key handler and focus listener
		// below read directly.
		aberrantFractionField = new TextField();
		final DoubleTextFormatter formatter = new DoubleTextFormatter(0d, 100d, 100d);

		aberrantFractionField.setTextFormatter(formatter);
		aberrantFractionField.getStyleClass().add("double-text-field");

		// A missing fraction shows as an empty field rather than a formatted number.
		String currentFraction = details.aberrantCellFraction == null ? ""
				: AbstractBasicDetailsPane.PERCENT_FORMAT.format(details.aberrantCellFraction);
		aberrantFractionField.setText(currentFraction);

		// Pressing enter or tab will remove the focus, which then invokes the focusChangeListener below.
		aberrantFractionField.setOnKeyPressed(e -> {
			KeyCode key = e.getCode();
			if (key == KeyCode.ENTER || key == KeyCode.TAB) {
				aberrantFractionField.getParent().requestFocus();
			}
		});

		// The parameter named lostFocus holds the previous focus state, so the body runs only when
		// the field had focus and has just lost it. The text is then parsed with the formatter's
		// converter and written back for rowIndex.
		aberrantFractionField.focusedProperty().addListener((observable, lostFocus, inFocus) -> {
			if (lostFocus) {
				editListener.variantDataEdited();
				StringConverter<Double> converter = formatter.getValueConverter();
				double val = converter.fromString(aberrantFractionField.getText());
				EdtEdit.basic(inMemoryLock, () -> callDataController.modifyAberrantCellFraction(rowIndex, val));
			}
		});

		return aberrantFractionField;
	}
}
