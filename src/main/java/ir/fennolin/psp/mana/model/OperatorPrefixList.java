/*
 * Wraps a list of operator prefixes, which stays null until setList assigns one.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class OperatorPrefixList {
    private ArrayList<OperatorsPrefix> list;

    public ArrayList<OperatorsPrefix> getList() {
        return list;
    }

    public void setList(ArrayList<OperatorsPrefix> list) {
        this.list = list;
    }
}
