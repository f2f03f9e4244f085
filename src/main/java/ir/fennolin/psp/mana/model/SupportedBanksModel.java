package ir.fennolin.psp.mana.model;

/**
 * One bank of the card-to-card list. logo names a drawable; an unknown name shows ic_default.
 */
public class SupportedBanksModel {
    private String name;
    private String logo;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
