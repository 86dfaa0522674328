package fennevio.apps.undelete.storage.sqlite;

/**
 * Describes how to filter for records by column types and
 * relative location.
 */
public interface Pattern {
    int getMinCount();
    int getMaxCount();
    int getMaxShift();

    /**
     * Called by Cell.detectShift for each column index and every shift from zero to getMaxShift.
     */
    boolean accepts(int column, int shift, SerialType serialType);
    boolean matches(Cell cell);

    int getColumn();
    int getMaxColumn();

    long sizeOf(SerialType serialType);
    void fill(Cell cell);
}
