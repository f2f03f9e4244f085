package ir.fennolin.psp.mana.model;

/**
 * Body of a card balance request. cardId is the saved card's id as a String; month and year stay
 * unset when the card has a saved expiry date.
 */
public class GetBalanceModel {

    private String cardId;

    private String pin;

    private String cvv2;

    private String month;

    private String year;

    private boolean save_expiration_date;

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setPin(String pin) {
        this.pin = pin;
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
}
