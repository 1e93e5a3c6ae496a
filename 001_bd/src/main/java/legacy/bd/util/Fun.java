package legacy.bd.util;

/**
 * A function from A to B.
 */
public interface Fun<A, B> {
    B eval(A a);
}
