package bd.common.util;

/**
 * A function from A to B, used for callbacks and continuations ({@code Fun<Void, Void>}).
 */
public interface Fun<A, B> {
    /**
     * With Void types, both the argument and the result can only be null.
     */
    B eval(A a);
}
