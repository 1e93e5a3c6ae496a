/*
 * Swing action that asks for a yes/no warning, then runs a UPD segmentation on a background worker
 * and stores the surviving calls through the call data controller. setUpdAnalysis must supply the
 * analysis, call data and parent-of-origin helper before the action fires, since the worker and
 * the result handling read all three. Segmented calls go through extractNonAutozygousUpdCalls,
 * which drops iso calls without a significant parent ratio, then to addUpdCalls, and finally the
 * non-UPD SNP details go to populateParentOfOrigin. The action disables itself when a run starts,
 * and updDone records that results were stored.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.lockedit.WorkerStartAndDoneListener;
import bd.nexus.view.cn.drilldown.parentalanalysis.BayesianParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginEventType;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdState;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.ui.DialogUtil;
import legacy.bd.util.Pair;

public class UpdAnalysisAction extends AbstractAction {
    private UpdAnalysis updAnalysis;
    /**
     * Set true once results are stored. Setting it true also disables the action, while setting it
     * false leaves the enabled state unchanged.
     */
    private boolean updDone;
    private final CallDataController callDataController;
    private SampleCallData callData;
    private ParentOfOriginUserInteraction poui;
    private final WorkerStartAndDoneListener workerListener;

    public UpdAnalysisAction(final CallDataController callDataController, final WorkerStartAndDoneListener workerListener) {
        super(I18nNavigationBarLabels.translate("Check for UPD"));
        this.callDataController = callDataController;
        this.workerListener = workerListener;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // The event source must be a Component for this cast to succeed.
        final Window topAncestor = SwingUtilities.getWindowAncestor((Component)actionEvent.getSource());
        final String warningMessage = "Some existing AOH and Allelic Imbalance events and any associated notes and classifications \n" +
                "might be deleted and replaced with isoUPD calls.\n" +
                "Do you want to proceed?";
        final int option = JOptionPane.showConfirmDialog(topAncestor, warningMessage, "Warning", JOptionPane.YES_NO_OPTION);
        // Any answer but Yes, including closing the dialog, skips the analysis.
        if(option == JOptionPane.YES_OPTION) {
            runUpdAnalysis(topAncestor);
        }
    }

    public void setUpdAnalysis(final UpdAnalysis analysis, final SampleCallData callData, final ParentOfOriginUserInteraction poui) {
        this.updAnalysis = analysis;
        this.callData = callData;
        this.poui = poui;
    }

    public boolean isUpdDone() {
        return updDone;
    }

    public void setUpdDone(final boolean enabled) {
        updDone = enabled;
        if(updDone) {
            setEnabled(false);
        }
    }

    boolean hasUpdAnalysis() {
        return updAnalysis != null;
    }

    private void runUpdAnalysis(final Window topAncestor) {
        // The listener is told a worker started, and both use and failed signal done, so each
        // start is paired with exactly one done.
        workerListener.signalWorkerStart();
        setEnabled(false);
        new BdProgresslessWorker<ValuedRegionList<UpdState>>() {
            @Override
            protected ValuedRegionList<UpdState> build() {
                return updAnalysis.segment();
            }

            @Override
            protected void use(final ValuedRegionList<UpdState> calls) {
                // Done is signalled before the results are stored and shown.
                workerListener.signalWorkerDone();

                final ValuedRegionList<Integer> filteredCalls = storeUpdResults(calls);
                setUpdDone(true);
                if (!filteredCalls.isEmpty()) {
                    final StringBuilder message = new StringBuilder();
                    for (final ValuedRegion<Integer> vr : filteredCalls) {
                        message.append(vr.getRegion().toString());
                        message.append(": ");
                        // Each dialog line reads as region, a colon, then the event type decoded
                        // from the stored SNP value.
                        message.append(ParentOfOriginEventType.valueOfSnpValue(vr.getValue()));
                        message.append("\n");
                    }

                    DialogUtil.displayMessageDialog(topAncestor, "", message.toString(), "UPD Calls");
                } else {
                    JOptionPane.showMessageDialog(topAncestor, "No UPD events were detected.", "UPD Calls", JOptionPane.INFORMATION_MESSAGE);
                }
            }

            @Override
            protected void failed(final RuntimeException rte) {
                workerListener.signalWorkerDone();
            }
        }.start();
    }

    /**
     * Stores the filtered calls with their parent of origin and the analysis's father and mother,
     * then refreshes parent of origin for the remaining SNP calls. It returns only the calls that
     * survived filtering, which the caller shows to the user.
     */
    private ValuedRegionList<Integer> storeUpdResults(final ValuedRegionList<UpdState> updStateCalls) {
        Pair<ValuedRegionList<Integer>, List<ParentOfOrigin>> filteredUpdCalls = extractNonAutozygousUpdCalls(updStateCalls);
        final ValuedRegionList<Integer> filteredUpdSnpValCalls = filteredUpdCalls.first;
        final List<ParentOfOrigin> parentOfOrigins = filteredUpdCalls.second;
        callDataController.addUpdCalls(filteredUpdSnpValCalls, parentOfOrigins, updAnalysis.getFather(), updAnalysis.getMother());

        final List<CallDetails> nonUpdSnpDetails = findNonUpdSnpCallDetails();
        // Only the non-UPD SNP details are passed; the other two arguments are empty lists.
        poui.populateParentOfOrigin(Collections.emptyList(), nonUpdSnpDetails, Collections.emptyList());

        return filteredUpdSnpValCalls;
    }

    /**
     * Converts each call's UpdState to its SNP constant and computes its parent of origin. A call
     * is kept when its event type is not iso, or when its parent ratio is significant. Example: an
     * iso call with an insignificant ratio is dropped, while a non-iso call is kept whatever its
     * ratio. Both returned lists are appended together, so they stay index-aligned.
     */
    private Pair<ValuedRegionList<Integer>, List<ParentOfOrigin>> extractNonAutozygousUpdCalls(final ValuedRegionList<UpdState> updStateCalls) {
        // The builder is sized to the input count, an upper bound since filtering only removes
        // calls.
        final ValuedRegionListBuilder<Integer> filteredUpdSnpValBuilder = ValuedRegionLists.create(updStateCalls.getOrganism(), updStateCalls.size());
        final List<ParentOfOrigin> parentOfOrigins = new ArrayList<>(updStateCalls.size());
        for (final ValuedRegion<UpdState> updStateCall : updStateCalls) {
            final ChromosomeRegion callRegion = updStateCall.getRegion();
            final int updSnpVal = updStateCall.getValue().snpConstant;
            final ValuedRegion<Integer> updSnpValCall = ValuedRegions.create(callRegion, updSnpVal);
            final BayesianParentOfOrigin parentOfOrigin = poui.calculateUpdParentOfOrigin(updSnpValCall);
            final ParentOfOriginEventType eventType = ParentOfOriginEventType.valueOfSnpValue(updSnpVal);
            if (!eventType.isIso() || parentOfOrigin.isRatioSignificant()) {
                filteredUpdSnpValBuilder.add(updSnpValCall);
                parentOfOrigins.add(parentOfOrigin);
            }
        }
        return new Pair<>(filteredUpdSnpValBuilder.extract(), parentOfOrigins);
    }

    /**
     * Scans every detail index of the call data and keeps SNP calls whose value is not a UPD code.
     * This list then includes any details added by addUpdCalls.
     */
    private List<CallDetails> findNonUpdSnpCallDetails() {
        return IntStream.range(0, callData.getDetailCount())
                .mapToObj(callData::getDetail)
                .filter(d -> d.callType == CallDetails.CallType.SNP && !SNPSegConstants.isUpd(d.value))
                .collect(Collectors.toList());
    }
}
