package bd.nexus.view.cn.drilldown.sidepanel;

import lombok.Value;

/**
 * When a panel snapshot is filtered, how will it happen and when?
 */
@Value
class PanelFilterSelections {
  /** Panel gets removed if it displays at least 1 filtered variant */
  private final boolean removeWithFilteredVariants;
  /**
   * Pairs with the flag above; the coverage values apply only when their apply flags are set.
   */
  private final boolean removeWithoutAnyVariant;

  /** When true, this selection indicates a minimum required panel coverage. */
  private final boolean applyMinCoverage;
  private final boolean applyMaxCoverage;

  /**
   * Read only when applyMinCoverage is true; maxCoverage likewise depends on applyMaxCoverage.
   */
  private final double minCoverage;
  private final double maxCoverage;
}
