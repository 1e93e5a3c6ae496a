/*
 * Holds one shared SvInfoVisitor per structural-variant category. Each visitor answers true when a
 * BnSvInfo's BngType equals its category's type. Filter nodes pass these constants to
 * acceptVendorInfoVisitor, so the same instances serve every node. The class is package-private,
 * so only code in this package can reach the constants.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;

/*
 Vendor specific SV type predicates, applied via the visitor pattern.
 */
class SvTypePredicate {
  /**
   * The predicate classes hold no fields, so sharing one static instance carries no state from one
   * event to the next.
   */
  static final SvInfoVisitor<Boolean> UNDEFINED = new UndefinedPredicate();
  static final SvInfoVisitor<Boolean> INSERTION = new InsertionPredicate();
  static final SvInfoVisitor<Boolean> DELETION = new DeletionPredicate();
  static final SvInfoVisitor<Boolean> FUSION = new FusionPredicate();
  static final SvInfoVisitor<Boolean> TANDEM_AND_SPLIT_DUP = new DupPredicate();
  static final SvInfoVisitor<Boolean> INVERTED_DUP = new InvertedDupPredicate();
  static final SvInfoVisitor<Boolean> INVERSION = new InversionPredicate();
  static final SvInfoVisitor<Boolean> TRANSLOCATION = new TranslocationPredicate();

  private static class UndefinedPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.UNDEFINED;
    }
  }
  private static class InsertionPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.INSERTION;
    }
  }

  private static class DeletionPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.DELETION;
    }
  }

  /**
   * Matches INTRACHR_FUSION only; INTERCHR_TRANSLOCATION is matched by TranslocationPredicate
   * instead.
   */
  private static class FusionPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.INTRACHR_FUSION;
    }
  }

  /**
   * Exposed as TANDEM_AND_SPLIT_DUP, yet the test compares against TANDEM_DUPLICATION alone.
   */
  private static class DupPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.TANDEM_DUPLICATION;
    }
  }

  private static class InvertedDupPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.INVERTED_DUPLICATION;
    }
  }

  private static class InversionPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      // The only predicate covering two BngType values: paired and unpaired inversions both count
      // as an inversion.
      return bnSvInfo.getBngType() == BngType.PAIRED_INVERSION
          || bnSvInfo.getBngType() == BngType.UNPAIRED_INVERSION;
    }
  }

  private static class TranslocationPredicate implements SvInfoVisitor<Boolean> {
    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
      return bnSvInfo.getBngType() == BngType.INTERCHR_TRANSLOCATION;
    }
  }
}
