package ir.fennolin.psp.mana.model;

/**
 * One package of an insurance offer. price is a String and must be parsed by callers.
 */
public class InsuranceDetail {

    private int manapay_insurance_package_id;

    private String price;

    private String zone;

    public int getManapay_insurance_package_id() {
        return manapay_insurance_package_id;
    }

    public String getPrice() {
        return price;
    }

    public String getZone() {
        return zone;
    }
}
