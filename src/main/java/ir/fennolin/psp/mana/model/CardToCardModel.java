package ir.fennolin.psp.mana.model;

/**
 * Body of a card-to-card transfer. password is the card's PIN2; month and year stay unset when the
 * source card has a saved expiry date.
 */
public class CardToCardModel {

    /**
     * A rial amount as a String.
     */
    private String amount;

    private String password;

    private String cvv2;

    private String month;

    private String year;

    private boolean save_expiration_date;

    private int sourceCardId;

    private int destinationCardId;

    private String sourceComment;

    private String destinationComment;

    /**
     * The reference number the card enquiry returned.
     */
    private String referenceNumber;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setSave_expiration_date(boolean save_expiration_date) {
        this.save_expiration_date = save_expiration_date;
    }

    public void setSourceCardId(int sourceCardId) {
        this.sourceCardId = sourceCardId;
    }

    public void setDestinationCardId(int destinationCardId) {
        this.destinationCardId = destinationCardId;
    }

    public void setSourceComment(String sourceComment) {
        this.sourceComment = sourceComment;
    }

    public void setDestinationComment(String destinationComment) {
        this.destinationComment = destinationComment;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
