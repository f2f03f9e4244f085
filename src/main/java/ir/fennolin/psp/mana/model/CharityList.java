/*
 * Holds the top-level CharityModel list, which starts empty rather than null.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class CharityList {
    private ArrayList<CharityModel> charities = new ArrayList<>();

    public ArrayList<CharityModel> getCharities() {
        return charities;
    }

    public void setCharities(ArrayList<CharityModel> charities) {
        this.charities = charities;
    }
}
