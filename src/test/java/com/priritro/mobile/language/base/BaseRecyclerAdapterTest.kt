/*
 * Checks the shared adapter behaviour through two adapters. With NoticeAdapter, a header adds a
 * row 0 with its own view type and shifts every item down one position, and addData, addItem and
 * removeItem report ranges in adapter positions. An observer records the insert and remove
 * callbacks as text so positions and counts can be compared. With KeyValueAdapter, which has no
 * header, the view types are read for two plain items.
 */
package com.priritro.mobile.language.base

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.adapter2.KeyValueAdapter
import com.priritro.mobile.language.adapter3.NoticeAdapter
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class BaseRecyclerAdapterTest {

    /**
     * Builds a notice as a map with title, content and createTime; n keeps each notice's texts
     * distinct.
     */
    private fun notice(n: Int) = hashMapOf<String, Any>("title" to "t$n", "content" to "c$n", "createTime" to 0L)

    @Test
    fun headerShiftsPositionsAndChangesNotifyTheirOwnRows() {
        val app = AppDriver().app
        val adapter = NoticeAdapter(app, arrayListOf(notice(0), notice(1)))
        val events = ArrayList<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events.add("insert $positionStart+$itemCount") }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events.add("remove $positionStart+$itemCount") }
        })
        adapter.addHeader(View(app))
        // Two notices plus the header give 3 rows.
        assertEquals(3, adapter.itemCount)
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1))

        // adapter position 2 shows the second notice
        val parent = FrameLayout(app)
        val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2))
        // Row 2 binds the second notice because the header takes row 0.
        adapter.onBindViewHolder(holder, 2)
        assertEquals("c1", (holder as NoticeAdapter.NoticeViewHolder).getContentText()?.text.toString())

        adapter.addData(listOf(notice(2), notice(3)))
        adapter.addItem(notice(4))
        adapter.removeItem(1)
        // Items 2 and 3 land at rows 3 and 4 (3+2), item 4 at row 5 (5+1); removeItem(1) takes an
        // adapter position, so it removes the first notice and reports row 1.
        assertEquals(listOf("insert 3+2", "insert 5+1", "remove 1+1"), events)
        // getItem uses item indexes, so after that removal index 0 holds the second notice.
        assertEquals("c1", (adapter.getItem(0) as Map<*, *>)["content"])
        // Four notices remain, plus the header, giving 5 rows.
        assertEquals(5, adapter.itemCount)

        // without a header, the first row takes its type from the first item
        val info = KeyValueAdapter(app, arrayListOf<Any>(mapOf("key" to "k", "value" to "v"), mapOf("type" to 2)))
        // The first row reads type 1 and the second type 2, the value of that item's type field.
        assertEquals(listOf(1, 2), (0..1).map { info.getItemViewType(it) })
    }
}
