/*
 * Holds favourite contacts as strings in a list that starts empty.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class FavoriteContacts {
    private ArrayList<String> favorite_contacts = new ArrayList<>();

    public ArrayList<String> getFavorite_contacts() {
        return favorite_contacts;
    }

    public void setFavorite_contacts(ArrayList<String> favorite_contacts) {
        this.favorite_contacts = favorite_contacts;
    }
}
