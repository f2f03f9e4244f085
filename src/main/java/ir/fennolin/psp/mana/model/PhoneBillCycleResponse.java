/*
 * Wraps the phone bill cycle model that holds the current and recent bill checks.
 */
package ir.fennolin.psp.mana.model;

public class PhoneBillCycleResponse {
    private PhoneBillSycleModel cycles;

    public PhoneBillSycleModel getCycles() {
        return cycles;
    }

    public void setCycles(PhoneBillSycleModel cycles) {
        this.cycles = cycles;
    }
}
