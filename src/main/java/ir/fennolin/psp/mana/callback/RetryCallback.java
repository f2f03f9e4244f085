/*
 * Single no-argument callback signalling that an operation should be retried.
 */
package ir.fennolin.psp.mana.callback;

public interface RetryCallback {
    void onRetry();
}
