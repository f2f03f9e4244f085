package ir.fennolin.psp.mana.model;

/**
 * Body of a charge, bill, charity, insurance or anti-virus payment and of its voucher check. Each
 * payment sets only its own fields; month and year stay unset when the card has a saved expiry
 * date.
 */
public class PaymentModel {

    /**
     * A rial amount as a String.
     */
    private String amount;

    /**
     * pan is the card number without dashes; cardId names the saved card.
     */
    private String pan;

    private int cardId;

    /**
     * Charge: topUp is true for a direct top-up and false for a PIN charge. chargeOperator is the
     * operator code and topUpType the direct charge type code, both as Strings.
     */
    private String mobileNumber;

    private boolean topUp;

    private String chargeOperator;

    private String topUpType;

    private String billId;

    private String payId;

    private int charity_id;

    private String title;

    private int manapay_insurance_package_id;

    private String bitdefender_anti_virus_code;

    private int price;

    /**
     * pin is the card's PIN2.
     */
    private String pin;

    private String cvv2;

    private String month;

    private String year;

    private boolean save_expiration_date;

    /**
     * The discount voucher code.
     */
    private String voucher;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public boolean isTopUp() {
        return topUp;
    }

    public void setTopUp(boolean topUp) {
        this.topUp = topUp;
    }

    public void setChargeOperator(String chargeOperator) {
        this.chargeOperator = chargeOperator;
    }

    public void setTopUpType(String topUpType) {
        this.topUpType = topUpType;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setCharity_id(int charity_id) {
        this.charity_id = charity_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setManapay_insurance_package_id(int manapay_insurance_package_id) {
        this.manapay_insurance_package_id = manapay_insurance_package_id;
    }

    public void setBitdefender_anti_virus_code(String bitdefender_anti_virus_code) {
        this.bitdefender_anti_virus_code = bitdefender_anti_virus_code;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setSave_expiration_date(boolean save_expiration_date) {
        this.save_expiration_date = save_expiration_date;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }
}
