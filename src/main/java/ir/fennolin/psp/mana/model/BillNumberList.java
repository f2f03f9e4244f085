/*
 * Holds bill IDs as strings in a list that starts empty, so getBill_id returns null only after
 * setBill_id(null).
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class BillNumberList {

    private ArrayList<String> bill_id = new ArrayList<>();

    public ArrayList<String> getBill_id() {
        return bill_id;
    }

    public void setBill_id(ArrayList<String> bill_id) {
        this.bill_id = bill_id;
    }
}
