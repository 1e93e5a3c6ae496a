/*
 * A table row holding a phenotype id, its expressivity weight clamped to 0..3, and the resolved
 * Phenotype. The id-only constructor leaves the phenotype null until updateValue fetches it from
 * an HPOAccessor. The Phenotype constructor sets it at once, with weight 1.
 */
package bd.nexus.view.cn.drilldown.phenotype;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.Comparator;

public class PhenotypeTableItem {
    public final String id;
    private Phenotype underlying;
    private int expressivity;

    public static Comparator<PhenotypeTableItem> expressivityComaprator() {
        return new Comparator<PhenotypeTableItem>() {
            @Override
            public int compare(PhenotypeTableItem p1, PhenotypeTableItem p2) {
                // Subtraction cannot overflow, because setExpressivity keeps both values within
                // 0..3.
                return p2.expressivity - p1.expressivity; // Descending
            }
        };
    }

    public PhenotypeTableItem(String id, int expressivity) {
        this.id = id;
        setExpressivity(expressivity);
    }

    PhenotypeTableItem(Phenotype p) {
        this.id = p.getId();
        this.underlying = p;
        setExpressivity(1);
    }

    public Phenotype getUnderlying() {
        return underlying;
    }

    // Updates the underlying phenotype object with the one currently stored in
    // the hpoAccessor
    void updateValue(HPOAccessor acc) {
        this.underlying = acc.get(id);
    }

    String getId() {
        return id;
    }

    String getLabel() {
        // Empty until a phenotype has been resolved.
        return underlying != null ? underlying.getLabel() : "";
    }

    public int getExpressivity() {
        return expressivity;
    }

    void setExpressivity(int e) {
        // Clamps into the weight range offered by the table editor: 5 becomes 3 and -2 becomes 0.
        if (e < 0)
            e = 0;
        else if (e > 3)
            e = 3;
        this.expressivity = e;
    }
}
