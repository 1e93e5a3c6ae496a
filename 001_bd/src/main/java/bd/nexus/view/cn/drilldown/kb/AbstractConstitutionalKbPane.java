package bd.nexus.view.cn.drilldown.kb;

import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Base pane for constitutional KB entries that binds one ConstitutionalDto to a basic form, a
 * detailed form and the audit form.
 */
abstract class AbstractConstitutionalKbPane
    extends AbstractKbPane
{
    final SampleTypeModel sampleTypeModel;
    final HPOAccessor hpoAccessor;
    final ConstitutionalDto dto;

    private ConstitEventKbBasicForm basicForm;
    private AbstractConstitutionalKbDetailedForm detailedForm;

    private ConstitEventKbModelProperties props;

    AbstractConstitutionalKbPane(
        SampleTypeModel sampleTypeModel, OrganismInfo organism,
        SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean editable,
        HPOAccessor hpoAccessor, ConstitutionalDto dto) {
        super(organism, sampleLinkHandler, editable);
        this.sampleTypeModel = sampleTypeModel;
        this.hpoAccessor = hpoAccessor;
        this.dto = dto;
    }

    @Override
    ConstitEventKbBasicForm getBasicForm() {
        return this.basicForm;
    }

    @Override
    AbstractConstitutionalKbDetailedForm getDetailedForm() {
        return this.detailedForm;
    }

    /**
     * Must run before connectModelToFormsView; both forms stay null until it does.
     */
    @Override
    public void createAndSetForms() {
        this.basicForm = createConstitutionalBasicForm();
        this.detailedForm = createConstitutionalDetailedForm();
    }

    /**
     * Delegate method to create the 'BasicForm' GUI subcomponent, which will
     * have various form fields at the top to hold the data of a
     * {@link ConstitutionalDto}.
     *
     * @return A basic form.
     */
    abstract ConstitEventKbBasicForm createConstitutionalBasicForm();

    /**
     * Delegate method to create a 'DetailedForm' GUI form/subcomponent.
     * This contains the 'PubMed' entry and the 'relevant genes' entry.
     *
     * @return The detailed form subcomponent of this
     * {@link AbstractConstitutionalKbPane}.
     */
    abstract AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm();

    /**
     * Every form gets the same props wrapper, so edits in any form land in the one set of
     * properties wrapping this.dto.
     */
    @Override
    void connectModelToFormsView() {
        try {

            // Wrap the DTO's values in JavaFX properties which the forms
            // below are bound to
            this.props = new ConstitEventKbModelProperties(this.dto);

            // Basic Form
            this.basicForm.connectLabel(this.props.getLabelProperty());
            this.basicForm.connectClassification(this.props.getClassificationProperty());
            this.basicForm.connectNote(this.props.getNoteProperty());
            this.basicForm.connectInterpretation(this.props.getInterpretationProperty());
            this.basicForm.connectEvidenceRating(this.props.getEvidenceRating());
            this.basicForm.connectInheritanceMode(this.props.getInheritanceMode());
            this.basicForm.connectRegion(this.props.getChrProperty(), this.props.getStartProperty(), this.props.getEndProperty());
            this.basicForm.connectEvent(this.props.getEventProperty());

            // Detailed form
            this.detailedForm.connectPubMedReferences(this.props.getPubMedReferences());
            this.detailedForm.connectExampleCases(this.props.getExampleCases());
            this.detailedForm.connectPhenotypes(this.props.getPhenotypes());
            this.detailedForm.connectRelevantGenes(this.props.getRelevantGenes());

            // Audit form
            final AuditForm auditForm = getAuditForm();
            auditForm.connectKbId(this.props.getRegionIdProperty());
            auditForm.connectAudit(this.props.getAuditProperty());
        }
        catch (final NoSuchMethodException e) {
            // A missing property accessor is rethrown unchecked, since callers cannot recover from
            // it.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Getter method for a helper object which exposes the properties of the
     * {@link ConstitutionalDto} as JavaFX properties bound to the GUI forms.
     *
     * @return The properties wrapper created when the model was connected to
     * the forms.
     */
    public ConstitEventKbModelProperties getDtoProperties() {
        return this.props;
    }

}
