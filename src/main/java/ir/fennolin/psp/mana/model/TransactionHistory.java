/*
 * Serializable holder for a list of history transaction responses. Java serialization of a
 * non-empty list succeeds only if HistoryTransactionResponse is Serializable too.
 */
package ir.fennolin.psp.mana.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TransactionHistory implements Serializable {
    ArrayList<HistoryTransactionResponse> activities;

    public ArrayList<HistoryTransactionResponse> getActivities() {
        return activities;
    }

    public void setActivities(ArrayList<HistoryTransactionResponse> activities) {
        this.activities = activities;
    }
}
