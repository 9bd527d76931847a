package miveren.hlibs.java;

/**
 * Result callback taking three values, e.g. percent, length and progress state of a download.
 */
public interface TriCallback<T, U, V> {
    /**
     * The single abstract method, so a three-argument lambda can be passed.
     */
    void call(T t, U u, V v);
}
