/*
 * Specializes the constitutional KB event pane for sequence-variant entries. It supplies seq-var
 * basic and detailed forms through the parent's factory hooks, then binds the entry's SeqVarData
 * to the detailed form. The two delegators passed in are handed on to those forms. The detailed
 * form is kept in a field because connectModelToFormsView uses it after creation.
 * createConstitutionalDetailedForm must therefore have run before connectModelToFormsView, or the
 * field is still null.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;
import bd.uiutil.fxcomponents.PubMedInfoEditorDelegate;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalSeqVarKbEventPane extends ConstitutionalKbEventPane 
{
  private ConstitutionalSeqVarKbDetailedForm seqVarKbDetailedForm;
  private final BasicKbFormDelegator basicKbFormDelegator;
  private final PubMedInfoEditorDelegate pubMedInfoEditorDelegate;
  

  public ConstitutionalSeqVarKbEventPane(ConstitutionalDto constEvent, SampleTypeModel sampleTypeModel, OrganismInfo ref, 
      SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean canEdit, HPOAccessor hpoAccessor, PubMedInfoEditorDelegate pubMedInfoEditorDelegate)
  {
    // Convenience constructor that creates a fresh BasicKbFormDelegator; the other constructor
    // lets a caller supply its own delegator.
    this(constEvent, sampleTypeModel, ref, sampleLinkHandler, canEdit, hpoAccessor, new BasicKbFormDelegator(),
        pubMedInfoEditorDelegate);
  }
  
  public ConstitutionalSeqVarKbEventPane(ConstitutionalDto constEvent, SampleTypeModel sampleTypeModel, OrganismInfo ref, 
      SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, boolean canEdit, HPOAccessor hpoAccessor, BasicKbFormDelegator basicKbFormDelegator,
      PubMedInfoEditorDelegate pubMedInfoEditorDelegate)
  {
    super(constEvent, sampleTypeModel, ref, sampleLinkHandler, canEdit, hpoAccessor, pubMedInfoEditorDelegate);
    this.basicKbFormDelegator = basicKbFormDelegator;
    // Also kept here, besides being passed to super, because createConstitutionalDetailedForm
    // hands it to the seq-var detailed form.
    this.pubMedInfoEditorDelegate = pubMedInfoEditorDelegate;
  }


  @Override
  ConstitEventKbBasicForm createConstitutionalBasicForm()
  {
    return new ConstitSeqVarKbBasicForm(editableProperty, organism, sampleTypeModel, basicKbFormDelegator);
  }


  @Override
  AbstractConstitutionalKbDetailedForm createConstitutionalDetailedForm()
  {
    // Stores the form before returning it so connectModelToFormsView can reach its seq-var
    // specific connectSeqVarData method.
    seqVarKbDetailedForm = new ConstitutionalSeqVarKbDetailedForm(editableProperty, sampleLinkHandler, hpoAccessor, organism, pubMedInfoEditorDelegate);
    return seqVarKbDetailedForm;
  }


  @Override
  void connectModelToFormsView()
  {
    // The parent wiring runs first; the seq-var data binding is layered on top of it.
    super.connectModelToFormsView();
    
    // dto comes from the parent; its data object carries the sequence-variant part that only this
    // subclass knows how to show.
    final SeqVarData seqVarData = dto.getData().getSeqVarData();
    seqVarKbDetailedForm.connectSeqVarData(seqVarData);
  }
}
