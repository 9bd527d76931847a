package miveren.hlibs.java;

/**
 * Action taking one value and returning nothing.
 */
public interface A<T> {
    /**
     * The single abstract method, so a lambda or method reference can stand for it.
     */
    void a(T t);
}
