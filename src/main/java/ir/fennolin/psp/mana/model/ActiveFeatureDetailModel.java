package ir.fennolin.psp.mana.model;

/**
 * State of one feature in ActiveFeatureListModel. A disabled feature shows message instead of
 * opening.
 */
public class ActiveFeatureDetailModel {

    private boolean disabled;

    private String message;

    public boolean isDisabled() {
        return disabled;
    }

    public String getMessage() {
        return message;
    }
}
