/*
 * Carries a record id string and a flag telling whether that record is pinned to the top; the flag
 * is false until setPinned_to_top sets it.
 */
package ir.fennolin.psp.mana.model;

public class PinToTopTrx {
    private String mongo_id;
    private boolean pinned_to_top;

    public String getMongo_id() {
        return mongo_id;
    }

    public void setMongo_id(String mongo_id) {
        this.mongo_id = mongo_id;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }

    public void setPinned_to_top(boolean pinned_to_top) {
        this.pinned_to_top = pinned_to_top;
    }
}
