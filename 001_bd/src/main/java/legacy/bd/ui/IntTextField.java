package legacy.bd.ui;

/**
 * A text field editing an IntModel.
 */
public class IntTextField extends ValidatingTextField
{
    private IntModel model;

    /** A field on an unbounded model holding 0, until setModel gives it another. */
    public IntTextField()
    {
        // With an unbounded model, any int typed is taken.
        this(new IntModel(0));
    }

    public IntTextField(IntModel model)
    {
        super(model);
        this.model = model;
    }

    public void setModel(IntModel model)
    {
        this.model = model;
        // The base class and getValue must work on the same model; bind also shows its value.
        bind(model);
    }

    /** The model's value (updateModel() first passes it what was typed). */
    public int getValue()
    {
        return model.getValue();
    }
}
