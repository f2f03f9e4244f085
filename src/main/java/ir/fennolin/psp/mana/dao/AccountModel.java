package ir.fennolin.psp.mana.dao;

/**
 * A card number stored on the device by an earlier version; each is moved to the server's card
 * list and then deleted.
 */
public class AccountModel {
    private Long id;
    private String pan;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
