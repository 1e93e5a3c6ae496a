/*
 * Number formatter that turns a null or empty string into a chosen empty value and formats that
 * value back as an empty string, so blank fields round-trip.
 */
package bd.uiutil;

import java.text.ParseException;
import java.util.Objects;

import javax.swing.text.NumberFormatter;

public class EmptyNumberFormatter extends NumberFormatter
{
	private Number emptyVal;
	
	public EmptyNumberFormatter(Number emptyValue)
	{
		super();
		this.emptyVal = emptyValue;
	}
	
	public Object stringToValue(String text) throws ParseException
	{
		return (text == null || text.isEmpty())? emptyVal : super.stringToValue(text);
	}
	
	public String valueToString(Object value) throws ParseException
	{
		return Objects.equals(value, emptyVal)? "" : super.valueToString(value);
	}
}
