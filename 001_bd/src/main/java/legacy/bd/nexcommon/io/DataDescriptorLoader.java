package legacy.bd.nexcommon.io;

import java.util.LinkedHashSet;
import java.util.Set;

/** Helpers for reading sample descriptors. */
public final class DataDescriptorLoader {

    private DataDescriptorLoader() {
    }

    /**
     * The descriptor columns that name data files: "File" and those whose name ends in " File"
     * (such as "Ref File" or "Cy5 File"), ignoring case.
     */
    public static Set<String> getFileTags(Set<String> columnNames) {
        Set<String> result = new LinkedHashSet<>();
        for (String c : columnNames) {
            // Trimmed and lower-cased only for the test. "Cy5 FILE" and " file " match; "Profile"
            // does not, because the space is required.
            String lc = c.trim().toLowerCase();
            if (lc.equals("file") || lc.endsWith(" file")) {
                // The original, untrimmed column name is returned, in input order.
                result.add(c);
            }
        }
        return result;
    }
}
