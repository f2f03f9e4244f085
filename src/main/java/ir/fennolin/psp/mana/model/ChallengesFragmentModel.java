package ir.fennolin.psp.mana.model;

/**
 * One row of the challenges list; only its title is shown.
 */
public class ChallengesFragmentModel {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
