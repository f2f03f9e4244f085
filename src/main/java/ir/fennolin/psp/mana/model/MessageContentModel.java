package ir.fennolin.psp.mana.model;

/**
 * One support message. sent_by holds the id of the sender, the user's own id or an operator's.
 */
public class MessageContentModel {

    private String content;

    private String sent_by;

    private String created_at;

    public String getContent() {
        return content;
    }

    public String getSent_by() {
        return sent_by;
    }

    public String getCreated_at() {
        return created_at;
    }
}
