/*
 * Two-way listener reporting whether the user confirmed or cancelled a prompt.
 */
package ir.fennolin.psp.mana.callback;

public interface ConfirmCallbacks {
    void onConfirm();

    void onCancel();
}
