/*
 * View helpers: a typed findViewById wrapper, and a lazy, read-only walk over a ViewGroup's direct
 * children as an Iterator or a Kotlin Sequence.
 */
package tiny.lib.support;

import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.Iterator;

public final class ViewKt {
    public static final <T extends View> T findView(View receiver, int id) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        View view = receiver.findViewById(id);
        // Throws when no view has the id, instead of returning null; the cast to T is unchecked,
        // so a wrong type fails with ClassCastException where the caller uses the result.
        Intrinsics.checkExpressionValueIsNotNull(view, "findViewById(id)");
        return (T) view;
    }

    public static final Iterator<View> childIterator(final ViewGroup receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return (Iterator) (new Iterator() {
            private int index;

            @Override
            public Object next() {
                return this.nextChild();
            }

            @Override
            public boolean hasNext() {
                // Reads getChildCount on every call, so children added or removed during iteration
                // change what is left to visit.
                return this.index < receiver.getChildCount();
            }

            public View nextChild() {
                return receiver.getChildAt(this.index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

        });
    }

    /**
     * Each iterator call starts a fresh walk from index 0, so the sequence can be traversed more
     * than once.
     */
    public static final Sequence<View> children(final ViewGroup receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return new Sequence<View>() {
            @Override
            public Iterator<View> iterator() {
                return ViewKt.childIterator(receiver);
            }
        };
    }
}
