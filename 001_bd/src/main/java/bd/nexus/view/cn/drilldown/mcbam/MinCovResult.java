/*
 * Immutable pair of a minimum read depth and per-threshold counts; the count array is stored and
 * returned as given, without copying.
 */
package bd.nexus.view.cn.drilldown.mcbam;

public class MinCovResult
{
  private final int minimumReadDepth;
  private final int[] depthThresholdCounts;
  
  MinCovResult(int minimumReadDepth, int[] depthThresholdCounts)
  {
    this.minimumReadDepth = minimumReadDepth;
    this.depthThresholdCounts = depthThresholdCounts;
  }
  
  public int getMinimumReadDepth()
  {
    return minimumReadDepth;
  }
  
  public int[] getDepthThresholdCounts()
  {
    return depthThresholdCounts;
  }
}
