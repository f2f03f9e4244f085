package ir.fennolin.psp.mana.dao;

/**
 * One entry of the score guide, read by Gson from the backend's JSON; a hidden one is shown locked.
 */
public class GuideReward {
    private String title;
    private String description;
    private boolean hidden;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean getHidden() {
        return hidden;
    }
}
