/*
 * A Property value paired with a fixed name, which also serves as its description.
 */
package bd.nexus;

public class NamedProperty<T> extends Property<T> {

    private final String name;

    public String getName() {
        return name;
    }

    public NamedProperty(final String name, final T value) {
        super(value);
        this.name = name;
    }

    @Override
    public String getDescription() {
        return name;
    }

}
