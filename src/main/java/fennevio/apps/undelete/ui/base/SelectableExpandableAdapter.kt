/*
 * Keeps the set of selected rows for an expandable list and redraws the whole list after each
 * change, so every row can show whether it is selected.
 */
package fennevio.apps.undelete.ui.base

import android.support.v7.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import fennevio.apps.undelete.storage.sqlite.Row

/** An expandable list whose child rows can be selected; the listener hears each change made through setSelected. */
abstract class SelectableExpandableAdapter<G : RecyclerView.ViewHolder, C : RecyclerView.ViewHolder> : AbstractExpandableItemAdapter<G, C>() {
    /**
     * A hash set, so selecting the same row twice keeps one entry; Row's equality decides what
     * counts as the same row.
     */
    val selectedCells = HashSet<Row>()
    private var selectionChanged: () -> Unit = {}

    fun setOnSelectionChangedListener(listener: () -> Unit) {
        selectionChanged = listener
    }

    fun setSelected(cell: Row, selected: Boolean) {
        if (selected) selectedCells.add(cell) else selectedCells.remove(cell)
        selectionChanged()
        notifyDataSetChanged()
    }

    /**
     * Unlike setSelected, this does not call the selection listener.
     */
    fun clearSelection() {
        selectedCells.clear()
        notifyDataSetChanged()
    }
}
