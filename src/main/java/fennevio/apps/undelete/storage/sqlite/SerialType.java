package fennevio.apps.undelete.storage.sqlite;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The serial types of the columns in an SQLite record header,
 * each classified by a {@link Kind}.
 */
public enum SerialType {


    NULL(Kind.Null),

    BYTE(Kind.Integer),
    SHORT(Kind.Integer),
    INT24(Kind.Integer),
    INT(Kind.Integer),
    LONG48(Kind.Integer),
    LONG(Kind.Integer),
    DOUBLE(Kind.Float),
    ZERO(Kind.Integer),
    ONE(Kind.Integer),

    RESERVED(Kind.Reserved),

    BLOB(Kind.Blob),
    STRING(Kind.String);

    public final long contentLength(final long w) {
        switch (this) {
            case BYTE:
                return 1L;
            case INT24:
                return 3L;
            case INT:
                return 4L;
            case SHORT:
                return 2L;
            case LONG48:
                return 6L;
            case LONG:
            case DOUBLE:
                return 8L;
            case BLOB:
                // The code encodes the length. A BLOB with code 20 holds (20 - 12) / 2 = 4 bytes.
                return (w - 12) / 2;
            case STRING:
                return (w - 13) / 2;
        }
        // NULL, ZERO, ONE and RESERVED take no bytes in the data block.
        return 0;
    }
    public final Object decode(final long w, final ByteBuffer i) {
        switch (this) {
            case BYTE:
                return (i.get());
            case SHORT:
                return (i.getShort());
            case INT24:
                // The high short is signed and the low byte unsigned, so the sign comes from the
                // first byte. This assumes a big-endian buffer.
                return ((int) (i.getShort() << 8) + (i.get() & 0xFF));
            case INT:
                return (i.getInt());
            case LONG48:
                // Signed high int shifted by 16, plus the unsigned low short, gives a 48-bit
                // signed value.
                return (((long) i.getInt() << 16) + (i.getShort() & 0xFFFF));
            case LONG:
                return (i.getLong());
            case DOUBLE:
                return (i.getDouble());
            case BLOB:
                final byte[] blob = readBytes((w - 12) / 2, i);
                return (blob);
            case STRING:
                final byte[] data = readBytes((w - 13) / 2, i);
                // Text is stored as UTF-8, SQLite's default encoding.
                return (new String(data, StandardCharsets.UTF_8));
            case ZERO:
                return (0);
            case ONE:
                return (1);
            default:
                return (null);
        }
    }

    private static byte[] readBytes(final long length, final ByteBuffer i) {
        // A negative or overlong length from a corrupt code throws instead of allocating or
        // reading past the buffer.
        if (length < 0 || length > i.remaining()) {
            throw new BufferUnderflowException();
        }
        final byte[] bytes = new byte[(int) length];
        i.get(bytes);
        return bytes;
    }

    SerialType(Kind kind) {
        this.kind = kind;
    }

    private final Kind kind;

    /**
     * Tests if the data type of a file column {@code this}
     * is compatible with the required column type.
     *
     * @param cKind    The classification of filter column type
     * @param optional Whether a NULL value is accepted
     * @return True if {@code this} has the desired type classification
     */
    public final boolean isCompatible(final Kind cKind, final boolean optional) {
        // NULL fits only optional columns. Integers are accepted where floats are wanted, and
        // blobs where strings are wanted.
        return cKind == Kind.Any
                || this == NULL && optional
                || this.kind == cKind
                || this.kind == Kind.Integer && cKind == Kind.Float
                || this.kind == Kind.Blob && cKind == Kind.String;
    }

    public static final SerialTypeFactory companion = new SerialTypeFactory();

    public static final class SerialTypeFactory {
        /**
         * Maps a serial type code from a record header to its type.
         */
        public final SerialType fromCode(final long code) {
            // Codes 10 and 11, and any negative code, map to RESERVED. Even codes of 12 or more
            // are BLOB, and odd codes of 13 or more are STRING.
            return code == 0 ? NULL : code == 1 ? BYTE : code == 2 ? SHORT : code == 3 ? INT24 : code == 4 ? INT : code == 5 ? LONG48 : code == 6 ? LONG : code == 7 ? DOUBLE : code == 8 ? ZERO : code == 9 ? ONE : code != 10 && code != 11 ? code >= 12L && code % 2 == 0 ? BLOB : code >= 13L && code % 2 != 0 ? STRING : RESERVED : RESERVED;
        }

        private SerialTypeFactory() {
        }
    }
}
