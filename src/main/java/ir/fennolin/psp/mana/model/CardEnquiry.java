package ir.fennolin.psp.mana.model;

/**
 * Answer to a card-to-card enquiry: the destination card's holder and the reference number the
 * transfer must send back. errorMessage is shown when success is false.
 */
public class CardEnquiry {

    private boolean success;

    private String errorMessage;

    private String cardholder;

    private String referenceNumber;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getCardholder() {
        return cardholder;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }
}
