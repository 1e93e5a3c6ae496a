package legacy.bd.nexus.options;

/** How the sample drill-down filters calls: here, whether calls inside known copy-number variants are hidden. */
public class FilterOptions {

    private final boolean filterCNVs;

    public FilterOptions(boolean filterCNVs) {
        this.filterCNVs = filterCNVs;
    }

    /** Whether calls lying within known copy-number variant regions are left out. */
    public boolean getFilterCNVs() {
        return filterCNVs;
    }

    /**
     * Only one filter exists, so this always equals getFilterCNVs.
     */
    public boolean isAnyFilterSelected() {
        return filterCNVs;
    }
}
