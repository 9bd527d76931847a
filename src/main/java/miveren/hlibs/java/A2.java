package miveren.hlibs.java;

/**
 * Action taking three values and returning nothing.
 */
public interface A2<T, U, V> {
    /**
     * The single abstract method, so a three-argument lambda can stand for it.
     */
    void a(T t, U u, V v);
}
