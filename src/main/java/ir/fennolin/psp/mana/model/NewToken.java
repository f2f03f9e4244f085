package ir.fennolin.psp.mana.model;

/**
 * The Bearer token, stored under "newtoken" and sent by most requests.
 */
public class NewToken {

    private String token;

    public String getToken() {
        return token;
    }
}
