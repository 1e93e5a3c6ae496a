package bd.nexus.view.cn.drilldown;

import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

/**
 * This class updates the sampleCallModel with interpretations.
 */
public class AcmgStorageController
{
   private final int eventRowIndex;

   private final AcmgInterpretation storageModel;

   private final SampleCallModel sampleCallModel;

   /**
    * Stores the interpretation into the model row; storageModel itself is not changed.
    */
   public void updateAllInterpretationsAndStore(AcmgInterpretation newInterpretation)
   {
      storeData(newInterpretation);
   }

   private void storeData(AcmgInterpretation newInterpretation)
   {
      this.sampleCallModel.updateAcmgInterpretation(this.eventRowIndex, newInterpretation);
   }

   public AcmgInterpretation getModelSnapshot()
   {
      // A copy is returned so changes by the caller do not alter the stored model.
      return storageModel.copy();
   }

   /**
    * Construct new StorageController
    * @param eventRowIndex row in sampleCallModel we represent
    * @param storageModel existing storagemodel
    * @param sampleCallModel model to store interpretations in
    */
   public AcmgStorageController(int eventRowIndex, AcmgInterpretation storageModel, SampleCallModel sampleCallModel)
   {
      this.eventRowIndex = eventRowIndex;
      this.storageModel = storageModel;
      this.sampleCallModel = sampleCallModel;
   }
}
