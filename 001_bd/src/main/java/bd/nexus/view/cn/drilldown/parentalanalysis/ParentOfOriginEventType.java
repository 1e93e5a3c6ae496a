/*
 * Maps numeric CN and SNP call values to the kinds of event that parent-of-origin analysis
 * distinguishes. Each kind carries three flags: whether a result can be computed, whether the BAFs
 * are imbalanced, and whether the origin allele is lost. The calculator uses these flags to choose
 * UPD or standard evaluation.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * Type of event to consider for parent-of-origin calculation.
 */
public enum ParentOfOriginEventType {
  /**
   * Flags in order: canCalculateParentOfOrigin, hasBafImbalance, isOriginAlleleLost. SINGLE_LOSS
   * is the only kind with the origin allele lost.
   */
  SINGLE_LOSS(true, false, true),
  
  SINGLE_GAIN(true, true, false),

  HIGH_GAIN(true, true, false),

  AOH(true, false, false),
  
  ISO_UPD_MATERNAL(true, false, false),
  HETERO_UPD_MATERNAL(true, false, false),
  ISO_UPD_PATERNAL(true, false, false),
  HETERO_UPD_PATERNAL(true, false, false),

  /**
   * The fallback for unmapped values and the only kind that disables calculation.
   */
  NOT_CALCULATED(false, false, false)
  ;
  
  private final boolean canCalculateParentOfOrigin;
  private final boolean hasBafImbalance;
  private final boolean isOriginAlleleLost;
  
  private ParentOfOriginEventType(boolean canCalculateParentOfOrigin,
      boolean hasBafImbalance,
      boolean isOriginAlleleLost) {
    this.canCalculateParentOfOrigin = canCalculateParentOfOrigin;
    this.hasBafImbalance = hasBafImbalance;
    this.isOriginAlleleLost = isOriginAlleleLost;
  }
  
  boolean canCalculateParentOfOrigin() {
    return canCalculateParentOfOrigin;
  }
  
  boolean hasBafImbalance() {
    return hasBafImbalance;
  }
  
  boolean isOriginAlleleLost() {
    return isOriginAlleleLost;
  }
  
  /**
   * For example, -1 gives SINGLE_LOSS and 2 gives HIGH_GAIN. Values such as 0 or 3 give
   * NOT_CALCULATED.
   */
  static ParentOfOriginEventType valueOfCnValue(int cnValue) {
    switch (cnValue) {
      case -1:
        return SINGLE_LOSS;
      case 1:
        return SINGLE_GAIN;
      case 2:
        return HIGH_GAIN;
      default:
        return NOT_CALCULATED;
    }
  }
  
  /**
   * Codes 2 and 3 are not listed, so they give NOT_CALCULATED like any other unmapped value.
   */
  public static ParentOfOriginEventType valueOfSnpValue(int snpValue) {
    switch (snpValue) {
      case 1:
        return AOH;
      case 4:
        return HETERO_UPD_PATERNAL;
      case 5:
        return HETERO_UPD_MATERNAL;
      case 6:
        return ISO_UPD_PATERNAL;
      case 7:
        return ISO_UPD_MATERNAL;
      default:
        return NOT_CALCULATED;
    }
  }
    
  /**
   * AOH is not counted as UPD, so AOH calls go to the standard evaluator.
   */
  boolean isUpd() {
    return this == HETERO_UPD_MATERNAL ||
           this == HETERO_UPD_PATERNAL ||
           this == ISO_UPD_MATERNAL ||
           this == ISO_UPD_PATERNAL;
  }

  public boolean isIso() {
    return this == ISO_UPD_MATERNAL ||
        this == ISO_UPD_PATERNAL;
  }
}
