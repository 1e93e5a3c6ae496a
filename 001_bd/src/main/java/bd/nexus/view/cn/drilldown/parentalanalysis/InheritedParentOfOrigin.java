/*
 * Derives an "Inherited" parent-of-origin label from the set of parents a call was found in, and
 * serves it as text, sort rank, colour and ISCN inheritance. Each subclass constructor calls
 * setInference, which passes the set and the subclass's own bothParentsLabel to the nested
 * Inference.infer and stores the result. Every getter then reads that stored value. Sequence
 * variants label a both-parents hit by zygosity; copy-number calls label it as conflicting data.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.dbentities.io.iae.gson.IAESample;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Optional;

abstract public class InheritedParentOfOrigin extends ParentOfOrigin {
    /**
     * Stays null if the relationship set held neither MOTHER nor FATHER, because infer returns
     * null then.
     */
    private Inference inference;

    void setInference(EnumSet<ParentOfOriginRelationship> relationship) {
        inference = Inference.infer(relationship, bothParentsLabel());
    }

    Inference getInference() {
        return inference;
    }

    @Override
    String getInferenceString() {
        return inference.toString();
    }

    @Override
    public String getType() {
        return "Inherited";
    }


    @Override
    int getInferenceRank() {
        return inference.sortRank();
    }

    @Override
    public String getTableText() {
        // Enum toString gives the constant name, so this reads e.g. "MOTHER - Inherited".
        return inference + " - Inherited";
    }

    @Override
    public Optional<Color> getColor() {
        return inference.getColor();
    }

    @Override
    public IscnInheritance getIscnInheritance() {
        // BOTH, EITHER and CONFLICTING_DATA all map to OTHER, and so does a null inference, since
        // only identity comparisons are made.
        IscnInheritance iscn = inference == Inference.FATHER ? IscnInheritance.FATHER :
                inference == Inference.MOTHER ? IscnInheritance.MOTHER :
                        IscnInheritance.OTHER;
        return iscn;
    }

    static class SeqVarInheritedParentOfOrigin extends InheritedParentOfOrigin {
        private IAESample.Zygosity zygosity;

        SeqVarInheritedParentOfOrigin(EnumSet<ParentOfOriginRelationship> relationship, IAESample.Zygosity zygosity) {
            super();
            // zygosity must be assigned before setInference, because setInference calls
            // bothParentsLabel, which reads it.
            this.zygosity = zygosity;
            setInference(relationship);
        }

        @Override
        Inference bothParentsLabel() {
            // A variant seen in both parents is BOTH when homozygous; for any other zygosity it is
            // EITHER.
            return zygosity == IAESample.Zygosity.HOMOZYGOUS ? Inference.BOTH : Inference.EITHER;
        }
    }

    static class CNInheritedParentOfOrigin extends InheritedParentOfOrigin {
        CNInheritedParentOfOrigin(EnumSet<ParentOfOriginRelationship> relationship) {
            setInference(relationship);
        }

        @Override
        Inference bothParentsLabel() {
            return Inference.CONFLICTING_DATA;
        }
    }

    /**
     * Inside this class the name Inference means this nested enum, not the package-level
     * Inference.
     */
    enum Inference {
        FATHER {
            @Override
            int sortRank() {
                return 1;
            }

            @Override
            Optional<Color> getColor() {
                return Optional.of(Color.BLUE);
            }
        },
        MOTHER {
            @Override
            int sortRank() {
                return 2;
            }

            @Override
            Optional<Color> getColor() {
                return Optional.of(Color.MAGENTA);
            }
        },
        BOTH {
            @Override
            int sortRank() {
                return 3;
            }

            @Override
            Optional<Color> getColor() {
                return Optional.empty();
            }
        },
        EITHER {
            @Override
            int sortRank() {
                return 4;
            }

            @Override
            Optional<Color> getColor() {
                return Optional.empty();
            }
        },
        CONFLICTING_DATA {
            @Override
            int sortRank() {
                return 5;
            }

            @Override
            Optional<Color> getColor() {
                return Optional.empty();
            }
        };

        abstract int sortRank();

        abstract Optional<Color> getColor();

        /**
         * Both parents present yields bothInference, a single parent yields that parent, and a set
         * with neither, such as an empty set, yields null. Example: {MOTHER} gives MOTHER;
         * {MOTHER, FATHER} for a homozygous sequence variant gives BOTH.
         */
        static Inference infer(EnumSet<ParentOfOriginRelationship> relationship, Inference bothInference) {
            Inference result = null;
            if (relationship.contains(ParentOfOriginRelationship.MOTHER) && relationship.contains(ParentOfOriginRelationship.FATHER)) {
                result = bothInference;
            } else if (relationship.contains(ParentOfOriginRelationship.MOTHER)) {
                result = MOTHER;
            } else if (relationship.contains(ParentOfOriginRelationship.FATHER)) {
                result = FATHER;
            }
            return result;
        }
    }

    abstract Inference bothParentsLabel();
}
