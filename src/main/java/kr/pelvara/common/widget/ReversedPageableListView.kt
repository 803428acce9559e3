/*
 * Shows a list starting at its newest page and fetches older pages when the first row comes into
 * view. The first page loads as soon as the sources are set. After that, the earliest loaded item
 * keys each request for the page before it, and each page's hasPrevious flag decides whether
 * another request may follow. Loaders run on the UI thread.
 */
package kr.pelvara.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView
import app.http.PageData

/**
 * A list that opens at its newest page and loads older pages as it is scrolled to the top.
 * The first loader gives the newest page; the second gives a loader for the page before an item;
 * each loaded page goes to the third, which puts it in front of what is shown.
 */
class ReversedPageableListView<T>(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    /**
     * The first item of the latest non-empty page, which is the oldest item shown.
     */
    private var earliest: T? = null
    /**
     * Cleared while a request is posted, so the many onScroll calls at the top start only one
     * load.
     */
    private var hasPrevious = false

    fun setDataSources(firstPage: () -> PageData<T>, pageBefore: (T) -> () -> PageData<T>, prepend: (List<T>) -> Unit) {
        load(firstPage, prepend)
        setOnScrollListener(object : OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val before = earliest
                // For example, after a first page holding items 16 to 25, scrolling to the top
                // asks for the page before item 16.
                if (firstVisibleItem == 0 && hasPrevious && before != null) {
                    hasPrevious = false
                    // Posted so that the prepend happens after the current scroll callback rather
                    // than inside it.
                    post { load(pageBefore(before), prepend) }
                }
            }
        })
    }

    private fun load(loader: () -> PageData<T>, prepend: (List<T>) -> Unit) {
        val page = loader()
        hasPrevious = page.hasPrevious
        // An empty page keeps the earliest item and shows nothing new; its hasPrevious still
        // decides whether loading continues.
        if (page.items.isEmpty()) return
        earliest = page.items.first()
        prepend(page.items)
    }
}
