/*
 * Generic single-method callback delivering one value of type T to the caller.
 */
package ir.fennolin.psp.mana.callback;

public interface ResultCallback<T> {
    void onResult(T type);
}
