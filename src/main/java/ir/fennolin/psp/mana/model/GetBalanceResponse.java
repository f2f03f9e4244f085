/*
 * Holds a balance-inquiry reply on top of EsbBaseResponse and, like it, implements Serializable.
 * Every value is a plain field with a getter and setter. The available and ledger amounts are
 * strings, surcharge is an int, and success and the pin flags are booleans that read false until
 * set.
 */
package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;

import java.io.Serializable;

public class GetBalanceResponse extends EsbBaseResponse implements Serializable {

    private String terminalCode;

    private String merchantCode;

    private String transDate;

    private String pan;

    private String referenceNumber;

    private String stan;

    private String eventType;

    /**
     * Both amounts stay strings, so callers must parse them before doing arithmetic.
     */
    private String availableAmount;

    private String ledgerAmount;

    /**
     * A success flag declared in this class, false until set.
     */
    private boolean success;

    /**
     * Reads 0 when never set, which cannot be told apart from a real zero surcharge.
     */
    private int surcharge;

    /**
     * Defaults to false, as pinnable does.
     */
    private boolean pinned_to_top;

    private boolean pinnable;

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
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

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(String availableAmount) {
        this.availableAmount = availableAmount;
    }

    public String getLedgerAmount() {
        return ledgerAmount;
    }

    public void setLedgerAmount(String ledgerAmount) {
        this.ledgerAmount = ledgerAmount;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(int surcharge) {
        this.surcharge = surcharge;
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
}
