package ir.fennolin.psp.mana.model;

/**
 * A card-to-card row of the transaction history, read from the "TRXDETAIL" JSON of a
 * HistoryTransactionResponse, so the keys are the same as there.
 */
public class CardToCardHistoryResponse {

    /**
     * Null when the transfer has no outcome; the screen then shows it as failed.
     */
    private CardToCardResponse result;

    private String sourceCardNumber;

    private String destinationCardNumber;

    private String transDate;

    /**
     * A rial amount as a String.
     */
    private String amount;

    private String cardholder;

    /**
     * pinned_to_top and pinnable are snake_case to match response keys.
     */
    private boolean pinnable;

    private boolean pinned_to_top;

    public CardToCardResponse getResult() {
        return result;
    }

    public String getSourceCardNumber() {
        return sourceCardNumber;
    }

    public String getDestinationCardNumber() {
        return destinationCardNumber;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getAmount() {
        return amount;
    }

    public String getCardholder() {
        return cardholder;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }
}
