package bd.uiutil;

import java.awt.Font;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lazily loads a named resource bundle and translates keys, returning the key itself when missing.
 */
public class I18n
{
	private String bundleName;
	private ResourceBundle currentBundle;
	
	public I18n(String bundleName)
	{
		this.bundleName = bundleName;
	}
	
	public static Font getFont()
	{
		// set this to another font if the default does not work for certain characters
		return new DefaultFont(Font.PLAIN,15);
	}
	
	public String translateKey(String key)
	{
		// Loaded on first use; a missing bundle throws MissingResourceException here, which is not
		// caught.
		if (currentBundle == null)
			currentBundle = ResourceBundle.getBundle(bundleName);
		try
		{
			return currentBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// Missing keys fall back to the key text.
			return key;
		}
	}
}
