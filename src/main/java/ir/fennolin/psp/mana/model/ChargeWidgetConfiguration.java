package ir.fennolin.psp.mana.model;

/**
 * What a charge widget buys: the number, the contact name shown for it and the amount in toman,
 * kept as JSON in the preferences of the widget.
 */
public class ChargeWidgetConfiguration {

    private String contactName;

    private String mobileNumber;

    private String chargeAmount;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getChargeAmount() {
        return chargeAmount;
    }

    public void setChargeAmount(String chargeAmount) {
        this.chargeAmount = chargeAmount;
    }
}
