/*
 * Wraps a list of winner data models, which stays null until setWinners assigns one.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class WinnersListModel {
    private ArrayList<WinnersDataModel> winners;

    public ArrayList<WinnersDataModel> getWinners() {
        return winners;
    }

    public void setWinners(ArrayList<WinnersDataModel> winners) {
        this.winners = winners;
    }
}
