/*
 * Holds the fields of an antivirus purchase reply on top of EsbBaseResponse and, like it,
 * implements Serializable. Every value is a plain field with a getter and setter. Codes, dates,
 * the amount and the license are kept as strings, transactionCount is an int, and the three flags
 * are booleans.
 */
package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;

import java.io.Serializable;

public class AntiVirusResponse extends EsbBaseResponse implements Serializable {

    private String terminalCode;

    private String merchantCode;

    private String transDate;

    private String pan;

    private String referenceNumber;

    private String stan;

    private String voucher;

    /**
     * pinned_to_top and pinnable both read false when never set.
     */
    private boolean pinned_to_top;

    private boolean pinnable;

    /**
     * The underscore names carry straight into the accessors, as in get_id and set_id.
     */
    private String _id;

    /**
     * Reads false unless set; reverse_message is a separate field and is not tied to this flag in
     * code.
     */
    private boolean reversed;

    private String reverse_message;

    /**
     * Reads 0 when never set.
     */
    private int transactionCount;

    /**
     * Kept as a string, so any arithmetic on it must parse it first.
     */
    private String amount;

    private String license;

    private String purchaseTransactionId;


    public String getTerminalCode() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getStan() {
        return stan;
    }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }

    public void setPinned_to_top(boolean pinned_to_top) {
        this.pinned_to_top = pinned_to_top;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public void setPinnable(boolean pinnable) {
        this.pinnable = pinnable;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getReverse_message() {
        return reverse_message;
    }

    public void setReverse_message(String reverse_message) {
        this.reverse_message = reverse_message;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getPurchaseTransactionId() {
        return purchaseTransactionId;
    }

    public void setPurchaseTransactionId(String purchaseTransactionId) {
        this.purchaseTransactionId = purchaseTransactionId;
    }
}
