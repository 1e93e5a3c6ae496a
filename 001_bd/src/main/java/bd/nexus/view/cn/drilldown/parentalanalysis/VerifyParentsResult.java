/*
 * Holds the parental-verification outcome for BAF and SNV data separately and renders it as text.
 * Each addBafResult or addSnvResult call turns error and position counts into an error rate. It
 * compares that rate with a threshold that is stricter for a single parent, then sets that data
 * type's warning flag and detail line. A data type that is never added keeps its default no-data
 * line and raises no warning.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

public class VerifyParentsResult
{
    /**
     * Thresholds are exclusive maxima: a rate exactly equal to the limit is still reported as OK.
     */
    private static final double BAF_MAX_ERROR_RATE_SINGLE_PARENT = 0.01;  // 1%
    private static final double BAF_MAX_ERROR_RATE_BOTH_PARENTS = 0.05;  // 5%
    private static final double SNV_MAX_ERROR_RATE_SINGLE_PARENT = 0.01;  // 1%
    private static final double SNV_MAX_ERROR_RATE_BOTH_PARENTS = 0.05;  // 5%
    private boolean shouldShowWarningForBafs = false;
    private boolean shouldShowWarningForSnvs = false;
    private String bafDetails = "Linked samples don't have BAF data for parental verification";
    private String snvDetails = "Linked samples don't have SNV data for parental verification";
    
    public VerifyParentsResult() {
    }
    
    public boolean shouldShowWarning() 
    {
         // A warning from either data type is enough.
         return shouldShowWarningForBafs || shouldShowWarningForSnvs;
    }
    
    public String[] getDetailsAsLines()
    {
        // Always two lines, with BAF first and SNV second.
        return new String[] { bafDetails, snvDetails };
    }
    
    public String getDetailsAsHtml()
    {
        return "<html>" +
                    "<p>" + bafDetails + "</p>" +
                    "<p>" + snvDetails + "</p>" +
                "</html>";
    }
    
    void addBafResult(int nMendelianErrors, int nPositionsTested, boolean isSingleParent) 
    {
        // Zero tested positions is reported as a warning rather than a pass, and it also keeps the
        // division below from seeing a zero denominator.
        if (nPositionsTested == 0)
        {
            // No positions were tested, so there are no valid positions to determine Mendelian errors.
            shouldShowWarningForBafs = true;
            bafDetails = "no testable positions in BAF data";
        }
        else
        {
            // Example: 3 errors in 100 positions gives 0.03, which passes the 5% both-parents
            // limit but exceeds the 1% single-parent limit.
            double mendelianErrorRate = ((double)nMendelianErrors) / nPositionsTested;
            double maximumMendelianErrorRate = (isSingleParent) ? 
                    BAF_MAX_ERROR_RATE_SINGLE_PARENT : BAF_MAX_ERROR_RATE_BOTH_PARENTS;
            if (mendelianErrorRate > maximumMendelianErrorRate)
            {
                shouldShowWarningForBafs = true;
                bafDetails = "Mendelian error rate from BAFs is high:  " + rateDetails(nMendelianErrors, nPositionsTested, mendelianErrorRate, isSingleParent);
            }
            else
            {
                // The flag is set explicitly, so a later call for the same data type replaces an
                // earlier warning.
                shouldShowWarningForBafs = false;
                bafDetails = "Mendelian error rate from BAFs is OK:  " + rateDetails(nMendelianErrors, nPositionsTested, mendelianErrorRate, isSingleParent);
            }
        }
    }

    void addSnvResult(int nMendelianErrors, int nPositionsTested, boolean isSingleParent)
    {
        if (nPositionsTested == 0)
        {
            // No positions were tested, so there are no valid positions to determine Mendelian errors.
            shouldShowWarningForSnvs = true;
            snvDetails = "no testable positions in SNV data";
        }
        else
        {
            // Same rate rule as for BAFs, using the SNV thresholds.
            double mendelianErrorRate = ((double)nMendelianErrors) / nPositionsTested;
            double maximumMendelianErrorRate = (isSingleParent) ? 
                    SNV_MAX_ERROR_RATE_SINGLE_PARENT : SNV_MAX_ERROR_RATE_BOTH_PARENTS;
            if (mendelianErrorRate > maximumMendelianErrorRate)
            {
                shouldShowWarningForSnvs = true;
                snvDetails = "Mendelian error rate from SNVs is high:  " + rateDetails(nMendelianErrors, nPositionsTested, mendelianErrorRate, isSingleParent);
            }
            else
            {
                shouldShowWarningForSnvs = false;
                snvDetails = "Mendelian error rate from SNVs is OK:  " + rateDetails(nMendelianErrors, nPositionsTested, mendelianErrorRate, isSingleParent);
            }
        }
    }

    private String rateDetails(
        int nMendelianErrors,
        int nPositionsTested,
        double mendelianErrorRate,
        boolean isSingleParent)
    {
        // Example: 3 errors in 100 positions for a single parent renders as "3.000% (3/100 for
        // single parent)".
        return String.format(
            "%.3f%% (%d/%d for %s)", 
            100.0 * mendelianErrorRate, 
            nMendelianErrors, 
            nPositionsTested, 
            isSingleParent ? "single parent" : "both parents");
    }
}
