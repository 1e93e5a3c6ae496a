/*
 * Immutable pair holding the Mendelian error count and the tested-position count from one
 * calculateCounts pass.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

class VerifyParentsCounts
{
    final int nMendelianErrors;
    final int nPositionsTested;
    
    VerifyParentsCounts(int nMendelianErrors, int nPositionsTested)
    {
        this.nMendelianErrors = nMendelianErrors;
        this.nPositionsTested = nPositionsTested;
    }
}
