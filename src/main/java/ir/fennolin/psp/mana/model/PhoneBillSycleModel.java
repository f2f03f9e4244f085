/*
 * Holds two phone bill check responses side by side, one for the current cycle and one for the
 * recent one; each is set and read on its own and is null until set.
 */
package ir.fennolin.psp.mana.model;

public class PhoneBillSycleModel {
    private PhoneBillCheckResponse current;
    private PhoneBillCheckResponse recent;

    public PhoneBillCheckResponse getCurrent() {
        return current;
    }

    public void setCurrent(PhoneBillCheckResponse current) {
        this.current = current;
    }

    public PhoneBillCheckResponse getRecent() {
        return recent;
    }

    public void setRecent(PhoneBillCheckResponse recent) {
        this.recent = recent;
    }
}
