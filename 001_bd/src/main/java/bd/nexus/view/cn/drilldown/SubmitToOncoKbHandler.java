/*
 * Supplies the oncology knowledge-base side of the submission flow. It searches existing oncology
 * CNV events overlapping a region for the base class's similarity check, and it builds the dialog
 * that submits a new oncology event. The DTO is prefilled from the organism, sample and call
 * details, and the submitter sends it to the KB marked for review.
 */
package bd.nexus.view.cn.drilldown;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.OncologyDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbSubmissionDtoFactory;
import bd.nexus.view.cn.drilldown.kb.OncologyKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.OncologySeqVarKbSubmissionPane;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

import org.jetbrains.annotations.NotNull;

public class SubmitToOncoKbHandler extends SubmitToKbHandler
{

    public SubmitToOncoKbHandler(
        CallDetails callDetails,
        OrganismInfo organism,
        SampleInfo sampleInfo,
        SampleTypeModel sampleType,
        HPOAccessor acc,
        Window window,
        SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
        RemoteKb remoteKb,
        TracksController tracksController
    ) {
        super(callDetails, organism, sampleInfo, sampleType, acc, window, sampleLinkHandler, remoteKb, tracksController);
    }

    /**
     * Maps each overlapping oncology CNV event to a start/end pair. The threshold is applied
     * later, by the base class's scoring.
     */
    @Override
    List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end) {
        List<Pair<Integer, Integer>> overlapRegions = new ArrayList<>();
        for (OncologyDto i : remoteKb.searchOverlappingOncologyEvents(
                build,
                EventKind.CNV,
                chromName,
                start,
                end
        )) {
            overlapRegions.add(new Pair<>(i.getStart(), i.getEnd()));
        }

        return overlapRegions;
    }

    @Override
    JFXSubmitDialog createSubmitDialog() {
        OncologyKbSubmissionPane pane = getKbSubmissionPane();
        HBox submissionUI = pane.build();
        OncologyDto dto = pane.getDtoProperties().getModel();
        // The lambda captures dto, so putOncologyEvent sends the object taken from the pane's
        // properties model when the dialog was built.
        Runnable submitRequestToKb = () -> {
            remoteKb.putOncologyEvent(dto);
        };
        // Passes along the pane's canSubmit value, the tracks controller and the TO_BE_REVIEWED
        // status with the submit action.
        KbEventSubmitter<OncologyDto> kbEventSubmitter = new KbEventSubmitter<>(
                pane.getDtoProperties(),
                pane.canSubmit(),
                submitRequestToKb,
                tracksController,
                dto.getEventKind(),
                ApprovalStatus.TO_BE_REVIEWED
        );
        return new JFXSubmitDialog(pane.getWindowTitle(), submissionUI, pane.getAuditForm(), kbEventSubmitter);
    }

    @NotNull
    private OncologyKbSubmissionPane getKbSubmissionPane() {
        KbSubmissionDtoFactory dtoFactory = new KbSubmissionDtoFactory();
        // Unlike the constitutional DTO, this one is built without the HPO accessor.
        OncologyDto dto = dtoFactory.createOncologyDto(organism, sampleInfo, callDetails);

        // SEQVAR calls get the sequence-variant pane; all other call types get the plain oncology
        // pane.
        return callDetails.callType == CallDetails.CallType.SEQVAR
                ? new OncologySeqVarKbSubmissionPane(organism, sampleLinkHandler, dto)
                : new OncologyKbSubmissionPane(organism, sampleLinkHandler, dto);
    }
}
