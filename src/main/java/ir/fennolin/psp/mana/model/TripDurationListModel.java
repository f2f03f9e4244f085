/*
 * Wraps a list of duration models that starts empty, so the getter returns a list, not null, until
 * setDurations replaces it.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class TripDurationListModel {
    private ArrayList<DurationModel> durations = new ArrayList<>();

    public ArrayList<DurationModel> getDurations() {
        return durations;
    }

    public void setDurations(ArrayList<DurationModel> durations) {
        this.durations = durations;
    }
}
