/*
 * Wraps one history transaction response as the pinned transaction, which stays null until
 * setPinnedTransaction assigns it.
 */
package ir.fennolin.psp.mana.model;

public class PinnedTransactionModel {
    private HistoryTransactionResponse pinnedTransaction;

    public HistoryTransactionResponse getPinnedTransaction() {
        return pinnedTransaction;
    }

    public void setPinnedTransaction(HistoryTransactionResponse pinnedTransaction) {
        this.pinnedTransaction = pinnedTransaction;
    }
}
