package bd.nexus.view.track;

/**
 * Accumulates on a list with some operation
 */
interface TrackViewAccumulator<T> {

    /**
     * Returns the new aggregate; the result is passed as the aggregate to the next track visited.
     */
    T apply(T aggregate, TrackView track);
}
