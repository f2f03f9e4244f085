/*
 * Wraps a list of insurance models that starts empty, so the getter of a new instance returns a
 * list, not null, until setInsurances replaces it.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class InsuranceListModel {
    private ArrayList<InsuranceModel> insurances = new ArrayList<>();

    public ArrayList<InsuranceModel> getInsurances() {
        return insurances;
    }

    public void setInsurances(ArrayList<InsuranceModel> insurances) {
        this.insurances = insurances;
    }
}
