/*
 * Single no-argument callback fired when an asynchronous step has finished.
 */
package ir.fennolin.psp.mana.callback;

public interface CompletionCallback {
    void onComplete();
}
