/*
 * Coordinates edits to a sample's call data and keeps storage, table views and listeners in step.
 * Mutators first change the master SampleCallData, then move any calls the change reports as
 * removed into the deleted-call data with a reason, commit the affected call types through the
 * PersistenceManager, reset parent-of-origin probe colours, notify the live table model and the
 * registered listeners, and for some edits rerun rules. Two SampleCallModel views wrap the live
 * and the deleted data, and the rule dispatcher is bound to the live one. Read methods delegate to
 * the current master data, which setData can replace.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

/**
 * Interface between Sample CN data model for table and the rest of drilldown application
 */
public class CallDataController {

  /**
   * Minimum probe count passed to addNewCall for every call created by addUpdCalls.
   */
  private static final int UPD_AOH_MIN_PROBE_COUNT = 10;

  /**
   * The table model view on the data.
   */
  private final SampleCallModel callTableModel;

  /**
   * Table model view on the calls that were deleted from the main data model.
   */
  private final SampleCallModel deletedCallTableModel;

  private final PersistenceManager persistenceManager;
  private final OrganismInfo organism;
  private final RuleDispatcher ruleDispatcher;
  /**
   * "Master" data of sample CN data.
   */
  private SampleCallData data;

  /**
   * Data for deleted calls.
   */
  private final DeletedCallData deletedData;

  /**
   * Data for SV calls
   */
  private final SvSampleCallData svData;
  /**
   * Listeners are kept in an ArrayList, so they are notified in the order added, and a listener
   * added twice is called twice.
   */
  private final List<TranscriptSelectionListener> transcriptSelectionListeners;
  private final List<CallDataListener> callDataListeners;

  /**
   * Both table models get the same sample, type model, organism and sample info but wrap different
   * data, and both receive this controller.
   */
  public CallDataController(SampleCallData data,
                            DeletedCallData deletedData,
                            SvSampleCallData svData,
                            PersistenceManager persistenceManager,
                            Sample sample,
                            SampleTypeModel stm,
                            OrganismInfo organism,
                            SampleInfo sampleInfo,
                            RuleDispatcher ruleDispatcher,
                            boolean includeInheritanceColumns) {
    this.organism = organism;
    callTableModel = new SampleCallModel(this, data, sample, stm, organism, sampleInfo, includeInheritanceColumns);
    deletedCallTableModel = new SampleCallModel(this, deletedData, sample, stm, organism, sampleInfo, includeInheritanceColumns);
    this.persistenceManager = persistenceManager;
    this.data = data;
    this.deletedData = deletedData;
    this.svData = svData;
    this.ruleDispatcher = ruleDispatcher;
    // Rules dispatched later run against the live call model, not the deleted one.
    this.ruleDispatcher.setSampleCallModel(callTableModel);

    transcriptSelectionListeners = new ArrayList<>();
    callDataListeners = new ArrayList<>();
  }

  /**
   * Only the live data and its table model are replaced; deletedData and the deleted model stay as
   * they were. Listeners get an all-changed event because row indexes from before the swap no
   * longer apply.
   */
  public void setData(SampleCallData data) {
    this.data = data;
    callTableModel.setData(data);
    fireCallDataAllChanged();
  }

  public SampleCallModel getCallTableModel() {
    return callTableModel;
  }

  public SampleCallModel getDeletedCallTableModel() {
    return deletedCallTableModel;
  }

  public OrganismInfo getOrganism() {
    return organism;
  }

  /**
   * Commits each call type once. Types seen only among removed calls are committed with an empty
   * chromosome set.
   */
  private void persistCalls(SampleCallData.Change change) {
    changedChrsByCallType(change).forEach(this::persistCalls);
  }

  /**
   * Only CN and SNP lead to a commit; any other type, such as SEQVAR, is silently ignored.
   */
  private void persistCalls(CallDetails.CallType callType, Set<String> notifyChangedChrs) {
    if (callType == CallDetails.CallType.CN) {
      persistenceManager.commitCalls(notifyChangedChrs);
    } else if (callType == CallDetails.CallType.SNP) {
      persistenceManager.commitSnpCalls(notifyChangedChrs);
    }
  }

