package legacy.bd.ui;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field bound to a numeric model. Text the model would not take is shown on a red
 * background while it is typed; Enter or leaving the field passes valid text to the model
 * (updateModel) and puts the model's value back in place of invalid text. Changes of the model
 * show in the field.
 */
public abstract class ValidatingTextField extends JTextField
{
    private static final Color INVALID_BACKGROUND = new Color(255, 200, 200);
    private static final int DEFAULT_COLUMNS = 6;

    private NumberModelSupport model;
    private Color validBackground;
    /**
     * Kept as one instance so bind can remove it from the previous model.
     */
    private final ChangeListener modelListener = e -> showModel();

    protected ValidatingTextField(NumberModelSupport model)
    {
        super(DEFAULT_COLUMNS);
        setHorizontalAlignment(SwingConstants.RIGHT);
        // The colour to return to once the text is valid again.
        validBackground = getBackground();
        getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e) { showValidity(); }

            public void removeUpdate(DocumentEvent e) { showValidity(); }

            public void changedUpdate(DocumentEvent e) { showValidity(); }
        });
        // Enter commits the text.
        addActionListener(e -> updateModel());
        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // Leaving the field commits as Enter does.
                updateModel();
            }
        });
        bind(model);
    }

    /** Binds the field to another model and shows its value. */
    protected void bind(NumberModelSupport newModel)
    {
        // Null only during the first bind, from the constructor.
        if (model != null)
            model.removeChangeListener(modelListener);
        model = newModel;
        model.addChangeListener(modelListener);
        showModel();
    }

    /** Passes the text to the model if it takes it; otherwise the field shows the model's value again. */
    public void updateModel()
    {
        try
        {
            model.parse(getText());
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException is an IllegalArgumentException too: the text is no value the model takes.
        }
        // Runs in every case: accepted text is shown in the model's format (" 2.50" becomes
        // "2.5"), and refused text is replaced by the model's value. An unchanged value fires no
        // event, so this call is what restores the text.
        showModel();
    }

    private void showModel()
    {
        String text = model.text();
        // setText only on a difference, which avoids needless document events and moving the
        // caret.
        if (!text.equals(getText()))
            setText(text);
    }

    /** Whether the model would take the text, judged on a copy so the model stays as it is. */
    private boolean isTextValid()
    {
        try
        {
            String text = getText().trim();
            // Bounds are checked here without parse, so typing never changes the model or fires
            // events. These rules must match each model's parse; any model class other than these
            // three fails the cast to LongModel below.
            if (model instanceof DoubleModel)
            {
                DoubleModel m = (DoubleModel) model;
                // "NaN" parses, but it fails both comparisons and so counts as invalid, as
                // setValue refuses it.
                double v = Double.parseDouble(text);
                return v >= m.getLowerBound() && v <= m.getUpperBound();
            }
            if (model instanceof IntModel)
            {
                IntModel m = (IntModel) model;
                int v = Integer.parseInt(text);
                return v >= m.getLowerBound() && v <= m.getUpperBound();
            }
            LongModel m = (LongModel) model;
            long v = Long.parseLong(text);
            return v >= m.getLowerBound() && v <= m.getUpperBound();
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    private void showValidity()
    {
        // Guards against document events arriving before a model is bound.
        if (model == null)
            return;
        // super.setBackground leaves the remembered valid colour untouched while the field shows
        // red.
        super.setBackground(isTextValid() ? validBackground : INVALID_BACKGROUND);
    }

    @Override
    public void setBackground(Color bg)
    {
        // A colour set from outside becomes the valid background; it stays in place until the next
        // edit checks the text again.
        validBackground = bg;
        super.setBackground(bg);
    }
}
