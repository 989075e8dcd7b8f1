/*
 * Lays out a real RecyclerView with a three-column GridLayoutManager under Robolectric, then asks
 * GridSpacingDecoration for the offsets of each of its six laid-out children, once with edge
 * spacing and once without. Each test compares the left, top, right and bottom offsets of every
 * item, row by row, with a fixed table.
 */
package com.lanredor.android.utils

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GridSpacingDecorationTest {

    /** left, top, right, bottom of each of six items in three columns, spacing 30. */
    private fun offsets(includeEdge: Boolean): List<List<Int>> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val recyclerView = RecyclerView(context)
        // The span count of 3 matches the column count passed to the decoration.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply { minimumHeight = 10 }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 6
        }
        // Measuring and laying out at 300x600 attaches the children; without this step childCount
        // is zero and the offset list comes back empty. Six items of height 10 all fit.
        recyclerView.measure(
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY)
        )
        recyclerView.layout(0, 0, 300, 600)
        val decoration = GridSpacingDecoration(3, 30, includeEdge)
        return (0 until recyclerView.childCount).map {
            val rect = Rect()
            decoration.getItemOffsets(rect, recyclerView.getChildAt(it), recyclerView, RecyclerView.State())
            listOf(rect.left, rect.top, rect.right, rect.bottom)
        }
    }

    @Test
    fun withEdges() {
        // With edges and spacing 30, each column's left and right sum to 40 (30+10, 20+20, 10+30),
        // which is 30*4/3, so every column loses the same width. Only the first row gets a top of
        // 30, and every item gets a bottom of 30.
        assertEquals(
            listOf(
                listOf(30, 30, 10, 30), listOf(20, 30, 20, 30), listOf(10, 30, 30, 30),
                listOf(30, 0, 10, 30), listOf(20, 0, 20, 30), listOf(10, 0, 30, 30)
            ),
            offsets(true)
        )
    }

    @Test
    fun withoutEdges() {
        // Without edges, each column's left and right sum to 20 (0+20, 10+10, 20+0), which is
        // 30*2/3, and the outer edges get 0. The second row gets a top of 30, and no item gets a
        // bottom.
        assertEquals(
            listOf(
                listOf(0, 0, 20, 0), listOf(10, 0, 10, 0), listOf(20, 0, 0, 0),
                listOf(0, 30, 20, 0), listOf(10, 30, 10, 0), listOf(20, 30, 0, 0)
            ),
            offsets(false)
        )
    }
}
