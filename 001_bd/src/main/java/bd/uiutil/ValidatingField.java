/*
 * A text field that re-parses its text on every document change as an Integer, Double or String,
 * chosen by the class given to the constructor. A parsable value goes to the subclass's
 * updateValue; a failed parse tints the background and skips updateValue. setValue formats a value
 * back into text, which fires the same listener.
 */
package bd.uiutil;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ValidatingField extends JTextField implements DocumentListener {

	private static Color errorColor = new Color(255, 220, 220);
	
	private Class type;
	private boolean isValid = true;
	private Color background;
	
	public ValidatingField(final Class type)
	{
		this.type = type;
		getDocument().addDocumentListener(this);
		
		if (type.equals(Double.class) || type.equals(Integer.class)){
			setHorizontalAlignment(JTextField.RIGHT);
		}
		else{
			setHorizontalAlignment(JTextField.LEFT);
		}
	}
	
	/**
	 * Captures the original background before the first tint so it can be restored later. An empty
	 * numeric field is invalid, while String fields never are.
	 */
	private void apply() {
		
		if (background == null)
			background = getBackground();
		
		Object value = getValue();
		if (value != null)
		{
			if (!isValid) {
				isValid = true;
				setBackground(background);
			}
			updateValue(value);
		}
		else
		{
			isValid = false;
			setBackground(errorColor);
		}
	}
	
	public void changedUpdate(DocumentEvent e)
	{
		apply();
	}
	public void insertUpdate(DocumentEvent e)
	{
		apply();
	}
	public void removeUpdate(DocumentEvent e)
	{
		apply();
	}
	
	private Object getValue()
	{
		try
		{
			if (type.equals(Integer.class)) {
				return Integer.parseInt(getText());
			}
			else if (type.equals(Double.class)) {
				return Double.parseDouble(getText());
			}
			return getText();
		}
		catch(NumberFormatException nfe)
		{
			return null;
		}
	}
	
	public abstract void updateValue(final Object value);
	
	/**
	 * val must be of the constructor's type or the cast fails. Locale.ROOT keeps a '.' separator
	 * that parseDouble can read back.
	 */
	public void setValue(Object val)
	{
		String str;
		if (type.equals(Integer.class)) {
			str = String.format("%d", (Integer) val);
		}
		else if (type.equals(Double.class)) {
			double value = (Double) val;
			DecimalFormat format = null;
			// Nonzero magnitudes below 0.01 use a scientific pattern; otherwise at least two
			// decimals are kept, so 1.5 becomes 1.50 and 0 becomes 0.00.
			if ( Math.abs(value) < 0.01 && value != 0.0 ) {
		        format = new DecimalFormat("0.0##E0#", DecimalFormatSymbols.getInstance(Locale.ROOT));
		    } else {
		        format = new DecimalFormat("0.00##########", DecimalFormatSymbols.getInstance(Locale.ROOT));
		    }
			
			str = format.format(val);
		}
		else {
			str = val.toString();
		}
		setText(str);
	}

}
