package fennevio.apps.undelete.storage.sqlite;

/**
 * Classifies the type of data a column may hold.
 */
public enum Kind {

    /**
     *  Signals the column is not typed.
     */
    Any,

    /**
     * Signals the column should only contain nulls.
     */
    Null,

    /**
     * Signals the column should contain integer values.
     */
    Integer,

    /**
     * Signals the column should contain floating-point values.
     */
    Float,

    /**
     * Signals the column should contain string values.
     */
    String,

    /**
     * Signals the column should contain binary data values.
     */
    Blob,

    /**
     * Signals a reserved serial type.
     */
    Reserved;
}
