/*
 * Holds one row of chromosome pairs together with the row's total relative width and longest
 * effective length. Both values are computed once at construction; an empty row gives 0 for each.
 */
package bd.nexus.view.cn.drilldown.sv.karyotype;

import java.util.Arrays;

import lombok.Getter;

@Getter
class ChromPairRow {

    private final ChromosomePair[] chromPairs;
    private final double totalRelativeWidth;
    private final double maxEffectiveChromLen;

    ChromPairRow(ChromosomePair[] chromPairs) {
        this.chromPairs = chromPairs;
        totalRelativeWidth = calcTotalRelativeWidth();
        maxEffectiveChromLen = calcMaxEffectiveChromLen();
    }

    private double calcTotalRelativeWidth() {
        return Arrays.stream(chromPairs).mapToDouble(ChromosomePair::getRelativeWidth).sum();
    }

    private double calcMaxEffectiveChromLen() {
        return Arrays.stream(chromPairs).mapToDouble(ChromosomePair::getEffectiveChromLen).max().orElse(0);
    }
}
