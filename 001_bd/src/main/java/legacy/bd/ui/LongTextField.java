package legacy.bd.ui;

/**
 * A text field editing a LongModel.
 */
public class LongTextField extends ValidatingTextField
{
    private final LongModel model;

    public LongTextField(LongModel model)
    {
        super(model);
        this.model = model;
    }

    public LongModel getModel()
    {
        return model;
    }
}
