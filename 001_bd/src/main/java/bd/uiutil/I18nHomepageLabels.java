/*
 * Static translator for the I18nHomepageBundle bundle, plus a few labels translated once when the
 * class loads.
 */
package bd.uiutil;

public class I18nHomepageLabels
{
	private static I18n i18n = new I18n("I18nHomepageBundle");
	
	public static String translate(String key)
	{
		return i18n.translateKey(key);
	}
	
	/**
	 * These constants are resolved after i18n is set, because static initializers run in textual
	 * order.
	 */
	public static final String PCT_NONUSABLE_READS = translate("%Nonusable Reads");
	public static final String PCT_INVALID_READS = translate("%Invalid Reads");
	public static final String PCT_LOW_QUALITY_READS = translate("%Low Quality Reads");
	public static final String PCT_LOW_QUALITY_BASES = translate("%Low Quality Bases");
	public static final String CAPTURE_BIAS = translate("Capture Bias");
}
