package fennevio.apps.undelete.storage.sqlite;

/**
 * A record whose column values can be looked up by name.
 */
public interface Row {
    long getRowId();

    /**
     * Cell returns null when the name is not a known column.
     */
    Object getValue(String columnName);
}
