/*
 * Submission counterpart of the seq-var event pane. It builds the seq-var basic and detailed forms
 * without the form and PubMed delegators, keeps the detailed form, and binds the dto's SeqVarData
 * to it after the parent has connected the model. It relies on the same create-then-connect order.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalSeqVarKbSubmissionPane extends ConstitutionalKbSubmissionPane
{
  private ConstitutionalSeqVarKbDetailedForm seqVarKbDetailedForm;
  
  public ConstitutionalSeqVarKbSubmissionPane(SampleTypeModel sampleTypeModel, OrganismInfo organism, HPOAccessor hpoAccessor, 
      SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, ConstitutionalDto dto)
  {
    super(sampleTypeModel, organism, hpoAccessor, sampleLinkHandler, dto);
  }


  @Override
  ConstitEventKbBasicForm createConstitutionalBasicForm()
  {
    return new ConstitSeqVarKbBasicForm(editableProperty, organism, sampleTypeModel);
  }


  @Override
  AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm()
  {
    // Kept in a field because connectModelToFormsView needs this exact instance later; it is null
    // until this runs.
    seqVarKbDetailedForm = new ConstitutionalSeqVarKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism);
    return seqVarKbDetailedForm;
  }
  
  @Override
  void connectModelToFormsView()
  {
    super.connectModelToFormsView();
    
    // Binds only the sequence-variant part; the shared fields were wired by the super call above.
    final SeqVarData seqVarData = dto.getData().getSeqVarData();
    seqVarKbDetailedForm.connectSeqVarData(seqVarData);
  }
}
