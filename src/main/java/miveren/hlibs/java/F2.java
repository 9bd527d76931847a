package miveren.hlibs.java;

/**
 * Function of two values; the result type comes first.
 */
public interface F2<R, T, U> {
    /**
     * As F2<Integer, String, String>, (a, b) -> a.length() + b.length() maps "ab", "c" to 3.
     */
    R f(T t, U u);
}
