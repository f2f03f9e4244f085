/*
 * Holds a list of insurance countries, starting as an empty list rather than null.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class InsuranceCountryList {

    private ArrayList<CountryModel> countries = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes made by callers change this object.
     */
    public ArrayList<CountryModel> getCountries() {
        return countries;
    }
}
