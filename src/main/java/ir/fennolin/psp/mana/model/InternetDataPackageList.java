/*
 * Wraps a list of internet data models; the list is null until setList assigns one.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class InternetDataPackageList {
    private ArrayList<InternetDataModel> list;

    public ArrayList<InternetDataModel> getList() {
        return list;
    }

    public void setList(ArrayList<InternetDataModel> list) {
        this.list = list;
    }
}
