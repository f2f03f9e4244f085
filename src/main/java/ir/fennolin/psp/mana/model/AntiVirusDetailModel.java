package ir.fennolin.psp.mana.model;

/**
 * One anti-virus licence on sale. The code is sent back as bitdefender_anti_virus_code and the
 * price in rial is the amount paid.
 */
public class AntiVirusDetailModel {
    private String code;
    private int price;
    private String productName;

    public String getCode() {
        return code;
    }

    public int getPrice() {
        return price;
    }

    public String getProductName() {
        return productName;
    }
}
