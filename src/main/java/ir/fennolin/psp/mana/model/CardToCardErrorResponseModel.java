package ir.fennolin.psp.mana.model;

/**
 * Error body of a card enquiry or transfer: each field holds the message for the request field of
 * the same name, or null when that field was accepted.
 */
public class CardToCardErrorResponseModel {

    private String sourceCardNumber;

    private String destinationCardNumber;

    private String amount;

    private String password;

    private String sourceCardId;

    private String month;

    private String year;

    private String cvv2;

    private String cardName;

    private String sourceComment;

    private String destinationComment;

    private String destinationCardId;

    public String getSourceCardNumber() {
        return sourceCardNumber;
    }

    public String getDestinationCardNumber() {
        return destinationCardNumber;
    }

    public String getAmount() {
        return amount;
    }

    public String getPassword() {
        return password;
    }

    public String getSourceCardId() {
        return sourceCardId;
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

    public String getCardName() {
        return cardName;
    }

    public String getSourceComment() {
        return sourceComment;
    }

    public String getDestinationComment() {
        return destinationComment;
    }

    public String getDestinationCardId() {
        return destinationCardId;
    }
}
