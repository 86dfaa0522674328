/*
 * Holds one group of rows with its key, display name, selection map, checked flag, timestamp and
 * index. Identity comes from key and displayName alone; the rest is mutable state that equals and
 * hashCode ignore.
 */
package fennevio.apps.undelete.ui.base;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fennevio.apps.undelete.storage.sqlite.Row;
import kotlin.jvm.internal.Intrinsics;

public final class CellGroup {
    @NotNull
    private final String key;
    @NotNull
    private final String displayName;
    private boolean checked;
    private long timestamp;
    @NotNull
    private final List<Row> items;
    @NotNull
    private HashMap<Integer, Boolean> selectionMap;

    @NotNull
    public final String getKey() {
        return this.key;
    }

    @NotNull
    public final String getDisplayName() {
        return this.displayName;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @NotNull
    public final List<Row> getItems() {
        // The list starts empty and is returned without copying, so callers fill the group's rows
        // through this getter.
        return this.items;
    }

    @NotNull
    public final HashMap<Integer, Boolean> getSelectionMap() {
        return this.selectionMap;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The group's place in the list when it was made: its stable id. */
    private int index;

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public CellGroup(@NotNull String key, @NotNull String displayName) {
        this.key = key;
        this.displayName = displayName;
        this.items = (List<Row>)(new ArrayList<Row>());
        this.selectionMap = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        // Two groups with the same key and displayName are equal even if their rows, selection,
        // checked state or timestamp differ, so sets and maps treat them as one entry.
        if (this != o) {
            if (o instanceof CellGroup) {
                CellGroup other = (CellGroup) o;
                if (Intrinsics.areEqual(key, other.key) && Intrinsics.areEqual(displayName, other.displayName)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String key = this.key;
        // Combines with a 31 multiplier: a key hash of 5 and a name hash of 7 give 5*31+7 = 162.
        // This matches equals, since both use only key and displayName.
        int result = (key != null ? key.hashCode() : 0) * 31;
        String displayName = this.displayName;
        return result + (displayName != null ? displayName.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CellGroup(key=" + key + ", displayName=" + displayName + ")";
    }
}
