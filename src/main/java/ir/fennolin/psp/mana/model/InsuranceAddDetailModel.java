/*
 * Carries one insurance package id as an int, which reads 0 when never set.
 */
package ir.fennolin.psp.mana.model;

public class InsuranceAddDetailModel {

    private int manapay_insurance_package_id;

    public int getManapay_insurance_package_id() {
        return manapay_insurance_package_id;
    }

    public void setManapay_insurance_package_id(int manapay_insurance_package_id) {
        this.manapay_insurance_package_id = manapay_insurance_package_id;
    }
}
