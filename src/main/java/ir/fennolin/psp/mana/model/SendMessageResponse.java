/*
 * Holds only a success flag, which is false until setIs_success sets it.
 */
package ir.fennolin.psp.mana.model;

public class SendMessageResponse {
    private boolean is_success;

    public boolean is_success() {
        return is_success;
    }

    public void setIs_success(boolean is_success) {
        this.is_success = is_success;
    }
}
