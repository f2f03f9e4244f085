package ir.fennolin.psp.mana.model;

/**
 * Body of a new support message; the error reply of that request uses the same key.
 */
public class SupportSendMessageModel {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
