/*
 * Takes interpretation text submitted from a knowledge-base form and adds it to the event's
 * details. It then queues a commit of the matching interpretation module through the persistence
 * manager and redraws the variant section through the supplied refresher. isEnabled allows
 * submission only while the user holds the edit lock and may edit events.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CN_VARIANT_INTERPRETAION$;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.ResultSubmitter;
import bd.nexus.view.cn.drilldown.SNP_VARIANT_INTERPRETAION$;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class AddInterpretationToEventSubmitter<T extends EventDetails> implements ResultSubmitter<String> {
    private final T details;

    private final PersistenceManager persistenceManager;
    private final static String name = "Add Interpretation";

    private final SampleReviewPrivilegesState lockEditPrivs;
    private final Consumer<T> variantSectionRefresher;

    AddInterpretationToEventSubmitter(T details, SampleReviewPrivilegesState lockEditPrivs, PersistenceManager persistenceManager, Consumer<T> variantSectionRefresher) {
        this.lockEditPrivs = lockEditPrivs;
        this.details = details;
        this.persistenceManager = persistenceManager;
        this.variantSectionRefresher = variantSectionRefresher;
    }

    public boolean isEnabled() {
        return this.lockEditPrivs.canEditEvents() && this.lockEditPrivs.isLockedForEditByMe();
    }

    /**
     * The module committed depends on the call type: CN and SNP each have their own. Any other
     * call type commits nothing.
     */
    private void saveInterpretation() {
        CallDetails.CallType callType = this.details.getCallType();
        if (callType == CallDetails.CallType.CN) {
            this.persistenceManager.commit(
                    Collections.singleton(CN_VARIANT_INTERPRETAION$.MODULE$),
                    Collections.emptySet());

        } else if (callType == CallDetails.CallType.SNP) {
            this.persistenceManager.commit(
                    Collections.singleton(SNP_VARIANT_INTERPRETAION$.MODULE$),
                    Collections.emptySet());

        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void onSubmit(String interpretation) {
        // Empty text is ignored. Because the commit is only queued on the Swing thread, the
        // refresher can run before it finishes; it still shows the new interpretation, since the
        // details were updated in memory first.
        if (!interpretation.isEmpty()) {
            this.details.addVariantInterpretation(interpretation);
            SwingUtilities.invokeLater(this::saveInterpretation);
            this.variantSectionRefresher.accept(this.details);
        }
    }
}