  /**
   * Removed calls add only their type. Modified and added calls also add their chromosome name.
   * Example: removing a CN call on chromosome A and modifying an SNP call on chromosome B gives
   * {CN: {}, SNP: {B}}.
   */
  private EnumMap<CallDetails.CallType, Set<String>> changedChrsByCallType(SampleCallData.Change change) {
    EnumMap<CallDetails.CallType, Set<String>> changedTypesChrs = new EnumMap<>(CallDetails.CallType.class);
    change.removed.values().forEach(det ->
      changedTypesChrs.computeIfAbsent(det.callType, ct -> new HashSet<>()));
    // Modified and added entries are indexes looked up in the current data, so this must run after
    // the data has been changed.
    Stream.concat(change.modified.stream(), change.added.stream())
      .map(data::getDetail)
      .forEach(det -> changedTypesChrs.computeIfAbsent(det.callType, ct -> new HashSet<>()).add(det.region.chromName()));
    return changedTypesChrs;
  }

  /**
   * Any call type not listed here throws IllegalStateException, so a new CallType value must be
   * handled in this switch.
   */
  private void persistAuditsAndClassifications(CallDetails.CallType callType) {
    switch (callType) {
      case CN:
        persistenceManager.saveAuditsAndClassifications(CallDetails.CallType.CN);
        break;
      case SNP:
        persistenceManager.saveAuditsAndClassifications(CallDetails.CallType.SNP);
        break;
      case SEQVAR:
        // nothing is persisted here for sequence variants
        break;
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Appends each removed call at the end of the deleted data, using the current count as the
   * index, tagged with the reason. It returns a Change holding only the indexes the deleted data
   * reports as added. That Change becomes the deleted-data half of the listener event. When
   * nothing was removed, the result has an empty added set.
   */
  private SampleCallData.Change auditLogForDeleteRegion(SampleCallData.Change change, String reason) {
    Set<Integer> allAddIndexes = new HashSet<>();
    for (CallDetails removedDetails: change.removed.values()) {
      SampleCallData.Change added = deletedData.addDetail(deletedData.getDetailCount(), removedDetails, reason);
      allAddIndexes.addAll(added.added);
    }
    //forward call for audit log changes to all change listeners (for UI update)
    return SampleCallData.Change.addedIndexes(allAddIndexes);
  }

  /**
   * The detail is read before modifying it so that the probe-colour reset uses the old type, value
   * and region. The order is persist, reset colours, notify, then rerun rules on the same change.
   */
  public void modifyCallValue(int row, int newValue) {
    CallDetails modifiedDetails = data.getDetail(row);
    SampleCallData.Change change = data.modifyCallValue(row, newValue);
    persistCalls(change);
    callTableModel.resetParentOfOriginProbeColors(modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
    ruleDispatcher.runRulesForDataChange(change);
  }

  /**
   * The call's type is committed with an empty chromosome set. Probe colours are not reset and
   * rules are not run.
   */
  public void modifyMosaic(int row, MosaicCallValue newMosaic) {
    CallDetails modifiedDetails = data.getDetail(row);
    SampleCallData.Change change = data.modifyMosaic(row, newMosaic);
    persistCalls(modifiedDetails.callType, Collections.emptySet());
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Persists and resets colours like modifyCallValue but does not run the rule dispatcher.
   */
  public void modifyCallValueAndMosaic(int row, int newValue, MosaicCallValue newMosaic) {
    CallDetails modifiedDetails = data.getDetail(row);
    SampleCallData.Change change = data.modifyCallValueAndMosaic(row, newValue, newMosaic);
    persistCalls(change);
    callTableModel.resetParentOfOriginProbeColors(modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Saved through saveAberrantAndAudits for the call's type, not through the commit path.
   */
  public void modifyAberrantCellFraction(int rowIndex, Double newFraction) {
    CallDetails modifiedDetails = data.getDetail(rowIndex);
    SampleCallData.Change change = data.modifyAberrantCellFraction(rowIndex, newFraction);
    persistenceManager.saveAberrantAndAudits(modifiedDetails.callType);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Any calls the region change reports as removed are logged into the deleted data as "while
   * resizing region". Listeners receive both changes, and rules then run on the live change.
   */
  public void modifyCallRegion(int rowIndex, double newStart, double newEnd) {
    CallDetails modifiedDetails = data.getDetail(rowIndex);
    SampleCallData.Change change = data.modifyCallRegion(rowIndex, newStart, newEnd);
    SampleCallData.Change delChange = auditLogForDeleteRegion(change, "while resizing region");
    persistCalls(change);
    callTableModel.resetParentOfOriginProbeColors(modifiedDetails.callType, modifiedDetails.value, modifiedDetails.region);
    fireCallDataChanged(change, delChange);
    ruleDispatcher.runRulesForDataChange(change);
  }

  /**
   * Call types are gathered from the removed details and from the modified and added rows. The
   * rows are read after removal, so their indexes refer to the updated data. CN and SNP are then
   * each committed at most once, with an empty chromosome set.
   */
  public void deleteIndexes(int... rowIndexes) {
    SampleCallData.Change change = data.removeDetails(rowIndexes);
    Set<CallDetails.CallType> changedTypes = change.removed.values().stream()
      .map(det -> det.callType).collect(Collectors.toSet());
    Stream.concat(change.modified.stream(), change.added.stream())
      .forEach(i -> changedTypes.add(data.getDetail(i).callType));
    SampleCallData.Change delChange = auditLogForDeleteRegion(change, "manually");
    if (changedTypes.contains(CallDetails.CallType.CN)) {
      persistCalls(CallDetails.CallType.CN, Collections.emptySet());
    }
    if (changedTypes.contains(CallDetails.CallType.SNP)) {
      persistCalls(CallDetails.CallType.SNP, Collections.emptySet());
    }
    // Colours are reset from the removed details because those rows no longer exist in the data.
    for (CallDetails details: change.removed.values()) {
      callTableModel.resetParentOfOriginProbeColors(details.callType, details.value, details.region);
    }
    fireCallDataChanged(change, delChange);
  }

  /**
   * Interpretations are saved with no call type argument, unlike the other per-row edits.
   */
  public void modifyAcmgInterpretations(int rowIndex, AcmgInterpretation newInterpretation) {
    SampleCallData.Change change = data.modifyAcmg(rowIndex, newInterpretation);
    persistenceManager.saveAcmgInterpretationsAndAudit();
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  public void modifyRelevantGenes(int rowIndex, String relevantGenes) {
    CallDetails detail = data.getDetail(rowIndex);
    SampleCallData.Change change = data.modifyRelevantGenes(rowIndex, relevantGenes);
    persistenceManager.saveRelevantGenesAndAudit(detail.callType);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * For SV event rows the mark changes only in memory; other rows save marked events for their own
   * call type.
   */
  public void modifyEventMarked(int rowIndex, boolean mark) {
    SampleCallData.Change change = data.modifyMarkedEvent(rowIndex, mark);
    if (!isSvEvent(rowIndex)) {
      CallDetails detail = data.getDetail(rowIndex);
      persistenceManager.saveMarkedEventsAndAudit(detail.callType);
    }
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Indexes at or past the call-detail count are filtered out before lookup, so only call details
   * decide which types are saved. Example: with 5 call details and indexes [2, 7], only row 2 is
   * examined. If no CN or SNP row is found, an empty set is passed to saveMarkedEventsAndAudit.
   */
  public void bulkModifyEventMarked(List<Integer> modelIndexes, boolean mark) {
    SampleCallData.Change change = data.modifyMarkedEvents(modelIndexes, mark);
    EnumSet<CallDetails.CallType> changedTypes = EnumSet.noneOf(CallDetails.CallType.class);
    if (modelIndexes.stream().filter(i -> i < getCallDetailsCount())
        .map(data::getDetail)
        .anyMatch(det -> det.callType == CallDetails.CallType.CN)) {
      changedTypes.add(CallDetails.CallType.CN);
    }
    if (modelIndexes.stream().filter(i -> i < getCallDetailsCount())
        .map(data::getDetail)
        .anyMatch(det -> det.callType == CallDetails.CallType.SNP)) {
      changedTypes.add(CallDetails.CallType.SNP);
    }
    persistenceManager.saveMarkedEventsAndAudit(changedTypes);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * SV event rows are skipped for persistence, as in modifyEventMarked.
   */
  public void updateClassification(int rowIndex, String value) {
    SampleCallData.Change change = data.modifyClassification(rowIndex, value);
    if (!isSvEvent(rowIndex)) {
      CallDetails detail = data.getDetail(rowIndex);
      persistAuditsAndClassifications(detail.callType);
    }
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Unlike updateClassification, this method has no SV check, so persistAuditsAndClassifications
   * receives the row's call type directly.
   */
  void updateDtClassification(int rowIndex, String value, String explanation) {
    CallDetails detail = data.getDetail(rowIndex);
    SampleCallData.Change change = data.modifyDtClassification(rowIndex, value, explanation);
    persistAuditsAndClassifications(detail.callType);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * The listener change is built here from the row index alone; nothing is persisted.
   */
  public void notesChanged(int rowIndex) {
    data.notesChanged(rowIndex);
    fireCallDataChanged(SampleCallData.Change.modifiedIndex(rowIndex), SampleCallData.Change.EMPTY_CHANGE);
  }

  public void variantInterpretationChanged(int rowIndex) {
    data.variantInterpretationChanged(rowIndex);
    fireCallDataChanged(SampleCallData.Change.modifiedIndex(rowIndex), SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Only transcript listeners are told; call data listeners and the table model are not notified.
   */
  public void transcriptSelectionChanged(CallDetails callDetails) {
    for (TranscriptSelectionListener listener: transcriptSelectionListeners) {
      listener.transcriptSelectionChanged(callDetails);
    }
  }

  public void dataColumnChanged() {
    fireCallDataAllChanged();
  }

  /**
   * Calls that the new call displaces are logged as deleted "while adding new call" before the
   * commit. Rules then run on the change.
   */
  public void addCall(CallDetails.CallType callType, ValuedRegion<Integer> call) {
    SampleCallData.Change change = data.addNewCall(callType, call);
    SampleCallData.Change delChange = auditLogForDeleteRegion(change, "while adding new call");
    persistCalls(change);
    fireCallDataChanged(change, delChange);
    ruleDispatcher.runRulesForDataChange(change);
  }

  /**
   * calls and parentOfOrigins are parallel lists, so parentOfOrigins needs at least calls.size()
   * entries or get(i) throws. Each call is added as SNP with the UPD probe minimum. The
   * deleted-data changes are discarded. The loop ends with one UPD commit for every touched
   * chromosome and one all-changed event instead of per-call events.
   */
  public void addUpdCalls(ValuedRegionList<Integer> calls,
                          List<ParentOfOrigin> parentOfOrigins,
                          String fatherName,
                          String motherName) {
    Set<String> changedChrs = new HashSet<>();
    for (int i = 0; i < calls.size(); i++) {
      ValuedRegion<Integer> call = calls.get(i);
      SampleCallData.Change change = data.addNewCall(CallDetails.CallType.SNP, call, UPD_AOH_MIN_PROBE_COUNT, "generated by UPD detection algorithm");
      for (Integer detIndex: change.added) {
        CallDetails det = data.getDetail(detIndex);
        // Among the rows reported as added, only the one matching the input call's region and
        // value gets the parent of origin; other added rows keep theirs.
        if (det.region.equals(call.getRegion()) && det.value == call.getValue()) {
          det.setParentOfOrigin(parentOfOrigins.get(i));
        }
      }
      auditLogForDeleteRegion(change, "while adding new call");
      changedChrs.add(call.getRegion().chromName());
    }
    persistenceManager.commitUpdCalls(changedChrs, fatherName, motherName);
    fireCallDataAllChanged();
  }

  /**
   * Removed calls go to deleted data as "while removing region", and their probe colours are
   * reset.
   */
  public void deleteRegion(CallDetails.CallType callType, ChromosomeRegion reg) {
    SampleCallData.Change change = data.deleteRegion(callType, reg);
    SampleCallData.Change delChange = auditLogForDeleteRegion(change, "while removing region");
    persistCalls(change);
    for (CallDetails details: change.removed.values()) {
      callTableModel.resetParentOfOriginProbeColors(details.callType, details.value, details.region);
    }
    fireCallDataChanged(change, delChange);
  }

  /**
   * Nothing is persisted or logged as deleted; only the table and listeners are notified.
   */
  public void addSeqVarEvent(IAEVariant markerVariant,
                             Sample sample,
                             ChromosomeRegion callRegion,
                             int callValue,
                             IAEVariant variant) {
    SampleCallData.Change change = data.addSeqVarEvent(markerVariant, sample, callRegion, callValue, variant);
    fireCallDataChanged(change, SampleCallData.Change.EMPTY_CHANGE);
  }

  /**
   * Rows are first removed from the deleted data, and listeners are told with that as the
   * deleted-data change. Each removed detail is then restored into the master data. Calls the
   * restore displaces go back into deleted data as "restoring", with one notification per restored
   * call. CN and SNP are committed after the loop, only for the chromosomes of the restored calls.
   */
  public void restoreEvents(int[] rowIndexes) {
    SampleCallData.Change deletedChange = deletedData.removeDetails(rowIndexes);
    EnumMap<CallDetails.CallType, Set<String>> changedTypesChrs = new EnumMap<>(CallDetails.CallType.class);
    fireCallDataChanged(SampleCallData.Change.EMPTY_CHANGE, deletedChange);
    for (CallDetails det: deletedChange.removed.values()) {
      SampleCallData.Change restoreChange = data.restoreCallFromDetail(det);
      SampleCallData.Change restoreClearDeleteChange = auditLogForDeleteRegion(restoreChange, "restoring");
      fireCallDataChanged(restoreChange, restoreClearDeleteChange);
      changedTypesChrs.computeIfAbsent(det.callType, po -> new HashSet<>()).add(det.region.chromName());
    }
    if (changedTypesChrs.containsKey(CallDetails.CallType.CN)) {
      persistCalls(CallDetails.CallType.CN, changedTypesChrs.get(CallDetails.CallType.CN));
    }
    if (changedTypesChrs.containsKey(CallDetails.CallType.SNP)) {
      persistCalls(CallDetails.CallType.SNP, changedTypesChrs.get(CallDetails.CallType.SNP));
    }
  }

  public int getRow(CallDetails.CallType callType, ValuedRegion<Integer> call) {
    return data.getRow(callType, call);
  }

  public CallDetails getDetail(int row) {
    return data.getDetail(row);
  }

  public int getCallDetailsCount() {
    return data.getDetailCount();
  }

  public boolean isSvEvent(int rowIndex) {
    return data.isSvEvent(rowIndex);
  }

  public SvEventDetails getSvEvent(int index) {
    return data.getSvEvent(index);
  }

  public EventDetails getEventDetail(int index) {
    return data.getEventDetail(index);
  }

  public int getCount() {
    return data.getCount();
  }

  public Optional<Map.Entry<Integer, CallDetails>> findCallByRegion(CallDetails.CallType callType, ChromosomeRegion reg) {
    return data.findCallByRegion(callType, reg);
  }

  public Optional<Pair<Integer, SvEventDetails>> findSvCallById(UUID svEventId) {
    return data.findSvCallById(svEventId);
  }

  void addTranscriptSelectionChangedListener(TranscriptSelectionListener listener) {
    transcriptSelectionListeners.add(listener);
  }

  public void addCallDataListener(CallDataListener listener) {
    callDataListeners.add(listener);
  }

  public boolean hasSvData() {
    return svData.hasData();
  }

  public SvSampleCallData getSvData() {
    return svData;
  }

  /**
   * Only the live table model gets fine-grained table events. The deleted-data change reaches
   * listeners only through the event.
   */
  private void fireCallDataChanged(SampleCallData.Change change, SampleCallData.Change delChange) {
    callTableModel.fireTableEventsForChange(change);
    fireCallDataChanged(CallDataChangeEvent.some(change, delChange));
  }

  /**
   * Forces a full refresh of the live table before telling listeners everything changed.
   */
  private void fireCallDataAllChanged() {
    callTableModel.fireTableDataChanged();
    fireCallDataChanged(CallDataChangeEvent.all());
  }

  private void fireCallDataChanged(CallDataChangeEvent event) {
    callDataListeners.forEach(l -> l.callDataChanged(event));
  }

  /**
   * Registered through addTranscriptSelectionChangedListener and called by
   * transcriptSelectionChanged.
   */
  interface TranscriptSelectionListener {
    void transcriptSelectionChanged(CallDetails callDetails);
  }

}
