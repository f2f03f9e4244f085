package ir.fennolin.psp.mana.model;

/**
 * A saved bank card. number is the card number as the server shows it; expiration_date tells
 * whether the card's expiry date is saved, so payments need not ask for it.
 */
public class CardModel {

    private int id;

    private String number;

    private String holder;

    private boolean expiration_date;

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getHolder() {
        return holder;
    }

    public boolean isExpiration_date() {
        return expiration_date;
    }
}
