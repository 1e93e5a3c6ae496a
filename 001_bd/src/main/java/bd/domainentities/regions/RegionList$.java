package bd.domainentities.regions;

import bd.collections.genome.GenomeData;

/**
 * Companion of {@link RegionList}: making lists and storing an edited one.
 */
public final class RegionList$ {
    /**
     * The single instance, through which Scala code reaches the companion.
     */
    public static final RegionList$ MODULE$ = new RegionList$();

    private RegionList$() {
    }

    /** A list in the folder pathElems (organism, build, folders...) of the source, not yet loaded. */
    public RegionList apply(String regionSource, String[] pathElems, String name) {
        return new RegionList(regionSource, pathElems, name);
    }

    /** As above, holding the given regions. */
    public RegionList apply(String regionSource, String[] pathElems, String name, GenomeData data) {
        return new RegionList(regionSource, pathElems, name, data);
    }

    /**
     * Stores edited (attributes, and regions when it holds them) in place of original; when the
     * edit renamed the list, the original is removed.
     */
    public void edit(String regionSource, RegionList original, RegionList edited) {
        // The edited list is stored first, so the original is deleted only after the new one is
        // saved.
        edited.edit();
        // When the name is unchanged, the save replaces the original and nothing is deleted.
        if (!edited.fullName().equals(original.fullName())) {
            original.delete();
        }
    }
}
