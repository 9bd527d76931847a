package miveren.hlibs.java;

/**
 * Function of one value; the result type comes first, e.g. F1<Boolean, String> maps a String to a
 * Boolean.
 */
public interface F1<R, T> {
    /**
     * A lambda fits here; as F1<Boolean, String>, s -> s.isEmpty() maps "" to true.
     */
    R f(T t);
}
