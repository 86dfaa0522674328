package fennevio.apps.undelete.storage.sqlite;

import kotlin.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Represents a potentially partial record from an SQLite file.
 */
public final class Cell implements Row {

    /**
     * Identifies where we decoded a cell from.
     */
    public enum Origin {
        Unknown, FreeBlock, UnallocatedSpace;
    }

    /**
     * The number of payload bytes in the cell.
     */
    public long getPayload() {
        return payload;
    }

    /**
     * The row id of the cell.
     */
    @Override
    public long getRowId() {
        return rowId;
    }

    /**
     * Sets where the cell was found.
     */
    public void setSource(Origin origin) {
        this.source = origin;
    }

    /**
     * The offset between the first column in the table and the first
     * column in the cell.
     */
    public int getShift() {
        return shift;
    }

    /**
     * A map from column names to ordinals.
     */
    public LinkedHashMap<String, Integer> getNames() {
        return names;
    }

    private int baseOffset;
    private long payload;
    private long headerBytes;
    private long headerOffset;
    private long dataOffset;
    private long rowId;

    private int shift;
    private Origin source;

    /**
     * These lists are filled in place by readHeader and readData. The constructor keeps the
     * references it is given, so the caller's lists change with them.
     */
    private final List<Pair<SerialType, Long>> serials;
    private final List<Long> offsets;
    private final LinkedHashMap<String, Integer> names;
    private final List<Object> data;

    public Cell(final int baseOffset, final long payload, final long headerBytes,
                final long headerOffset, final long dataOffset, final long rowId) {
        this(baseOffset, payload, headerBytes, headerOffset, dataOffset, rowId, 0, Origin.Unknown,
                new ArrayList<Pair<SerialType, Long>>(), new ArrayList<Long>(),
                new LinkedHashMap<String, Integer>(), new ArrayList<Object>());
    }

    public Cell(final int baseOffset,
                final long payload,
                final long headerBytes,
                final long headerOffset,
                final long dataOffset,
                final long rowId,
                final int shift,
                final Origin source,
                final List<Pair<SerialType, Long>> serials,
                final List<Long> offsets,
                final LinkedHashMap<String, Integer> names,
                final List<Object> data) {
        this.baseOffset = baseOffset;
        this.payload = payload;
        this.headerBytes = headerBytes;
        this.headerOffset = headerOffset;
        this.dataOffset = dataOffset;
        this.rowId = rowId;

        this.shift = shift;
        this.source = source;

        this.serials = serials;
        this.offsets = offsets;
        this.names = names;
        this.data = data;
    }


    /**
     * Reads the serial types from the cell header and records the offset
     * of each column's value within the data block.
     *
     * @param page the buffer containing the header data to decode
     * @throws IOException if a varint can't be read
     */
    public void readHeader(final ByteBuffer page) throws IOException {
        // The header starts headerOffset bytes past baseOffset. The sum is cast to int, so it must
        // fit in the buffer's int position range.
        page.position((int)(headerOffset + baseOffset));
        // remaining counts down the header bytes not yet consumed. Each varint subtracts its own
        // encoded length, so the loop ends once headerBytes are used up.
        for (long remaining = headerBytes, rollingOffset = 0; remaining > 0; ) {
            final VarintReader.VarintResult r = VarintReader.readVarint(page);
            // A zero-length read means no varint could be decoded. Stopping here keeps remaining
            // from never shrinking.
            if (r.length == 0) {
                break;
            }
            remaining -= r.length;
            final SerialType c = SerialType.companion.fromCode(r.value);
            serials.add(new Pair<>(c, r.value));
            offsets.add(rollingOffset);
            // Offsets are relative to the start of the data block. For example, codes 1, 17 and 4
            // give offsets 0, 1 and 3, because BYTE takes 1 byte and STRING 17 takes (17 - 13) / 2
            // = 2.
            rollingOffset += c.contentLength(r.value);
        }
    }

    /**
     * Decodes the value of each column from the cell's data block.
     */
    public void readData(final ByteBuffer page) {
        int col = 0;
        for (final Pair<SerialType, Long> typeCode : serials) {
            // serials and offsets are parallel lists filled by readHeader, so readHeader must run
            // first. Each value is decoded from its own absolute position.
            page.position((int)(baseOffset + dataOffset + offsets.get(col++)));
            data.add(typeCode.getFirst().decode(typeCode.getSecond().longValue(), page));
        }
    }

    /**
     * Tests the column types against the pattern for each shift up to the
     * pattern's maximum, and records the first shift at which all of them fit.
     */
    public final boolean detectShift(final Pattern p) {
        // A column count outside the pattern's range fails without trying any shift, and leaves
        // the stored shift unchanged.
        if (serials.size() < p.getMinCount()
            || serials.size() > p.getMaxCount()) {
            return false;
        }

        // Shifts are tried in ascending order, so the smallest matching shift is the one recorded.
        for (int shift = 0; shift <= p.getMaxShift(); ++shift) {
            boolean matches = true;
            int col = 0;
            for (final Pair<SerialType, Long> typeCode : serials) {
                if (!p.accepts(col++, shift, typeCode.getFirst())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                this.shift = shift;
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param p the filter description
     * @return true if this record matches the filter
     */
    public boolean matches(final Pattern p) {
        return p.matches(this);
    }

    /**
     * @return the decoded value of the named column, or null if the name is unknown or the
     * record ends before it (as a row written before a column was added does)
     */
    @Override
    public Object getValue(final String columnName) {
        final Integer ordinal = names.get(columnName);
        // The ordinal indexes the decoded values, so readData must have run before any lookup.
        return ordinal != null && ordinal < data.size() ? data.get(ordinal) : null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Cell)) {
            return false;
        }
        final Cell cell = (Cell) other;
        return baseOffset == cell.baseOffset
                && payload == cell.payload
                && headerBytes == cell.headerBytes
                && headerOffset == cell.headerOffset
                && dataOffset == cell.dataOffset
                && getRowId() == cell.getRowId()
                && shift == cell.shift
                && Objects.equals(source, cell.source)
                && Objects.equals(serials, cell.serials)
                && Objects.equals(offsets, cell.offsets)
                && Objects.equals(names, cell.names)
                && Objects.equals(data, cell.data);
    }

    @Override
    public int hashCode() {
        int result = baseOffset;
        // Each long is folded into an int by XOR-ing its high and low 32 bits.
        result = 31 * result + (int) (payload ^ (payload >>> 32));
        result = 31 * result + (int) (headerBytes ^ (headerBytes >>> 32));
        result = 31 * result + (int) (headerOffset ^ (headerOffset >>> 32));
        result = 31 * result + (int) (dataOffset ^ (dataOffset >>> 32));
        final long id = getRowId();
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + shift;
        result = 31 * result + Objects.hashCode(source);
        result = 31 * result + Objects.hashCode(serials);
        result = 31 * result + Objects.hashCode(offsets);
        result = 31 * result + Objects.hashCode(names);
        result = 31 * result + Objects.hashCode(data);
        return result;
    }

    @Override
    public String toString() {
        return "Cell(baseOffset=" + baseOffset + ", payload=" + payload + ", headerBytes=" + headerBytes
                + ", headerOffset=" + headerOffset + ", dataOffset=" + dataOffset + ", rowId=" + getRowId()
                + ", shift=" + shift + ", source=" + source + ", serials=" + serials + ", offsets=" + offsets
                + ", names=" + names + ", data=" + data + ")";
    }
}
