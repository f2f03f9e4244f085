package ir.fennolin.psp.mana.model;

import java.util.List;

/**
 * One group of the winners list: its name and the winners under it.
 */
public class WinnersDataModel {
    private String name;
    private List<WinnerDataModel> winner;

    public String getName() {
        return name;
    }

    public List<WinnerDataModel> getWinner() {
        return winner;
    }
}
