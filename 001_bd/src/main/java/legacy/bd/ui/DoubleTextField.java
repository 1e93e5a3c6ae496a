/*
 * Gives a ValidatingTextField a typed DoubleModel, which setModel replaces and hands to bind
 * together.
 */
package legacy.bd.ui;

/**
 * A text field editing a DoubleModel.
 */
public class DoubleTextField extends ValidatingTextField
{
    private DoubleModel model;

    public DoubleTextField(DoubleModel model)
    {
        super(model);
        this.model = model;
    }

    public DoubleModel getModel()
    {
        return model;
    }

    public void setModel(DoubleModel model)
    {
        // Stored before bind so that getModel returns the new model.
        this.model = model;
        bind(model);
    }
}
