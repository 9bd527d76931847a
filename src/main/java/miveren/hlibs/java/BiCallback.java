package miveren.hlibs.java;

/**
 * Result callback taking two values.
 */
public interface BiCallback<T, U> {
    /**
     * The single abstract method, so a two-argument lambda can be passed.
     */
    void call(T t, U u);
}
