package bd.nexus.view.cn.drilldown.elements;

/** A query for reads from a BAM file within a chromosome interval. */
interface BAMQuery<T> {

    /**
     * Tells whether this query covers exactly the given reference index and interval, so cached
     * results can be reused.
     */
    boolean equals(int refIndex, int start, int end);

    /**
     * Marks the query as replaced by a newer one.
     */
    void supersede();

    String getMessage();

    /** Returns the elements from the BAM file query or {@code null} if the results were not ready. */
    T getReads();

    /**
     * Adds the {@code cacheListener} to the list of cache listeners
     * if the query's results are not ready.
     * @param cacheListener describes the track element that needs to be sent a repaint notice
     * when the query's results become available
     */
    void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener);

}
