/*
 * Adds a PubMed id to a sample's References factor. onSubmit first checks that the sample type
 * model defines a References factor and shows an OK dialog if it does not. Otherwise it asks a
 * yes/no question, and only on YES queues addPubmedId on the Swing event thread. addPubmedId edits
 * the comma-separated value held in the inherited sampleInfo and saves through the superclass only
 * when the value actually changed.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SampleInfoUpdateSubmitter;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.fxcomponents.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.scene.control.ButtonType;

import javax.swing.SwingUtilities;

/**
 * A ResultSubmitter that adds a PubMed Id (reference) to a Sample record's References field.
 */
public class AddReferenceToSampleSubmitter extends SampleInfoUpdateSubmitter {

    //==================================================================================================================
    // Member Variables.

    private final SampleTypeModel sampleTypeModel;

    //==================================================================================================================
    // Construction/Initialization.

    public AddReferenceToSampleSubmitter(final SampleInfo sampleInfo,
                                         final SampleTypeModel sampleTypeModel,
                                         final SampleReviewPrivilegesState lockEditPrivs) {
        super(sampleInfo, lockEditPrivs);

        this.sampleTypeModel = sampleTypeModel;
    }

    //==================================================================================================================
    // Private Methods.

    private void addPubmedId(final String pubmedId) {
        // A null or empty References value starts from an empty list, so the first id is written
        // without a leading comma.
        final String initialReferences = sampleInfo.getFactor(Sample.REFERENCES());
        final ArrayList<String> references = new ArrayList<>();

        if (initialReferences != null && initialReferences.length() > 0) {
            // Splitting is on bare commas with no trimming, and the duplicate check below compares
            // whole tokens exactly.
            references.addAll(Arrays.asList(initialReferences.split(",")));
        }

        // Example: "111,222" plus "333" becomes "111,222,333". Submitting "222" again changes
        // nothing and skips the save.
        if (!references.contains(pubmedId)) {
            references.add(pubmedId);

            sampleInfo.updateFactor(Sample.REFERENCES(), String.join(",", references));
            // The factor is updated before the save so the saved sample includes the new id.
            saveAndUpdateSample();
        }
    }

    //==================================================================================================================
    // Overridden Methods.

    @Override
    public void onSubmit(final String pubMedId) {
        // make sure Sample References field is defined.
        final String[] factors = sampleTypeModel.getFactorNames();
        // The factor list is checked by name against Sample.REFERENCES(); without it the update
        // would target an undefined attribute.
        final boolean containsReferences = Arrays.asList(factors).contains(Sample.REFERENCES());
        if (!containsReferences) {
            DialogUtil.showOkDialog("References not defined",
                    "Sample attribute, \"References\" must be defined before Pubmed Ids can be added as references.");
        } else {
            final Optional<ButtonType> result = DialogUtil.showYesNoDialog("Add to references",
                    "Do you want to add this reference to the sample’s References field?");
            // A dismissed dialog gives an empty Optional, which is treated the same as NO.
            if (result.isPresent() && (result.get() == ButtonType.YES)) {
                // The edit and save run later on the Swing event dispatch thread, not on the
                // thread that showed the dialog.
                SwingUtilities.invokeLater(() -> addPubmedId(pubMedId));
            }
        }
    }

    //==================================================================================================================
}
