/*
 * Holds a list of CommitmentModel values that starts empty, so the getter returns null only if
 * null is set.
 */
package ir.fennolin.psp.mana.model;

import java.util.ArrayList;

public class CommitmentListModel {

    private ArrayList<CommitmentModel> commitments = new ArrayList<>();

    public ArrayList<CommitmentModel> getCommitments() {
        return commitments;
    }

    public void setCommitments(ArrayList<CommitmentModel> commitments) {
        this.commitments = commitments;
    }
}
