package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;

import java.io.Serializable;

/**
 * Result of an insurance purchase, also rebuilt from a history row. Extends EsbBaseResponse and is
 * Serializable because it travels in an Intent, so every field type has to stay serializable too.
 */
public class InsuranceResponse extends EsbBaseResponse implements Serializable {

    private String terminalCode;

    private String transDate;

    private String pan;

    private String referenceNumber;

    private String stan;

    private String voucher;

    private String webimeReferenceCode;

    /**
     * pinned_to_top and pinnable are snake_case to match response keys, and _id keeps the leading
     * underscore of its key.
     */
    private boolean pinned_to_top;

    private boolean pinnable;

    private String _id;

    private boolean reversed;

    private String reverse_message;

    /**
     * amount is a String and must be parsed by callers. The count defaults to 0 when absent.
     */
    private String amount;

    private int transactionCount;

    private InsurancePackage insurance_package;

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

    public String getWebimeReferenceCode() {
        return webimeReferenceCode;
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

    public boolean isReversed() {
        return reversed;
    }

    public String getReverse_message() {
        return reverse_message;
    }

    public String getAmount() {
        return amount;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public InsurancePackage getInsurance_package() {
        return insurance_package;
    }

    /**
     * The purchased package; null when the response has none.
     */
    public static class InsurancePackage implements Serializable {

        private String package_name;

        public String getPackage_name() {
            return package_name;
        }
    }
}
