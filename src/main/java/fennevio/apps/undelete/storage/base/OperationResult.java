package fennevio.apps.undelete.storage.base;

/** The outcome code of a native file-system operation; for a deleted inode, whether it can be recovered. */
public enum OperationResult {
    Success(0),
    Failure(1);

    private final int value;

    OperationResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The result with this value; Failure for any value that is not Success's. */
    public static OperationResult fromValue(int value) {
        for (OperationResult r : values()) {
            if (r.value == value) return r;
        }
        return Failure;
    }

    public static OperationResult fromInt(int value) {
        return fromValue(value);
    }

    public static OperationResult fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : Failure;
    }
}
