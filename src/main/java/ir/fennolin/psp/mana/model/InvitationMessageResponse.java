package ir.fennolin.psp.mana.model;

/**
 * message is the text shared with the invited friend, body the description shown on screen.
 */
public class InvitationMessageResponse {

    private String message;

    private String body;

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }
}
