package miveren.hlibs.java;

/**
 * Result callback taking one value. The activities report through onResult, which is the same
 * call.
 */
public interface Callback<T> {
    void call(T t);

    /**
     * Forwards to call, so a lambda written for call also answers onResult.
     */
    default void onResult(T t) {
        call(t);
    }
}
