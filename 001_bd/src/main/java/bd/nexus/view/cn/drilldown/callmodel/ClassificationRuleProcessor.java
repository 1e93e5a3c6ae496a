/*
 * Runs the script of a sample-type rule against one sample's call data on a DtWorker and caches
 * what it returns: classification and note lists indexed by table row, plus maps from UUID to
 * those values for SV event rows. A call to requestData, or an apply from the rule's listener,
 * leads to evaluateRule. Overlapping requests are merged through the busy flag and evalCount. When
 * a run finishes, its callback either starts another run because newer requests arrived, or stores
 * the results, tells every registered column, and refreshes all rows of the model.
 * setSampleCallModel must be called before any evaluation, because evaluateRule and organizeSvMaps
 * both read model.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.query.QueryClient;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.RegionManager;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.eventautomaticclassification.DefaultOverlappingClassificationProducer;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.automaticclassification.DtWorker;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.SwingUtilities;

import lombok.Value;

public class ClassificationRuleProcessor implements RuleProcessor {

  /**
   * Set through setSampleCallModel rather than the constructor, and dereferenced by every
   * evaluation and by organizeSvMaps.
   */
  SampleCallModel model;
  RegionManager regionManager;
  QueryClient queryClient;
  /**
   * These start empty, so the getters return empty results, never null, before the first run
   * finishes and after a failed run.
   */
  List<String> classifications = Collections.emptyList();
  List<String> notes = Collections.emptyList();
  Map<UUID, String> svClassifications = Collections.emptyMap();
  Map<UUID, String> svNotes = Collections.emptyMap();
  SampleTypeModel stm;
  SampleTypeModel.Rule rule;
  SampleInfo sampleInfo;
  Sample sample;
  /**
   * Set to true before evaluation starts rather than after it ends, so requestData(false) does not
   * start a second run while one is still in flight.
   */
  boolean upToDate = false;
  List<AbstractRuleDataColumn> columns = new ArrayList<>();
  private final GenePhenotypeSignificancePanel phenotypePanel;
  private final HPOAccessor hpoAcc;

  public ClassificationRuleProcessor(
      SampleTypeModel stm,
      SampleTypeModel.Rule rule,
      RegionManager regionManager,
      QueryClient queryClient,
      SampleInfo sampleInfo,
      Sample sample,
      GenePhenotypeSignificancePanel phenotypePanel,
      HPOAccessor hpoAcc) {
    this.stm = stm;
    this.regionManager = regionManager;
    this.queryClient = queryClient;
    this.sampleInfo = sampleInfo;
    this.sample = sample;
    this.phenotypePanel = phenotypePanel;
    this.hpoAcc = hpoAcc;
    setRule(rule);
  }

  @Override
  public void addColumn(AbstractRuleDataColumn column) {
    columns.add(column);
  }

  /**
   * busy is true while a worker runs. evalCount counts every evaluateRule call, including calls
   * turned away while busy.
   */
  boolean busy = false;
  int evalCount = 0;

  @Override
  public void requestData(boolean force) {
    if (force) {
      upToDate = false;
    }
    if (!upToDate) {
      upToDate = true;
      evaluateRule();
    }
  }

  @Override
  public void evaluateRule() {
    // The count is taken even when busy, so a finished run can tell that newer calls came in. For
    // example, a run captures 3, two later calls raise evalCount to 5, and on return 3 != 5
    // triggers a rerun.
    final int count = ++evalCount;
    if (busy) { // evalCount incremented so when we get our return,
      // we'll know its time to loop again.
      return;
    }

    busy = true;

    final String ruleName = rule.getRuleName();
    final String scriptSource = rule.getSourceCode();
    long start = System.currentTimeMillis();

    // A null or blank script starts no worker and clears busy again, so later calls can run.
    if (scriptSource != null && !"".equals(scriptSource.trim())) {
      // Columns hear onCompilationStarted here but hear onCompilationDone only when a non-stale
      // run finishes, so one started/done pair can span several stale reruns.
      for (AbstractRuleDataColumn column : columns) {
        column.onCompilationStarted();
      }

      DtWorker.EdtNotifyable finishCallback =
          (boolean success, List<String> classifications, List<String> explanations) -> {
            long end = System.currentTimeMillis();
            System.err.println(rule.getRuleName() + " elapsed " + (end - start) + "ms");
            // asynch callback for handling the algorithm result
            // need to check for stale value
            if (count != evalCount) {
              // The posted task always reruns with the freshest value. Calls that arrive before it
              // runs only bump the counter, so a burst of calls gives one extra run and not one
              // per call.
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  // we need to redo the algorithm with a fresher value
                  busy = false;
                  evaluateRule();
                }
              });
            } else {

              // On failure all four caches are reset to empty, so results from an earlier run are
              // not shown as current.
              if (success) {
                ClassificationRuleProcessor.this.classifications = classifications;
                ClassificationRuleProcessor.this.notes = explanations;

                // The lists are indexed by model row, and organizeSvMaps keys the SV rows by event
                // UUID.
                SvMaps svMaps = organizeSvMaps(classifications, explanations);
                svClassifications = svMaps.getClassifications();
                svNotes = svMaps.getExplanations();
              } else {
                ClassificationRuleProcessor.this.classifications = Collections.emptyList();
                ClassificationRuleProcessor.this.notes = Collections.emptyList();
                svClassifications = Collections.emptyMap();
                svNotes = Collections.emptyMap();
              }

              for (AbstractRuleDataColumn column : columns) {
                column.onCompilationDone();
              }

              // busy is cleared before the refresh, so a call made during the refresh can start a
              // new run.
              busy = false;
              model.fireTableRowsUpdated(0, model.getRowCount() - 1);
            }
          };

      // The worker receives the model's data, every call set, the script and finishCallback, and
      // reports back only through that callback.
      DtWorker worker =
          new DtWorker(
              regionManager,
              model.organism,
              model.getData(),
              model.getCnCalls(),
              model.getSnpCalls(),
              model.getSeqVarEvents(),
              model.getAllSv(),
              ruleName,
              scriptSource,
              stm,
              sampleInfo,
              false,
              new DefaultOverlappingClassificationProducer(sample.name(), queryClient),
              hpoAcc,
              NexusUser.user().remoteKb(),
              phenotypePanel.getSapProvider(),
              finishCallback);

      worker.start();
    } else {
      busy = false;
    }
  }

  @Override
  public SampleTypeModel.Rule getRule() {
    return rule;
  }

  /**
   * Held in a final field so this processor keeps a strong reference to the listener it registers
   * through addWeakApplyListener.
   */
  private final SampleTypeModel.Rule.ApplyListener applyListener =
      new SampleTypeModel.Rule.ApplyListener() {

        @Override
        public void apply() {
          evaluateRule();
        }

        @Override
        public String getName() {
          return sample.getDisplayName();
        }
      };

  private void setRule(SampleTypeModel.Rule rule) {
    this.rule = rule;
    rule.addWeakApplyListener(applyListener);
  }

  @Override
  public void setSampleCallModel(SampleCallModel model) {
    this.model = model;
  }

  @Override
  public List<String> getClassifications() {
    return classifications;
  }

  @Override
  public List<String> getNotes() {
    return notes;
  }

  @Value
  private static class SvMaps {
    private final Map<UUID, String> classifications;
    private final Map<UUID, String> explanations;
  }

  /**
   * Walks rows 0 to getCount()-1 and skips rows that are not SV events. Both lists must have an
   * entry for each such row index. If two rows share a UID, the later row's values win.
   */
  private SvMaps organizeSvMaps(List<String> classifications, List<String> explanations) {
    Map<UUID, String> newClassifications = new HashMap<>();
    Map<UUID, String> newExplanations = new HashMap<>();
    for (int row = 0; row < model.getCount(); row++) {
      if (!model.isSvEvent(row)) {
        continue;
      }

      SvEventDetails svDet = model.getSvEvent(row);
      UUID uuid = svDet.getUid();

      newClassifications.put(uuid, classifications.get(row));
      newExplanations.put(uuid, explanations.get(row));
    }

    return new SvMaps(newClassifications, newExplanations);
  }

  /**
   * Returns null for an unknown UUID, including before any run has finished.
   */
  @Override
  public String getSvClassification(UUID uuid) {
    return svClassifications.get(uuid);
  }

  @Override
  public String getSvNotes(UUID uuid) {
    return svNotes.get(uuid);
  }
}
