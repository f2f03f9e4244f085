package ir.fennolin.psp.mana.model;

import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;

import java.io.Serializable;

/**
 * One row of the transaction history, of any eventType; the pinned transaction and the answer to
 * a pin or unpin have the same shape. Extends EsbBaseResponse and is Serializable, so every field
 * type has to stay serializable too.
 */
public class HistoryTransactionResponse extends EsbBaseResponse implements Serializable {

    /**
     * _id keeps the leading underscore of its key.
     */
    private String _id;

    /**
     * CHARGE, BILL, CHARITY, INSURANCE, ANTI_VIRUS, CARD_TRANSFER_REQUEST or
     * CARD_BALANCE_REQUEST.
     */
    private String eventType;

    private String transDate;

    /**
     * amount is a String and must be parsed by callers.
     */
    private String amount;

    /**
     * Outcome of a card transfer, whose rows carry no resultCode.
     */
    private CardToCardResponse result;

    private String pan;

    private String destinationCardNumber;

    private String billID;

    private String payID;

    /**
     * operator is the operator code as a string ("1" to "3") and topUpType the direct charge type
     * code; credit is the charged amount before tax, in rial.
     */
    private String operator;

    private boolean topUp;

    private String topUpType;

    private int credit;

    private InternetDataModel boltOnDetails;

    private String mobileNumber;

    /**
     * The charity of a donation: companyId is sent back as charity_id when the row is repeated.
     */
    private int companyId;

    private String companyTitle;

    private int cardId;

    private boolean pinnable;

    private boolean pinned_to_top;

    /**
     * Read by no code here: a row reaches its detail screen as JSON ("TRXDETAIL") that the screen
     * parses into its own model, so these keep the keys those models read.
     */
    private String referenceNumber;

    private String stan;

    private String terminalCode;

    private String voucher;

    private String cardPin;

    private String cardSerial;

    private String sourceCardNumber;

    private String cardholder;

    private String availableAmount;

    private String ledgerAmount;

    private boolean reversed;

    private String reverse_message;

    private String webimeReferenceCode;

    private InsuranceResponse.InsurancePackage insurance_package;

    private String license;

    private String purchaseTransactionId;

    public String get_id() {
        return _id;
    }

    public String getEventType() {
        return eventType;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getAmount() {
        return amount;
    }

    public CardToCardResponse getResult() {
        return result;
    }

    public String getPan() {
        return pan;
    }

    public String getDestinationCardNumber() {
        return destinationCardNumber;
    }

    public String getBillID() {
        return billID;
    }

    public String getPayID() {
        return payID;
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

    public int getCredit() {
        return credit;
    }

    public InternetDataModel getBoltOnDetails() {
        return boltOnDetails;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }

    public int getCardId() {
        return cardId;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }
}
