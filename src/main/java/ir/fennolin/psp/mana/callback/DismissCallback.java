/*
 * Single no-argument callback signalling that something was dismissed.
 */
package ir.fennolin.psp.mana.callback;

public interface DismissCallback {
    void onDismiss();
}
