/*
 * Wraps a list of supported bank models; the accessors are named banksModelList but read and write
 * the field named list.
 */
package ir.fennolin.psp.mana.model;

import java.util.List;

public class SupportedBanksList {
    private List<SupportedBanksModel> list;

    public List<SupportedBanksModel> getBanksModelList() {
        return list;
    }

    public void setBanksModelList(List<SupportedBanksModel> banksModelList) {
        this.list = banksModelList;
    }
}
