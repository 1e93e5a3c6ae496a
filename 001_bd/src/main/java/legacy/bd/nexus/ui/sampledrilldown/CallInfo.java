package legacy.bd.nexus.ui.sampledrilldown;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Fun;

/** What the user added to a call: classification, notes, variant interpretation and audit log (as text). */
public class CallInfo {

    /** Columns of a notes file, after Chromosome, Start and End. */
    public static final String[] HEADER = {"Chromosome", "Start", "End", "Classification", "Notes"};

    public String notes = "";
    public String classification = "";
    public String variantInterpretation = "";
    public String auditLogs = "";

    public CallInfo() {
    }

    public CallInfo(String notes, String classification) {
        this.notes = notes;
        this.classification = classification;
    }

    /**
     * Reads a notes-file line (Chromosome, Start, End, Classification, Notes; the last two may be
     * missing) as a region of the organism.
     */
    public static Fun<String[], ValuedRegion<CallInfo>> deColumnizer(final OrganismInfo organism) {
        return cells -> {
            // A line with only three cells gets an empty classification and empty notes; fewer
            // than three cells throws. Start and end parse as doubles, so "1000.0" is accepted and
            // text that is not a number throws.
            CallInfo info = new CallInfo(cells.length > 4 ? unescape(cells[4]) : "",
                    cells.length > 3 ? cells[3].trim() : "");
            return ValuedRegions.create(organism, cells[0].trim(), Double.parseDouble(cells[1].trim()),
                    Double.parseDouble(cells[2].trim()), info);
        };
    }

    /** The inverse of {@link #deColumnizer}. */
    public static final Fun<ValuedRegion<CallInfo>, String[]> columnizer = r -> new String[]{
            r.getRegion().chromName(), Long.toString((long) r.start()), Long.toString((long) r.end()),
            r.getValue().classification, escape(r.getValue().notes)};

    private static String escape(String s) {
        // Backslashes are doubled first so the backslashes added for tabs and newlines are not
        // doubled again; carriage returns are dropped. A tab becomes a backslash followed by t.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "");
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash is kept; an unknown escape such as backslash-x gives just
            // x, and two backslashes give one.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
