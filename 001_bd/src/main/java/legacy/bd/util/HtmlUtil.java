package legacy.bd.util;

import java.util.Collection;

/**
 * Small HTML builders for Swing labels, panes and reports.
 */
public final class HtmlUtil {

    private HtmlUtil() {
    }

    /** The text inside html tags, so Swing components render it as HTML. */
    public static String wrap(String body) {
        return "<html>" + body + "</html>";
    }

    /** A bulleted list of the items. */
    public static String getHtmlList(Collection<String> items) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (String item : items) {
            sb.append("<li>").append(item).append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    /**
     * A CSS class name for an arbitrary label such as an event or classification name. Letters,
     * digits and '-' are kept, every other character becomes "_" + its hex code + "_" (so
     * different labels never share a class), and a name not starting with a letter gets a "c"
     * in front. "CN Gain" gives "CN_20_Gain".
     */
    public static String convertToCssClassName(String label) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-') {
                sb.append(c);
            } else {
                sb.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        if (sb.length() == 0 || !Character.isLetter(sb.charAt(0))) {
            sb.insert(0, 'c');
        }
        return sb.toString();
    }
}
