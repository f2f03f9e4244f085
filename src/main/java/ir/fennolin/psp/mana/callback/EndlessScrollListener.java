/*
 * Infinite-scroll listener for AbsListView that calls onLoadMore when the end of the list comes
 * within visibleThreshold items. The return value of onLoadMore becomes the loading flag, so
 * returning true blocks further calls until the item count grows.
 */
package ir.fennolin.psp.mana.callback;

import android.widget.AbsListView;

public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private int visibleThreshold = 1;
    private int currentPage;
    private int previousTotal;
    private boolean loading = true;
    private int startPage;

    protected EndlessScrollListener() {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // A shrinking count signals a reset adapter: paging restarts at startPage, and an empty
        // list re-arms loading.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            currentPage++;
        }


        // E.g. with 20 items and 10 visible, onLoadMore(1, 20) fires once firstVisibleItem reaches
        // 9.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            loading = onLoadMore(currentPage, totalItemCount);
        }

    }

    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
