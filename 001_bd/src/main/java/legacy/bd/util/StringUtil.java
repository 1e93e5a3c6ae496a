package legacy.bd.util;

/**
 * The legacy name of {@link bd.common.util.StringUtil}; all its helpers are inherited.
 */
public class StringUtil extends bd.common.util.StringUtil {

    private StringUtil() {
    }
}
