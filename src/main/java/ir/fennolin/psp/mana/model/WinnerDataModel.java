package ir.fennolin.psp.mana.model;

/**
 * One winner: a name and a mobile number, shown as the server sends them.
 */
public class WinnerDataModel {
    private String name;
    private String mobile;

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }
}
