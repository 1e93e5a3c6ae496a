/*
 * Supplies the constitutional knowledge-base side of the submission flow: it finds existing
 * constitutional CNV events that overlap a region, and it builds the dialog that submits a new
 * constitutional event. The base class calls getOverlapRegions during its overlap check for CN
 * calls and calls createSubmitDialog whenever a dialog is to be shown. The submitter sends the DTO
 * taken from the pane's properties model to the KB as an event awaiting review.
 */
package bd.nexus.view.cn.drilldown;

import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.dto.ConstitutionalDto;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.ConstitutionalSeqVarKbSubmissionPane;
import bd.nexus.view.cn.drilldown.kb.KbEventSubmitter;
import bd.nexus.view.cn.drilldown.kb.KbSubmissionDtoFactory;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.HBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

import org.jetbrains.annotations.NotNull;

public class SubmitToConstKbHandler extends SubmitToKbHandler
{

    public SubmitToConstKbHandler(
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
     * Queries the remote KB for constitutional CNV events overlapping start..end on the given
     * build and chromosome, and keeps only each event's start and end as a pair. No filtering
     * happens here; the base class scores these pairs against the call's region.
     */
    @Override
    List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end) {
        List<Pair<Integer, Integer>> overlapRegions = new ArrayList<>();
        for (ConstitutionalDto i : remoteKb.searchOverlappingConstitutionalEvents(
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
        ConstitutionalKbSubmissionPane pane = getKbSubmissionPane();
        HBox submissionUI = pane.build();
        ConstitutionalDto dto = pane.getDtoProperties().getModel();
        // The lambda captures dto, so putConstitutionalEvent receives the object fetched from the
        // pane's model when this dialog was built.
        Runnable submitRequestToKb = () -> {
            remoteKb.putConstitutionalEvent(dto);
        };
        // New submissions carry the TO_BE_REVIEWED status. The event kind comes from the DTO built
        // for this call, and the pane's canSubmit value is passed through unchanged.
        KbEventSubmitter<ConstitutionalDto> kbEventSubmitter = new KbEventSubmitter<>(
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
    private ConstitutionalKbSubmissionPane getKbSubmissionPane() {
        KbSubmissionDtoFactory dtoFactory = new KbSubmissionDtoFactory();
        // The DTO is prefilled from the HPO accessor, organism, sample and call details before any
        // pane sees it.
        ConstitutionalDto dto = dtoFactory.createConstitutionalDto(acc, organism, sampleInfo, callDetails);

        // SEQVAR calls get the sequence-variant pane; every other call type, CN included, gets the
        // plain constitutional pane.
        return callDetails.callType == CallDetails.CallType.SEQVAR
                ? new ConstitutionalSeqVarKbSubmissionPane(sampleType, organism, acc, sampleLinkHandler, dto)
                : new ConstitutionalKbSubmissionPane(sampleType, organism, acc, sampleLinkHandler, dto);
    }
}
