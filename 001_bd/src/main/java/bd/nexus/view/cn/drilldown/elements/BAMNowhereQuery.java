/*
 * Acts as the initial query held by BAMSimpleReadCache: it matches no interval, supersede does
 * nothing, and its accessors throw UnsupportedOperationException.
 */
package bd.nexus.view.cn.drilldown.elements;

class BAMNowhereQuery<T> implements BAMQuery<T> {

    @Override
    public boolean equals(int refIndex, int start, int end) {
        // Returning false for every interval makes the cache treat any request as new.
        return false;
    }

    @Override
    public void supersede() {
    }

    @Override
    public String getMessage() {
        throw new UnsupportedOperationException("Shouldn't get here");
    }

    @Override
    public T getReads() {
        throw new UnsupportedOperationException("Shouldn't get here");
    }

    @Override
    public void addCacheListenerIfQueryNotCompleted(CacheListener cacheListener) {
        throw new UnsupportedOperationException("Shouldn't get here");
    }
    
}
