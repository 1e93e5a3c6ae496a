/*
 * Manages the PDF report types of a sample type through the ReportPanel base, pairing each
 * ReportType with a PdfReportDetails form. When the sample type's classifications or factors
 * change, each report's ReportSelectionModel is updated and its form rebuilt through setModel.
 * serialize gathers each model's string form keyed by report name, and deserializeModel rebuilds a
 * model from such a string. New reports are created from a name entered in a dialog.
 */
package bd.nexus.admin;

import bd.domainentities.core.CNEventClassificationModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.JOptionPane;

class PdfReportPanel extends ReportPanel<ReportType, PdfReportDetails> {
	PdfReportPanel(SampleTypeModel sampleType) {
		super(sampleType);
		this.setComboBoxSize(ReportType.EMPTY_REPORT_TYPE);
		checkButtons();
	}
	
	/**
	 * Rebuilds each form from its model, so the controls reflect the model's current values.
	 */
	void loadPanels() {
		for (ReportType reportType : this.getAllReports()) {
			ReportSelectionModel model = reportType.getModel();
			this.getDetails(reportType).setModel(model);
		} 
	}
	
	void setEventClassifications(CNEventClassificationModel cs[]) {
		for (ReportType reportType : this.getAllReports()) {
			ReportSelectionModel model = reportType.getModel();
			model.setEventClassifications(cs);
			this.getDetails(reportType).setModel(model);
		} 
	}

	void setFactors(String factors[]) {
		for (ReportType reportType : this.getAllReports()) {
			ReportSelectionModel model = reportType.getModel();
			model.setFactors(factors);
			this.getDetails(reportType).setModel(model);
		} 		
	}
	
	/**
	 * Keys are report names in a HashMap, so the order is unspecified and two reports with the
	 * same name would leave only one entry.
	 */
	Map<String, String> serialize() {
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<ReportType, PdfReportDetails> ent : this.getPanelEntrySet()) {
			result.put(ent.getKey().getName(), ent.getValue().getModel().serialize());
		}
		return result;
	}

	/**
	 * Round-trips each model through its string form: choices are saved before init resets the
	 * model to the sample type's current settings, then restored. Unlike setEventClassifications,
	 * the forms are not rebuilt here.
	 */
	void updateRegions() {
		for (ReportType reportType : getAllReports()) {
			ReportSelectionModel model = reportType.getModel();
			String saved = model.serialize();
			model.init(this.getSampleTypeClassifications(), this.getSampleTypeColumnLayoutPrefs(), this.getSampleTypeTrackPrefs());
			model.deserialize(saved);
			reportType.setModel(model);
		}
	}

	@Override
	Optional<ReportType> createNewModel() {
		Optional<ReportType> reportType = Optional.empty();
        // showInputDialog returns null when the dialog is cancelled; a name such as "   " trims to
        // empty, and in both cases the result stays empty.
        String result = JOptionPane.showInputDialog(
                this,
                "Name:",
				"New Report",
                JOptionPane.PLAIN_MESSAGE);        
                // Only a non-blank name creates a report.
                if ((result != null) && (result.trim().length() != 0))
                	reportType = Optional.of(
                		new ReportType(
                			new ReportSelectionModel(
                				result, 
								this.getSampleTypeFactors(), 
								this.getSampleTypeClassifications(), 
								this.getSampleTypeColumnLayoutPrefs(), 
								this.getSampleTypeTrackPrefs())));
		return reportType;
	}

	@Override
	PdfReportDetails createDetails(ReportType model) {
		return new PdfReportDetails(this, model.getModel());
	}

	@Override
	ReportType deserializeModel(String name, String s) {
		// The model starts from the sample type's current settings and is then overwritten by the
		// saved string.
		ReportSelectionModel model = new ReportSelectionModel(name, this.getSampleTypeFactors(), this.getSampleTypeClassifications(), this.getSampleTypeColumnLayoutPrefs(), this.getSampleTypeTrackPrefs()); 
		model.deserialize(s);
		return new ReportType(model);
	}

	@Override
	void updateContent(boolean editable) {
		for (PdfReportDetails p : this.getAllDetails()) {
			p.setEditable(editable);
		}
	}	
}
