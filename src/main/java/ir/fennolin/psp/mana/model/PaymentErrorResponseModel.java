package ir.fennolin.psp.mana.model;

/**
 * Error body of a payment or balance request: each field holds the message for the request field
 * of the same name, or null when that field was accepted.
 */
public class PaymentErrorResponseModel {

    private String pan;

    private String pin;

    private String amount;

    /**
     * The message for the request's chargeOperator; the getter keeps the name its callers use.
     */
    private String chargeOperator;

    private String topUpType;

    private String month;

    private String year;

    private String cvv2;

    private String voucher;

    private String mobileNumber;

    private String billId;

    private String payId;

    private String chargeAmount;

    private String cardId;

    private String bitdefender_anti_virus_code;

    private String title;

    private String manapay_insurance_package_id;

    public String getPan() {
        return pan;
    }

    public String getPin() {
        return pin;
    }

    public String getAmount() {
        return amount;
    }

    public String getCahrgeOperator() {
        return chargeOperator;
    }

    public String getTopUpType() {
        return topUpType;
    }

    public String getMonth() {
        return month;
    }

    public String getYear() {
        return year;
    }

    public String getCvv2() {
        return cvv2;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getBillId() {
        return billId;
    }

    public String getPayId() {
        return payId;
    }

    public String getChargeAmount() {
        return chargeAmount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getBitdefender_anti_virus_code() {
        return bitdefender_anti_virus_code;
    }

    public String getTitle() {
        return title;
    }

    public String getManapay_insurance_package_id() {
        return manapay_insurance_package_id;
    }
}
