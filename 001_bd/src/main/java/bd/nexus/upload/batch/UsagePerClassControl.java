/*
 * Tracks licence usage per sample class for one batch. On first use of a class it caches the
 * licensed maximum and the currently processed count, then counts the samples reserved in this
 * batch. reserveUsage refuses a class whose maximum is zero or that is already at its limit.
 * accumulativeProblemsAsHtml reports afterwards whether the reserved totals push a class past its
 * limit.
 */
package bd.nexus.upload.batch;

import bd.dbentities.DomainConstants;
import bd.dbentities.core.UsageAPI;
import bd.domainentities.core.NexusUser;

import java.util.HashMap;

class UsagePerClassControl {

    /**
     * Indexes into the three-element array kept for each class.
     */
    private static final int MAX = 0;
    private static final int CURR = 1;
    private static final int NEW = 2;

    /**
     * Keyed by sample class. Each value is filled once from UsageAPI and then reused, so later
     * changes to the licence or the counts are not seen.
     */
    private HashMap<String, int[]> usageMap = new HashMap<String, int[]>(7);

    private int[] getUsageOfClass(String sampleClass) {
        int[] maxCurrentNew = usageMap.get(sampleClass);
        if (maxCurrentNew == null) {
            UsageAPI usageAPI = NexusUser.user().usage();
            int maxCount = usageAPI.getMaxOfKind(sampleClass);
            int currentCount = usageAPI.currentlyProcessedSampleCount(sampleClass);

            maxCurrentNew = new int[3];
            maxCurrentNew[MAX] = maxCount;
            maxCurrentNew[CURR] = currentCount;
            maxCurrentNew[NEW] = 0;

            usageMap.put(sampleClass, maxCurrentNew);
        }

        return maxCurrentNew;
    }

    String reserveUsage(String sampleClass, int add) {
        int[] maxCurrentNew = getUsageOfClass(sampleClass);

        final int max = maxCurrentNew[MAX];
        final int current = maxCurrentNew[CURR];

        // Only the already used count is compared here. While current is below max any reservation
        // is accepted, e.g. max 5 and current 4 still accepts 3 more, and the excess is reported
        // later by accumulativeProblemsAsItems.
        if (max == 0) {
            return "License does not include class " + DomainConstants.sampleClassDisplayName(sampleClass);
        } else if (max <= current) {
            return "The limit " + max + " of class " + DomainConstants.sampleClassDisplayName(sampleClass) + " reached";
        } else {
            maxCurrentNew[NEW] += add;
        }

        return "";
    }

    private String accumulativeProblemsAsItems() {
        StringBuilder sb = new StringBuilder();

        // The keys are classes that getUsageOfClass has already cached, so this lookup only reads
        // the map.
        for (String sampleClass : usageMap.keySet()) {
            final int[] maxCurrentNew = getUsageOfClass(sampleClass);

            final int maxNumber = maxCurrentNew[MAX];
            final int currentNumber = maxCurrentNew[CURR];
            final int newNumber = maxCurrentNew[NEW];

            if (maxNumber == 0) {
                sb.append("<li>");
                sb.append("Your license does not include class ");
                sb.append(sampleClass);
                sb.append("</li>");
            } else if (maxNumber <= currentNumber) {
                sb.append("<li>");
                sb.append("Maximum number of samples (");
                sb.append(maxNumber);
                sb.append(") of class ");
                sb.append(sampleClass);
                sb.append(" reached</li>");
            } else if (currentNumber + newNumber > maxNumber) {
                sb.append("<li>");
                sb.append("Your license doesn't allow to import ");
                sb.append(newNumber);
                sb.append(" samples of class ");
                sb.append(sampleClass);
                sb.append(" (max=");
                sb.append(maxNumber);
                sb.append(", current=");
                sb.append(currentNumber);
                sb.append(")</li>");
            }
        }

        return sb.toString();
    }

    String accumulativeProblemsAsHtml() {
        String items = accumulativeProblemsAsItems();

        // An empty string means there are no problems to report.
        if (!items.isEmpty()) {
            return "<html>Your license doesn't allow to load samples<br><ul>" + items + "</ul></html>";
        }
        return "";
    }

}
