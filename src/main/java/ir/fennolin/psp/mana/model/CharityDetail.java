package ir.fennolin.psp.mana.model;

/**
 * Id and title of a charity, the part CharityModel shares with each of its options. The id is sent
 * as charity_id with a donation.
 */
public class CharityDetail {

    private int id;

    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
