package legacy.bd.ui;

/**
 * A text field editing a LongModel.
 */
public class LongTextField extends ValidatingTextField
{
    public LongTextField(LongModel model)
    {
        // No reference to the model is kept here; only the base class reaches it.
        super(model);
    }
}
