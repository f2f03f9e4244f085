package ir.fennolin.psp.mana.model;

/**
 * One billing cycle of a phone number. A disabled cycle cannot be paid; errorMessage may say why.
 */
public class PhoneBillCheckResponse {

    private String billId;

    private String payId;

    private boolean disabled;

    private String errorMessage;

    public String getBillId() {
        return billId;
    }

    public String getPayId() {
        return payId;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
