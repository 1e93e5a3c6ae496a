/*
 * A Swing row filter that shows only the rows whose identifier is in a set computed beforehand.
 * Until setIncludedIdentifiers is called, the set is empty and every row is hidden.
 */
package bd.nexus.view.cn.drilldown.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.RowFilter;

public class PrecomputedRowFilter<M,I> extends RowFilter<M,I> {
    private Set<I> identifierSet = Collections.emptySet();

    public void setIncludedIdentifiers(Collection<I> identifiers) {
        // Copies the identifiers into a HashSet, so later changes to the caller's collection have
        // no effect and each lookup in include is constant time.
        identifierSet = new HashSet<>(identifiers);
    }   @Override
    public boolean include(Entry<? extends M, ? extends I> entry) {
        return identifierSet.contains(entry.getIdentifier());
    }
}
