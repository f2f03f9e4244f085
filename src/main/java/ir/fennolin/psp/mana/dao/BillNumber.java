package ir.fennolin.psp.mana.dao;

/**
 * A bill id the user has paid, kept so it is not stored twice.
 */
public class BillNumber {
    private Long id;
    private String billid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }
}
