package bd.domainentities.core;

import java.awt.Color;
import java.util.Objects;

/**
 * One event classification of a sample type ("Pathogenic", "VUS", ...): its name, the colour
 * events so classified are drawn with, and its classification type (benign, pathogenic or
 * unspecified, see {@link SampleType#CL_TYPE_BENIGN()}).
 */
public class CNEventClassificationModel {
    private final String name;
    private final Color color;
    private final String classificationType;

    public CNEventClassificationModel(String name, Color color, String classificationType) {
        this.name = name;
        this.color = color;
        this.classificationType = classificationType;
    }

    public String name() {
        return name;
    }

    public Color color() {
        return color;
    }

    public String classificationType() {
        return classificationType;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument or another type gives false. Subclass instances can compare equal.
        if (!(o instanceof CNEventClassificationModel)) {
            return false;
        }
        CNEventClassificationModel that = (CNEventClassificationModel) o;
        // The name must not be null, or equals throws. Colour and type may be null. hashCode uses
        // the same three fields, so the two stay consistent.
        return name.equals(that.name) && Objects.equals(color, that.color)
                && Objects.equals(classificationType, that.classificationType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, color, classificationType);
    }

    @Override
    public String toString() {
        return name;
    }
}
