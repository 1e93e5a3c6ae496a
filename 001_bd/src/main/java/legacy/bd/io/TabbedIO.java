package legacy.bd.io;

/**
 * Tab-delimited text helpers.
 */
public final class TabbedIO {

    private TabbedIO() {
    }

    /**
     * The cells of a tab-delimited line. Empty cells are kept, trailing ones too, and a line
     * ending ("\r" left by a Windows file) is removed first.
     */
    public static String[] split(String line) {
        // Only one trailing "\r" is removed.
        String l = line;
        if (l.endsWith("\r")) {
            l = l.substring(0, l.length() - 1);
        }
        // The limit -1 keeps trailing empty cells: "a\t\t" gives ["a", "", ""]. An empty line
        // gives one empty cell.
        return l.split("\t", -1);
    }
}
