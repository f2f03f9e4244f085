package ir.fennolin.psp.mana.model;

/**
 * A trip duration offered for a travel insurance.
 */
public class DurationModel {

    private int id;

    private String title;

    public int getId() {
        return id;
    }

    /**
     * The spinner shows only the title.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * Equal when both the id and the title match, so a saved choice is found again in a freshly
     * fetched list.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DurationModel that = (DurationModel) o;

        if (id != that.id) return false;
        return title != null ? title.equals(that.title) : that.title == null;
    }
}
