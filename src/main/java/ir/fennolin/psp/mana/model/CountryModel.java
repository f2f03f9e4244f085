package ir.fennolin.psp.mana.model;

/**
 * A destination country of a travel insurance.
 */
public class CountryModel {

    private int id;

    private String name;

    public int getId() {
        return id;
    }

    /**
     * The spinner shows only the name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Equal when both the id and the name match, so a saved choice is found again in a freshly
     * fetched list.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CountryModel that = (CountryModel) o;

        if (id != that.id) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }
}
