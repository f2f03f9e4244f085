package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;

import java.io.Serializable;

/**
 * Result of a top-up, PIN charge or data package purchase, also rebuilt from a history row.
 * Extends EsbBaseResponse and is Serializable because it travels in an Intent, so every field type
 * has to stay serializable too.
 */
public class EVoucherResponse extends EsbBaseResponse implements Serializable {

    private String terminalCode;

    private String transDate;

    private String pan;

    private String referenceNumber;

    private String stan;

    private String voucher;

    /**
     * operator is the operator code as a string ("1" to "3"); topUpType is the direct charge type
     * code, also a string. topUp is false for a PIN charge, whose cardPin and cardSerial are set.
     */
    private String operator;

    private boolean topUp;

    private String topUpType;

    private String mobileNumber;

    private String cardPin;

    private String cardSerial;

    /**
     * The data package bought; null for a charge.
     */
    private InternetDataModel boltOnDetails;

    /**
     * pinned_to_top and pinnable are snake_case to match response keys, and _id keeps the leading
     * underscore of its key.
     */
    private boolean pinned_to_top;

    private boolean pinnable;

    private String _id;

    /**
     * amount is a String and must be parsed by callers. The count defaults to 0 when absent.
     */
    private String amount;

    private int transactionCount;

    public String getTerminalCode() {
        return terminalCode;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getPan() {
        return pan;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getStan() {
        return stan;
    }

    public String getVoucher() {
        return voucher;
    }

    public String getOperator() {
        return operator;
    }

    public boolean isTopUp() {
        return topUp;
    }

    public String getTopUpType() {
        return topUpType;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getCardPin() {
        return cardPin;
    }

    public String getCardSerial() {
        return cardSerial;
    }

    public InternetDataModel getBoltOnDetails() {
        return boltOnDetails;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public String get_id() {
        return _id;
    }

    public String getAmount() {
        return amount;
    }

    public int getTransactionCount() {
        return transactionCount;
    }
}
