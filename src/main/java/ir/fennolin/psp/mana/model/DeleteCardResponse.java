package ir.fennolin.psp.mana.model;

/**
 * Answer to a card deletion; message is null when the server sends none.
 */
public class DeleteCardResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
