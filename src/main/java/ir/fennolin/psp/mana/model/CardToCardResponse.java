package ir.fennolin.psp.mana.model;

import java.io.Serializable;

/**
 * Result of a card-to-card transfer, also the result object of a transfer history row. Serializable
 * because it travels in an Intent. The server does not send the amount, the two card numbers and
 * the holder: the app sets them from what the user confirmed.
 */
public class CardToCardResponse implements Serializable {

    /**
     * message is shown on success and errorMessage on failure.
     */
    private boolean success;

    private String message;

    private String errorMessage;

    private String referenceId;

    private String traceId;

    /**
     * Epoch seconds of the transfer.
     */
    private long time;

    private String amount;

    private String sourceCardNumber;

    private String destinationCardNumber;

    private String cardHolder;

    /**
     * pinned_to_top and pinnable are snake_case to match response keys.
     */
    private boolean pinnable;

    private boolean pinned_to_top;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getTraceId() {
        return traceId;
    }

    public long getTime() {
        return time;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSourceCardNumber() {
        return sourceCardNumber;
    }

    public void setSourceCardNumber(String sourceCardNumber) {
        this.sourceCardNumber = sourceCardNumber;
    }

    public String getDestinationCardNumber() {
        return destinationCardNumber;
    }

    public void setDestinationCardNumber(String destinationCardNumber) {
        this.destinationCardNumber = destinationCardNumber;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public boolean isPinnable() {
        return pinnable;
    }

    public boolean isPinned_to_top() {
        return pinned_to_top;
    }
}
