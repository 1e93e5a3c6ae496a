package legacy.bd.util;

import java.util.Objects;

/**
 * An immutable pair of values, usable as a map key.
 */
public class Pair<A, B> {

    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }

    /** A pair of two values of the same type. */
    public static class Of<T> extends Pair<T, T> {

        public Of(T first, T second) {
            super(first, second);
        }

        public static <T> Of<T> make(T first, T second) {
            return new Of<>(first, second);
        }
    }
}
