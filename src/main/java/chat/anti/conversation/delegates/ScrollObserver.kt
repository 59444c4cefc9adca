/*
 * Turns changes in a ListView's first visible row into two callbacks. Each observe method installs
 * a listener that compares the new first visible index with the one stored in the shared field.
 * The two methods map the scroll direction to the callbacks in opposite ways. A later call
 * replaces the earlier listener on that view, but the stored index carries over.
 */
package chat.anti.conversation.delegates

import android.widget.AbsListView
import android.widget.ListView

class ScrollObserver(
    private val onScrollToTheStart: () -> Unit,
    private val onScrollAway: () -> Unit,
) {
    private var lastFirstVisibleItem: Int? = null

    fun observeScrollAway(listView: ListView) {
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                /* not used */
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                val lastItem = lastFirstVisibleItem
                // Callbacks fire only when the first visible row changes, so scrolling within one
                // row does nothing.
                if (lastItem != null && firstVisibleItem == lastItem) return

                // The first event only records a baseline; after that, last 3 and now 5 calls
                // onScrollAway, and now 1 calls onScrollToTheStart.
                if (lastItem != null) {
                    if (firstVisibleItem > lastItem) {
                        onScrollAway()
                    } else {
                        onScrollToTheStart()
                    }
                }
                lastFirstVisibleItem = firstVisibleItem
            }
        })
    }

    fun observeScrollToStart(listView: ListView) {
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {
                val lastItem = lastFirstVisibleItem
                if (lastItem != null && firstVisibleItem == lastItem) return

                if (lastItem != null) {
                    // Reversed mapping: with last 5 and now 2, this calls onScrollAway.
                    if (firstVisibleItem < lastItem) {
                        onScrollAway()
                    } else {
                        onScrollToTheStart()
                    }
                }
                lastFirstVisibleItem = firstVisibleItem

            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                /* not used */
            }
        })
    }
}
