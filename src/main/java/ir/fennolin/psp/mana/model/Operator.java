package ir.fennolin.psp.mana.model;

import java.io.Serializable;

/**
 * A mobile operator. title is the Latin name ("MTN", "MCI", "RIGHTEL"), title_farsi the one shown.
 */
public class Operator implements Serializable {

    private String title;

    private String title_farsi;

    public String getTitle() {
        return title;
    }

    public String getTitle_farsi() {
        return title_farsi;
    }
}
