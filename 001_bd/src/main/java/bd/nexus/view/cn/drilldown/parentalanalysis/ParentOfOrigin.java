/*
 * Base type for a parent-of-origin result. Subclasses supply the table text, colour, ISCN
 * inheritance, an inference string, a type and a rank, and this class builds the label from the
 * inference string and type and defines the sort order.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.awt.Color;
import java.util.Optional;

public abstract class ParentOfOrigin implements Comparable<ParentOfOrigin>
{
    public abstract String getTableText();

    public abstract Optional<Color> getColor();

    public abstract ParentOfOrigin.IscnInheritance getIscnInheritance();

    public String getLabel()
    {
        return getInferenceString() + " - " + getType();
    }

    public Optional<String> getDescription()
    {
        return Optional.empty();
    }

    public Optional<String> getProbesDescription()
    {
        return Optional.empty();
    }

    abstract String getInferenceString();

    abstract String getType();

    abstract int getInferenceRank();

    /**
     * A higher inference rank sorts first, and equal ranks fall back to alphabetical table text;
     * for example, ranks 3 and 1 give -1 for the rank-3 result, which places it earlier.
     */
    @Override
    public int compareTo(ParentOfOrigin other)
    {
        if (getInferenceRank() == other.getInferenceRank()) {
            return getTableText().compareTo(other.getTableText());
        } else {
            return getInferenceRank() > other.getInferenceRank() ? -1 : 1;
        }
    }

    // Each constant supplies the ISCN inheritance suffix (e.g. " pat" for father)
    public enum IscnInheritance
    {
        FATHER
        {
            @Override
            public String toSuffix()
            {
                return " pat";
            }
        },
        MOTHER
        {
            @Override
            public String toSuffix()
            {
                return " mat";
            }
        },
        DENOVO
        {
            @Override
            public String toSuffix()
            {
                return " dn";
            }
        },
        /**
         * OTHER overrides nothing, so it yields the default empty suffix.
         */
        OTHER
        ;

        public String toSuffix()
        {
            return "";
        }
    }
}
