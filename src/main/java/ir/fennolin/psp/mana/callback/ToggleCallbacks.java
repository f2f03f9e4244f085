/*
 * Listener with separate callbacks for switching something on and switching it off.
 */
package ir.fennolin.psp.mana.callback;

public interface ToggleCallbacks {
    void onEnable();

    void onDisable();
}
