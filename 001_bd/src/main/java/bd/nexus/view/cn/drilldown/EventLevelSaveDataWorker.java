/*
 * Defines an abstract save worker for event-level data whose result type, VgCommitResult, carries
 * the genome data produced per PersistConverter and, optionally, HRD regions and breakpoints. The
 * constructor only forwards the review privileges, persistence lock and stage semaphore to
 * SaveDataWorker; subclasses supply the actual save work.
 */
package bd.nexus.view.cn.drilldown;

import bd.collections.genome.GenomeData;
import bd.nexus.operations.hrd.HrdRegionsAndBreakpoints;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.SaveDataWorker;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public abstract class EventLevelSaveDataWorker extends SaveDataWorker<EventLevelSaveDataWorker.VgCommitResult>
{
  /**
   * The map is given at construction, while the HRD result is attached afterwards through its
   * setter.
   */
  static class VgCommitResult
  {
    private final Map<PersistConverter, GenomeData> gdMap;
    /**
     * Stays null until setHrdRegionsAndBreakpoints is called; hasHrdRegionsAndBreakpoints tests
     * exactly this.
     */
    private HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints;

    VgCommitResult( Map<PersistConverter, GenomeData> gd )
    {
      // The caller's map is kept by reference, so later changes to it show through getGdMap.
      this.gdMap = gd;
    }

    boolean hasHrdRegionsAndBreakpoints()
    {
      return hrdRegionsAndBreakpoints != null;
    }

    public Map<PersistConverter, GenomeData> getGdMap()
    {
      return gdMap;
    }

    public HrdRegionsAndBreakpoints getHrdRegionsAndBreakpoints()
    {
      return hrdRegionsAndBreakpoints;
    }

    public void setHrdRegionsAndBreakpoints( HrdRegionsAndBreakpoints hrdRegionsAndBreakpoints )
    {
      this.hrdRegionsAndBreakpoints = hrdRegionsAndBreakpoints;
    }

  }

  public EventLevelSaveDataWorker( SampleReviewPrivilegesState privs,
                             ReentrantLock persistanceLock,
                             StageSemaphore stageSemaphore )
  {
    // The lock and semaphore are passed through unchanged, so every worker built from the same
    // instances shares them.
    super( privs, persistanceLock, stageSemaphore );
  }
}
