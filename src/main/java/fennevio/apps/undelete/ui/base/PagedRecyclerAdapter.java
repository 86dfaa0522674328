/*
 * A RecyclerView adapter base that inserts header rows between pages of content and converts
 * between adapter positions and content indexes. Positions are counted in blocks of pageSize + 1,
 * shifted by offset. The first slot of each block is a separator, and it holds a header only past
 * the first page and while its header index is below headerCount. Subclasses supply the content
 * count, ids, holders and binding. View-type choice, item ids and bind dispatch use these rules to
 * route each position to header or content code.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public abstract class PagedRecyclerAdapter<V, P extends SelectableViewHolder> extends SelectableAdapter<V, P> {
    public static final Companion Companion = new Companion(null);
    /**
     * Upper limit on inserted headers. It is 0 by default, so no headers appear until it is set.
     */
    private int headerCount;
    /**
     * Shifts the block boundaries. Every position sum that uses it is clamped at 0 before
     * dividing.
     */
    private int offset;
    /**
     * Every calculation divides by pageSize + 1, so a block is one separator slot plus pageSize
     * others.
     */
    private int pageSize = 10;

    public abstract int getContentCount();

    public abstract P createHeaderHolder(ViewGroup parent);

    @Override
    public P onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    public abstract P createContentHolder(ViewGroup parent, int type);

    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public final void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public abstract void bindContent(P p, int i);

    public abstract void bindHeader(P holder, int position);

    public abstract long getContentId(int contentIndex);

    // Maps an adapter position to an index into the content, skipping the inserted headers.
    public final int toContentIndex(int position) {
        // Example with offset 0 and pageSize 10, when enough headers are allowed: position 12
        // gives 12 − min(12 / 11, header) = 11. Past the last header, every position subtracts the
        // full header count.
        int header = computeHeaderCount();
        return position - (Math.min((this.offset + position) / (this.pageSize + 1), header));
    }

    // Maps an index into the content to its adapter position, past the headers before it.
    public final int toAdapterPosition(int contentIndex) {
        // The search starts at the content index because headers only push positions later.
        // Example: content index 11 starts at position 11, which maps to 10, so the loop moves to
        // 12; 12 maps to 11 and is not a header, so 12 is returned.
        int position = contentIndex;
        while (toContentIndex(position) < contentIndex || isHeaderPosition(position))
            position++;
        return position;
    }

    public final int computeHeaderCount() {
        // Example: 25 items, offset 0 and pageSize 10 give 25 / 11 = 2 headers, unless headerCount
        // is lower.
        return Math.min(RangesKt.coerceAtLeast(getContentCount() + this.offset, 0) / (this.pageSize + 1), this.headerCount);
    }

    public int getItemCount() {
        // With no content the count is 0, so a header never shows on its own.
        return getContentCount() > 0 ? getContentCount() + computeHeaderCount() : 0;
    }

    public final boolean isHeaderPosition(int position) {
        return isSeparatorPosition(position) && hasHeader(position);
    }

    public final boolean isSeparatorPosition(int position) {
        // With offset 0 and pageSize 10, positions 0, 11, 22 and so on are separators. A negative
        // sum is clamped to 0 and counts as a separator.
        return RangesKt.coerceAtLeast(this.offset + position, 0) % (this.pageSize + 1) == 0;
    }

    public final int headerIndex(int position) {
        // Counts the separators before the position, as toContentIndex does. With offset 0 and
        // pageSize 10, the header at position 22 gets index 2 and the one at 110 index 10.
        return RangesKt.coerceAtLeast(position + this.offset, 0) / (this.pageSize + 1);
    }

    // Header view types are 1..19; content uses 0.
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            // Header indexes of 18 and above all share type 19. For example, index 25 gives
            // min(25, 18) + 1 = 19.
            return RangesKt.coerceAtMost(headerIndex(position), 18) + 1;
        }
        return 0;
    }

    public final boolean hasHeader(int position) {
        int header = headerIndex(position);
        // A separator whose clamped sum is below pageSize, such as position 0 with offset 0, gets
        // no header. Indexes at or past headerCount get none either.
        return RangesKt.coerceAtLeast(this.offset + position, 0) >= this.pageSize && header >= 0 && header < this.headerCount;
    }

    public final long getItemId(int position) {
        // Every separator position, header or not, gets id -(position + 1); for example, position
        // 11 gets -12. Other positions use the content id found through toContentIndex.
        return isSeparatorPosition(position) ? -(position + 1L) : getContentId(toContentIndex(position));
    }

    public P createItemViewHolder(ViewGroup parent, int viewType) {
        // Types 0 and 20 and above create content holders, which receive the type. Types 1 through
        // 19 create header holders.
        if (viewType == 0 || viewType >= 20) {
            return createContentHolder(parent, viewType);
        }
        return createHeaderHolder(parent);
    }

    public void bindItem(P holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // The branch depends on the holder, not the position. Selectable holders are bound as
        // headers with headerIndex, and all others as content with toContentIndex.
        if (holder.isSelectable()) {
            bindHeader((P) holder, headerIndex(position));
        } else {
            bindContent((P) holder, toContentIndex(position));
        }
    }

    @Override
    public void onBindViewHolder(P holder, int position) {
        // All binding goes through bindItem, so subclasses override bindHeader and bindContent
        // instead.
        bindItem((P) ((SelectableViewHolder) holder), position);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
