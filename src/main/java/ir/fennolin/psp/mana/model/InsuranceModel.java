package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * One insurance company's offer. Price, zone and package id are read from the first entry of list.
 */
public class InsuranceModel {

    private String name;

    private String logo;

    private List<InsuranceDetail> list;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public List<InsuranceDetail> getList() {
        return list;
    }
}
