package bd.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * String helpers: joining, null handling and the clean-up of HTML and report text.
 */
public class StringUtil {

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    /**
     * Matches tabs, line feed, vertical tab, form feed, carriage return, next line, and the line
     * and paragraph separators. Plain spaces are kept.
     */
    private static final Pattern ILLEGAL_REPORT_WHITESPACE = Pattern.compile("[\\t\\n\\x0B\\f\\r\\u0085\\u2028\\u2029]+");

    protected StringUtil() {
    }

    /** True for null or "". */
    public static boolean emptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /** "" for null, the string itself otherwise. */
    public static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The elements' string forms with the separator between them ("" for no elements). */
    public static String separate(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            // A separator is written only when another element follows, so none trails: [a, b]
            // with ", " gives "a, b".
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String separate(Object[] items, String separator) {
        return separate(Arrays.asList(items), separator);
    }

    /** Like {@link #separate(Iterable, String)} with each element rendered by the function. */
    public static <T> String separate(Iterable<? extends T> items, String separator, Fun<? super T, String> toText) {
        StringBuilder sb = new StringBuilder();
        Iterator<? extends T> it = items.iterator();
        while (it.hasNext()) {
            sb.append(toText.eval(it.next()));
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * The non-empty strings of the collection joined by the separator; null and empty elements
     * are left out, so no separator is doubled.
     */
    public static String concatenate(Collection<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            // For example, ["a", null, "", "b"] with "/" gives "a/b".
            if (emptyOrNull(s)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /** The text with every HTML tag removed and the common entities decoded. */
    public static String stripHtmlTags(String html) {
        if (html == null) {
            return null;
        }
        // Tags are removed first, so an encoded "&lt;b&gt;" stays as text rather than being
        // removed as a tag.
        String text = HTML_TAG.matcher(html).replaceAll("");
        // &amp; is decoded last, so "&amp;lt;" yields the text "&lt;" rather than "<".
        return text.replace("&nbsp;", " ")
                   .replace("&lt;", "<")
                   .replace("&gt;", ">")
                   .replace("&quot;", "\"")
                   .replace("&#39;", "'")
                   .replace("&amp;", "&");
    }

    /**
     * True when the HTML holds visible text: something other than whitespace is left once the
     * tags are removed. An editor's empty document ("<html><body><p></p></body></html>") gives
     * false.
     */
    public static boolean htmlContainsContentBetweenTags(String html) {
        if (html == null) {
            return false;
        }
        // trim() keeps U+00A0, and the HTML may hold that character literally, so it is turned
        // into a plain space first.
        String text = stripHtmlTags(html).replace('\u00A0', ' ');
        return !text.trim().isEmpty();
    }

    /**
     * Replaces each run of tabs, line breaks and other vertical whitespace by one space, so a
     * value stays inside one cell of a tab-delimited report line.
     */
    public static String stripIllegalReportWhitespace(String text) {
        if (text == null) {
            return null;
        }
        // Each run becomes one space: "a\r\nb" becomes "a b".
        return ILLEGAL_REPORT_WHITESPACE.matcher(text).replaceAll(" ");
    }

    /** Removes every single and double quote, e.g. the quotes around CSS font family names. */
    public static String stripQuotes(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\"", "").replace("'", "");
    }
}
