package miveren.hlibs.java;

/**
 * Action taking two values and returning nothing.
 */
public interface A1<T, U> {
    /**
     * The single abstract method, so a two-argument lambda can stand for it.
     */
    void a(T t, U u);
}
