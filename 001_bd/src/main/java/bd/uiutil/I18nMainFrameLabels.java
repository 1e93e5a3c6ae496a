/*
 * Static translator backed by the I18nMainFrameBundle resource bundle.
 */
package bd.uiutil;

public class I18nMainFrameLabels
{
	private static I18n i18n = new I18n("I18nMainFrameBundle");
	
	public static String translate(String key)
	{
		return i18n.translateKey(key);
	}
}
