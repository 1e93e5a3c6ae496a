/*
 * Holds, in final fields, one call's model index, type, value, region and details together with
 * optional ACMG data; hasAcmgData reports whether that data is non-null.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;

import legacy.bd.cgh.ChromosomeRegion;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
class PreloadedVariantData {
    private final int modelIndex;
    private final CallDetails.CallType callType;
    private final int callValue;
    private final ChromosomeRegion region;
    private final PreloadedAcmgData acmgData;
    private final CallDetails callDetails;

    boolean hasAcmgData() {
        return acmgData != null;
    }
}
