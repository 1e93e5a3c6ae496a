/*
 * Holds the process-wide license limits for each sample class, read from the user's usage API.
 * createInstance must run before instance() is used; instance() returns null until then, and each
 * call to createInstance replaces the stored instance. The seven limits are final. Only the days
 * until expiry can change, and only through its setter.
 */
package bd.nexus.admin;

import bd.dbentities.core.UsageAPI;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;

import java.util.ArrayList;
import java.util.List;

public class LicenseInfo {

    private static LicenseInfo instance;

    public final int arrayMax;
    public final int ngsMax;
    public final int gxaMax;
    public final int lowResWgsMax;
    public final int methCnMax;
    public final int bnMax;
    public final int bnOnlyMax;

    /**
     * createInstance does not set this, so it reads 0 until setDaysTilExpired is called.
     */
    private int daysTilExpired;

    public static void createInstance(NexusUser user) {
        UsageAPI usage = user.usage();

        // Queries once for each of the seven sample classes, in the same order as the
        // constructor's parameters.
        int arr = usage.getMaxOfKind(SampleClass.ARRAY_ONLY());
        int ngs = usage.getMaxOfKind(SampleClass.NGS_ARRAY());
        int gxa = usage.getMaxOfKind(SampleClass.GXA_CYTO());
        int lowRes = usage.getMaxOfKind(SampleClass.LOW_RES_WGS());
        int methCn = usage.getMaxOfKind(SampleClass.METH_CN());
        int bn = usage.getMaxOfKind(SampleClass.OGM());
        int bnOnly = usage.getMaxOfKind(SampleClass.OGM_ONLY());

        instance = new LicenseInfo(arr, ngs, gxa, lowRes, methCn, bn, bnOnly);
    }

    public static LicenseInfo instance() {
        return instance;
    }

    /**
     * Lists the classes whose maximum is above zero, in fixed order; a zero or negative limit
     * leaves the class out. For example, ngsMax 10 and bnMax 5 with all others 0 gives
     * [NGS_ARRAY(), OGM()].
     */
    List<String> getLicensedClasses() {
        ArrayList<String> classes = new ArrayList<>(6);
        if (arrayMax > 0)
            classes.add(SampleClass.ARRAY_ONLY());
        if (ngsMax > 0)
            classes.add(SampleClass.NGS_ARRAY());
        if (gxaMax > 0)
            classes.add(SampleClass.GXA_CYTO());
        if (lowResWgsMax > 0)
            classes.add(SampleClass.LOW_RES_WGS());
        if (methCnMax > 0)
            classes.add(SampleClass.METH_CN());
        if (bnMax > 0)
            classes.add(SampleClass.OGM());
        if (bnOnlyMax > 0)
            classes.add(SampleClass.OGM_ONLY());
        return classes;
    }

    private LicenseInfo(int arrayMax, int ngsMax, int gxaMax, int lowResWgsMax, int methCnMax, int bnMax, int bnOnlyMax) {
        this.arrayMax = arrayMax;
        this.ngsMax = ngsMax;
        this.gxaMax = gxaMax;
        this.lowResWgsMax = lowResWgsMax;
        this.methCnMax = methCnMax;
        this.bnMax = bnMax;
        this.bnOnlyMax = bnOnlyMax;
    }

    public int getDaysTilExpired() {
        return daysTilExpired;
    }

    public void setDaysTilExpired(int daysTilExpired) {
        this.daysTilExpired = daysTilExpired;
    }
}
