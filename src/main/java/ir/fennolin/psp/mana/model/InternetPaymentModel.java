package ir.fennolin.psp.mana.model;

/**
 * Body of a data package purchase and of its voucher check. boltOnId is the id of the package;
 * month and year stay unset when the card has a saved expiry date.
 */
public class InternetPaymentModel {

    private int cardId;

    private String mobileNumber;

    private int boltOnId;

    /**
     * pin is the card's PIN2.
     */
    private String pin;

    private String cvv2;

    private String month;

    private String year;

    private boolean save_expiration_date;

    private String voucher;

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setBoltOnId(int boltOnId) {
        this.boltOnId = boltOnId;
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

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }
}
