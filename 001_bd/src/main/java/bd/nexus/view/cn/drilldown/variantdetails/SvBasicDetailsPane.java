/*
 * Supplies the basic-details content for a structural variant. getElementFor turns each
 * SV-specific column identifier into a label read from the event details, shows "N/A" where
 * quality, molecule count or zygosity is absent, and hands any other identifier to the base class.
 * The event type's name and color come from visitors applied to the event's vendor info, and no
 * extra event-type field nodes are added.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.AsyncCalculation;

import java.awt.Color;
import java.awt.Window;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Structural variant specific version of <code>AbstractBasicDetailsPane</code>.
 * 
 */
class SvBasicDetailsPane extends AbstractBasicDetailsPane<SvEventDetails> {

	SvBasicDetailsPane(List<ColumnIdentifier> includedFields,
					   int modelIndex,
					   SvEventDetails details,
					   CallDataController callDataController,
					   SampleCallModel sampleCallModel,
					   SampleTypeModel sampleTypeModel,
					   Window window,
					   VariantDetailsEditListener editListener,
					   EdtJfxBridge edtJfxBridge,
					   AsyncCalculation parentOfOriginCalculation) {
		
		super(includedFields, modelIndex, details, callDataController, sampleCallModel, sampleTypeModel, window, editListener, edtJfxBridge, parentOfOriginCalculation);
	}

	/**
	 * Extra fields don't include event type info.
	 */
	@Override
	public List<Node> getEventTypeFields() {
		// An empty list means no extra event-type nodes are added for structural variants.
		return Collections.emptyList();
	}

	@Override
	Node getElementFor(ColumnIdentifier colId) {
			
		switch(colId) {

			// hasQuality is checked first, so getQuality is only read when a quality exists.
			case SV_QUALITY: return ! details.hasQuality() ? new Label("N/A") : new Label(String.valueOf(details.getQuality()));
			
			case SV_MOLECULE_COUNT:
				Integer moleculeCount = details.getMoleculeCount();  // some structural variants have a null molecule count - we should show N/A in this case
				return moleculeCount == null ? new Label("N/A") : new Label(String.valueOf(details.getMoleculeCount())); 
						
			case PERCENT_IN_OGM_CONTROL_DATABASE:
				// Printed with String.valueOf as is; no percent sign or rounding is applied here.
				return new Label(String.valueOf(details.getPctInControlDatabase()));
				
			case SV_VAF:
				return new Label(String.valueOf(details.getVaf()));
			
			case LEN: return new Label(String.valueOf(details.getFilteringLen()));

            case SV_ZYGOSITY:
                return new Label(details.hasZygosity() ? details.getZygosity().toString() : "N/A");

			// EVNT and CLASSIFICATION from the SV basic field list, like any other identifier not
			// matched above, are built by the base class.
			default: return super.getElementFor(colId);
		}
	}

	@Override
	String getEventTypeName() {
		return details.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR);
	}

	@Override
	Color getEventTypeColor() {
		// Like the type name, the color is decided by a visitor over the event's vendor info.
		return details.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
	}
}
