package bd.nexus.hpo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One term of the Human Phenotype Ontology, linked to its parent (supertype) and child (subtype)
 * terms. Terms are equal when their ids are equal.
 */
public class Phenotype {
    private final String id;
    private final String label;
    /**
     * Insertion-ordered, and a second link to a term with the same id is ignored.
     */
    private final Set<Phenotype> supertypes = new LinkedHashSet<>();
    private final Set<Phenotype> subtypes = new LinkedHashSet<>();

    public Phenotype(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Read-only views. Links change only through addSupertype, which keeps both directions in
     * step.
     */
    public Set<Phenotype> getSupertypes() {
        return Collections.unmodifiableSet(supertypes);
    }

    public Set<Phenotype> getSubtypes() {
        return Collections.unmodifiableSet(subtypes);
    }

    /** Links this term under the given parent term (both directions). */
    void addSupertype(Phenotype parent) {
        supertypes.add(parent);
        parent.subtypes.add(this);
    }

    /**
     * Equality and hash use the id alone, so two objects with the same id collapse in sets and
     * maps even when their labels differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Phenotype && id.equals(((Phenotype) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id + " " + label;
    }
}
