/*
 * Static translator backed by the I18nFilterNodesBundle resource bundle.
 */
package bd.uiutil;

public class I18nFilterNodesLabels
{
	private static I18n i18n = new I18n("I18nFilterNodesBundle");
	
	public static String translate(String key)
	{
		return i18n.translateKey(key);
	}
}
