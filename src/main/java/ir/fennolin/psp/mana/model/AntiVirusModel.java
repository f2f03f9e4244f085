package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

/**
 * Answer of the anti-virus licence list: the products on sale under "info".
 */
public class AntiVirusModel {
    private ArrayList<AntiVirusDetailModel> info;

    public ArrayList<AntiVirusDetailModel> getInfo() {
        return info;
    }
}
