/*
 * Pairs a message output object with a success flag; the flag is false on a new instance until
 * setIs_success sets it.
 */
package ir.fennolin.psp.mana.model;

public class MessageListModel {
    private MessageOutputModel output;
    private boolean is_success;

    public MessageOutputModel getOutput() {
        return output;
    }

    public void setOutput(MessageOutputModel output) {
        this.output = output;
    }

    public boolean is_success() {
        return is_success;
    }

    public void setIs_success(boolean is_success) {
        this.is_success = is_success;
    }
}
