/*
 * Serializable holder of one flag telling whether the user is a new registration; it is false
 * until set.
 */
package ir.fennolin.psp.mana.model;

import java.io.Serializable;

public class UserExistResponse implements Serializable {
    private boolean newRegistration;

    public boolean isNewRegistration() {
        return newRegistration;
    }

    public void setNewRegistration(boolean newRegistration) {
        this.newRegistration = newRegistration;
    }
}
