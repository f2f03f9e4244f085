/*
 * Adds a list of nested CharityModel options to CharityDetail, so charities form a tree of any
 * depth in which a leaf has an empty options list.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class CharityModel extends CharityDetail {

    private ArrayList<CharityModel> options = new ArrayList<>();

    public ArrayList<CharityModel> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<CharityModel> options) {
        this.options = options;
    }
}
