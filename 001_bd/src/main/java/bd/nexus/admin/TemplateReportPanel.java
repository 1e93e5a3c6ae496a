/*
 * Manages template-based reports in the shared report panel. Users add a Word .docx template,
 * which is checked for tags before it becomes a model, and stored templates are reloaded from the
 * database. Models convert to ReportTemplate objects for saving, with their tags turned into Scala
 * sequences. Each model gets a read-only TemplateReportDetails view.
 */
package bd.nexus.admin;

import bd.domainentities.core.ReportTemplate;
import bd.domainentities.core.ReportTemplateFromDB;
import bd.nexus.admin.templateReport.TemplateValidator;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;
import scala.collection.Seq;

class TemplateReportPanel extends ReportPanel<TemplateReportModel, TemplateReportDetails> {

    /**
     * The combo box is sized from the shared name-only instance before checkButtons runs.
     */
    TemplateReportPanel(SampleTypeModel sampleType) {
        super(sampleType);
        this.setComboBoxSize(TemplateReportModel.EMPTY_REPORT_TYPE);
        checkButtons();
    }

    /**
     * Models loaded from the database carry a null template file, because only the file-based
     * constructor sets one.
     */
    ArrayList<ReportTemplate> getReportTemplates() {
        ArrayList<ReportTemplate> wordReports = new ArrayList<>();

        for (TemplateReportModel model : this.getAllReports()) {
            wordReports.add(new ReportTemplate(model.getId(), model.getName(), model.getTemplate(), JavaConversions.asScalaSet(model.getTags()).toSeq()));
        }

        return wordReports;
    }

    void loadReportsFromDB(List<ReportTemplateFromDB> templates) {
        for (ReportTemplateFromDB template : templates) {
            // The tag list is copied into a set, so duplicate tags from the database collapse into
            // one.
            TemplateReportModel reportModel = new TemplateReportModel(template.id(), template.displayName(), JavaConversions.asJavaList((Seq) template.tags()));

            this.addModelToPanel(reportModel);
        }
    }

    @Override
    Optional<TemplateReportModel> createNewModel() {
        Optional<TemplateReportModel> result = Optional.empty();

        BdAdvancedFileChooser chooser = new BdAdvancedFileChooser();
        chooser.setDialogTitle("Select Word Template");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Word (.docx)", "docx"));
        File wordTemplate = chooser.selectFile(this);

        if (wordTemplate != null) {

            TemplateValidator validator = new TemplateValidator(wordTemplate, this.getSampleTypeFactors());
            try {
                validator.validate();
            } catch (IOException e) {
                // I/O failures during validation come out as an unchecked CompletionException
                // rather than an empty result.
                throw new CompletionException(e);
            }

            if (validator.isValid()) {

                TemplateReportModel model = new TemplateReportModel(wordTemplate, validator.getFoundTags());
                if (reportNameAlreadyExists(model.getName())) {
                    displayInvalidNameDialog(model.getName());
                } else {
                    result = Optional.of(new TemplateReportModel(wordTemplate, validator.getFoundTags()));
                }

            } else {
                String errorMessage = String.join("\n", validator.getErrorMessages());
                DialogUtil.displayMessageDialog(
                        SwingUtilities.getWindowAncestor(this),
                        "Errors were detected when validating the report template",
                        errorMessage,
                        "Invalid Template");
            }

        }

        return result;
    }

    @Override
    void updateContent(boolean editable) {
        // tags are read-only, so no need to lock interface
    }

    @Override
    TemplateReportModel deserializeModel(String key, String value) {
        return TemplateReportModel.EMPTY_REPORT_TYPE;
    }

    @Override
    TemplateReportDetails createDetails(TemplateReportModel model) {
        return new TemplateReportDetails(model);
    }
}
