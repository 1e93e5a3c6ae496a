/*
 * Static translator that loads I18nLabelBundle on first use and returns the key itself when a
 * translation is missing.
 */
package bd.uiutil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nLabels
{	
	private static ResourceBundle bundle;
	
	private I18nLabels()
	{	
	}
	
	public static String translate(String key)
	{
		if (bundle == null)
			bundle = ResourceBundle.getBundle("I18nLabelBundle");
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
