/*
 * Recovers deleted records from an SQLite database image by walking it page by page and parsing
 * records out of space that live cells do not use. On each b-tree page, scan probes the gap
 * between the cell pointer array and the cell content area, then each block of the page's
 * free-block chain, offering byte offsets to three parsers in turn: a table leaf cell, a bare
 * record, and a record whose header length byte is gone. A candidate counts only when its serial
 * types add up and verifyRecord accepts it against the shared Pattern. Found cells are tagged with
 * their origin, collected, and passed to the caller's ScanCallbacks, where returning false stops
 * the walk.
 */
package fennevio.apps.undelete.storage.sqlite;

import fennevio.apps.undelete.storage.io.SeekableInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tiny.lib.support.LogUtils;

public final class PageScanner {

    /**
     * Holds no fields, so the one shared instance keeps no state between scans.
     */
    public static final PageScanner INSTANCE = new PageScanner();

    private PageScanner() {
    }

    /**
     * Walks all b-tree pages of the database and collects records found in the
     * unallocated area between the cell pointers and the cell content, and in free blocks.
     */
    public final List<Cell> scan(SeekableInputStream base, Pattern pattern, Function1<? super ScanCallbacks, Unit> closure) throws IOException {
        ArrayList<Cell> deleted = new ArrayList<>();
        ScanCallbacks callback = new ScanCallbacks();
        // The caller's closure runs first so it can replace the default callbacks before the first
        // progress report of 0.
        closure.invoke(callback);
        callback.getOnProgress().invoke(0);
        byte[] header = new byte[100];
        // The 100-byte file header is read from the stream's current position; all its fields are
        // read big-endian.
        base.read(header);
        ByteBuffer hdrBuf = ByteBuffer.wrap(header);
        hdrBuf.order(ByteOrder.BIG_ENDIAN);

        // Page size is the unsigned short at header offset 16; masking keeps sizes of 32768 and up
        // positive.
        int pageSize = hdrBuf.getShort(16) & 0xffff;
        // a stored page size of 1 stands for 65536
        if (pageSize == 1) {
            pageSize = 65536;
        }
        // a stored page size of 0 is no database: there are no pages to walk
        if (pageSize == 0) {
            return deleted;
        }

        int pages = hdrBuf.getInt(28);

        long dbLen = base.getLength();

        long tFirst = hdrBuf.getInt(32);
        long tLast = hdrBuf.getInt(36);
        int kind = hdrBuf.get(20);

        // Offsets in a page count from the page's start; on page one the page header follows the
        // 100-byte file header.
        long pos = 0;
        // One page buffer is wrapped once and reused for every page, only being repositioned per
        // page.
        byte[] page = new byte[pageSize];
        ByteBuffer pageBuf = ByteBuffer.wrap(page);
        pageBuf.order(ByteOrder.BIG_ENDIAN);
        int prevP = 0;

        // Pages are visited until the stream length is reached, so a trailing partial page is
        // still visited.
        while (pos < dbLen) {
            try {
                base.seek(pos);
                base.read(page);
                pageBuf.position(pos == 0 ? 100 : 0);
            } catch (Exception e) {
                LogUtils.logWarning(this, "Error", e);

                // A page that cannot be read ends the whole scan, returning the cells found so
                // far.
                return deleted;
            }

            parsePage:
            try {
                int pageKind = pageBuf.get();
                // only b-tree pages are scanned
                if (pageKind != 13 && pageKind != 10 && pageKind != 2 && pageKind != 5) {
                    break parsePage;
                }

                // Offset of the page's first free block, 0 when the page has none.
                int freeBlock = BufferReadsKt.readUnsignedShort(pageBuf);

                int cellCount = BufferReadsKt.readUnsignedShort(pageBuf);

                int bx = BufferReadsKt.readUnsignedShort(pageBuf);
                // A stored content start of 0 is replaced by 0xffff so the gap runs to the end of
                // a maximum-size page.
                int contentStart = bx == 0 ? 0xffff : bx;

                int fragBytes = BufferReadsKt.readUnsignedByte(pageBuf);
                // Cell pointers follow the 8-byte header, two bytes each; for example, 5 cells put
                // the gap at offset 18 (118 on page one).
                int cellPtrOffset = pageBuf.position() + cellCount * 2;

                int _pos = pageBuf.position();
                int p = cellPtrOffset;
                // Bytes of unallocated gap to probe; for example, a content start of 400 with
                // pointers ending at offset 18 leaves 382. A zero or negative length skips the
                // probe loop.
                int contentLen = contentStart - cellPtrOffset;


                // Each offset is tried with the three parsers in fixed order; the first hit is
                // kept and the probe jumps ahead by that cell's payload value, otherwise it moves
                // one byte. Probing stops when 2 or fewer bytes remain.
                while (contentLen > 2) {
                    Cell cell = tryParseCellRecord(pageBuf, p, contentLen, pattern);
                    if (cell != null) {
                        cell.setSource(Cell.Origin.UnallocatedSpace);
                        deleted.add(cell);
                        // onRecord returning false stops the whole scan at once and returns the
                        // cells gathered so far; the same rule holds at every report below.
                        if (!callback.getOnRecord().invoke(cell)) {
                            return deleted;
                        }
                        // p and contentLen always move by the same amount, so p + contentLen stays
                        // at the gap's end.
                        p += (int) cell.getPayload();
                        contentLen -= (int) cell.getPayload();
                    } else {
                        cell = tryParseRecordAt(pageBuf, p, contentLen, pattern);
                        if (cell != null) {
                            cell.setSource(Cell.Origin.UnallocatedSpace);
                            deleted.add(cell);
                            if (!callback.getOnRecord().invoke(cell)) {
                                return deleted;
                            }
                            p += (int) cell.getPayload();
                            contentLen -= (int) cell.getPayload();
                        } else {
                            cell = tryParseIndexRecord(pageBuf, p, contentLen, pattern);
                            if (cell != null) {
                                cell.setSource(Cell.Origin.UnallocatedSpace);
                                deleted.add(cell);
                                if (!callback.getOnRecord().invoke(cell)) {
                                    return deleted;
                                }
                                p += (int) cell.getPayload();
                                contentLen -= (int) cell.getPayload();
                            } else {
                                contentLen--;
                                p++;
                            }
                        }
                    }
                }

                // next step
                pageBuf.position(_pos + cellCount * 2);

                // follow the chain of free blocks
                int freeNext;
                // Each free block starts with a two-byte offset of the next block and a two-byte
                // block size; an offset of 0 ends the chain.
                if (freeBlock != 0) {
                    for (freeNext = freeBlock; freeNext != 0; freeNext = freeBlock) {
                        try {
                            pageBuf.position(freeBlock + 2);
                            int blockSize = BufferReadsKt.readUnsignedShort(pageBuf);

                            int palt = freeBlock;
                            // Blocks of 10 bytes or fewer are not probed. Probing starts at the
                            // block's first byte, so its four header bytes are probed too, with
                            // the same parsers and stepping as the gap.
                            while (blockSize > 10) {
                                Cell cell = tryParseCellRecord(pageBuf, palt, blockSize, pattern);
                                if (cell != null) {
                                    cell.setSource(Cell.Origin.FreeBlock);
                                    deleted.add(cell);
                                    if (!callback.getOnRecord().invoke(cell)) {
                                        return deleted;
                                    }
                                    palt += (int) cell.getPayload();
                                    blockSize -= (int) cell.getPayload();
                                } else {
                                    cell = tryParseRecordAt(pageBuf, palt, blockSize, pattern);
                                    if (cell != null) {
                                        cell.setSource(Cell.Origin.FreeBlock);
                                        deleted.add(cell);
                                        if (!callback.getOnRecord().invoke(cell)) {
                                            return deleted;
                                        }
                                        palt += (int) cell.getPayload();
                                        blockSize -= (int) cell.getPayload();
                                    } else {
                                        cell = tryParseIndexRecord(pageBuf, palt, blockSize, pattern);
                                        if (cell != null) {
                                            cell.setSource(Cell.Origin.FreeBlock);
                                            deleted.add(cell);
                                            if (!callback.getOnRecord().invoke(cell)) {
                                                return deleted;
                                            }
                                            palt += (int) cell.getPayload();
                                            blockSize -= (int) cell.getPayload();
                                        } else {
                                            palt++;
                                            --blockSize;
                                        }
                                    }
                                }
                            }

                            // The next-block link sits in the block's first two bytes.
                            pageBuf.position(freeBlock);
                            int freePrev = freeBlock;
                            freeBlock = BufferReadsKt.readUnsignedShort(pageBuf);
                            // Free blocks are chained in increasing offset order; a link back
                            // (to itself or an earlier block) would loop forever, so the chain
                            // stops there.
                            if (freeBlock != 0 && freeBlock <= freePrev) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Cycle link found at ").append(freeBlock);
                                LogUtils.logInfo(this, sb.toString(), (Throwable) null);
                                break;
                            }

                            pageBuf.position(freeBlock);
                        } catch (Exception e) {
                            LogUtils.logInfo(this, "Error on seeking free block", e);
                            // A bad link or unreadable block ends only this page's chain; the walk
                            // goes on with the next page.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure while parsing a page is logged and the scan moves to the next
                // page.
                LogUtils.logWarning(this, "Error", e);
            }

            pos += pageSize;
            // Progress is in hundredths of a percent, 0 to 10000: with 4096-byte pages in a
            // 40960-byte file, pos 12288 after the third page gives 3000. It is reported only when
            // it changes, and false from onProgress stops the scan.
            int c = Math.round((float) pos / dbLen * 10000F);
            if (c != prevP) {
                prevP = c;
                if (!callback.getOnProgress().invoke(prevP)) {
                    return deleted;
                }
            }
        }
        return deleted;
    }

    /**
     * Reads the cell header first and reads the data only when its types fit the pattern (detectShift).
     * The record counts only if it still matches after pattern.fill.
     */
    private final boolean verifyRecord(ByteBuffer hdrBuf, Cell cell, Pattern pattern) throws IOException {
        cell.readHeader(hdrBuf);

        if (cell.detectShift(pattern)) {
            cell.readData(hdrBuf);
            pattern.fill(cell);

            if (cell.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    // table leaf cell: payload length, row id, record header
    private final Cell tryParseCellRecord(ByteBuffer hdrBuf, int pos, int btLen, Pattern pattern) {
        // Any exception, such as reading past the page, counts as no record at this offset; the
        // other parsers follow the same rule.
        try {
            hdrBuf.position(pos);
            VarintReader.VarintResult payloadLen = VarintReader.readVarint(hdrBuf);
            // Payload length must be a readable, nonzero varint no larger than the bytes left to
            // probe.
            if (payloadLen.length == 0 || (payloadLen.value == 0) || (payloadLen.value > btLen)) {
                return null;
            }

            VarintReader.VarintResult rowId = VarintReader.readVarint(hdrBuf);
            // Row ids must be positive.
            if (rowId.length == 0 || (rowId.value <= 0)) {
                return null;
            }

            VarintReader.VarintResult hdrLen = VarintReader.readVarint(hdrBuf);
            if (hdrLen.length == 0 || (hdrLen.value <= 0) || (hdrLen.value > btLen)) {
                return null;
            }

            // The header length counts its own varint, so the serial-type bytes are the rest: a
            // header length of 3 stored in one byte leaves 2 type bytes.
            long contentLen = hdrLen.value - hdrLen.length;
            long payloadSize = computePayloadSize(hdrBuf, hdrBuf.position(), contentLen, pattern);
            // Kept only if header plus data equals the stored payload: types 1 and 25 give 1 + 6 =
            // 7 data bytes, and 7 + 3 header bytes must equal a payload of 10.
            if ((payloadSize + hdrLen.value) != payloadLen.value) {
                return null;
            }

            // Passes the start offset, stored payload length, type-byte count, the length of the
            // three leading varints, that length plus the type bytes, and the row id.
            Cell cell = new Cell(pos, payloadLen.value, hdrLen.value - hdrLen.length,
                    payloadLen.length + rowId.length + hdrLen.length,
                    payloadLen.length + rowId.length + hdrLen.length + hdrLen.value - hdrLen.length,
                    rowId.value);

            if (verifyRecord(hdrBuf, cell, pattern)) {
                return cell;
            }
        } catch (Exception e) {
            // skip
        }
        return null;
    }

    // bare record starting with its header length
    public final Cell tryParseRecordAt(ByteBuffer page, int pos, int btLen, Pattern pattern) {
        Cell cell;
        try {
            page.position(pos);
            VarintReader.VarintResult hdrLen = VarintReader.readVarint(page);
            // The header length must lie strictly between the pattern's getColumn and getMaxColumn
            // bounds.
            if (hdrLen.value > pattern.getColumn() && hdrLen.value < pattern.getMaxColumn()) {
                long payloadLen = computePayloadSize(page, pos + hdrLen.length, hdrLen.value - hdrLen.length, pattern);
                // Data size must be positive and smaller than the bytes left to probe; no row id
                // is read here, so -1 is passed in its place.
                if (payloadLen > 0 && payloadLen < btLen) {
                    cell = new Cell(pos, payloadLen + hdrLen.length + hdrLen.value, hdrLen.value - hdrLen.length,
                            hdrLen.length, hdrLen.value, -1);

                    if (verifyRecord(page, cell, pattern)) {
                        return cell;
                    }
                }

            }
        } catch (Exception e) {
            // skip
        }
        return null;
    }

    // record whose header length byte is gone; the header is found from the serial types
    public final Cell tryParseIndexRecord(ByteBuffer page, int pos, int btLen, Pattern pattern) {
        Cell cell;
        try {
            page.position(pos);
            // scanRecordLength guesses how many bytes at pos are serial types, with 0 meaning no
            // plausible header. The cell gets no prefix before its types and a row id of -2.
            long headerLength = scanRecordLength(page, pos, btLen, pattern);
            if (headerLength != 0L) {
                long payloadSize = computePayloadSize(page, pos, headerLength, pattern);
                if (payloadSize > 0) {
                    cell = new Cell(pos, payloadSize + headerLength, headerLength, 0, headerLength, -2);
                    if (verifyRecord(page, cell, pattern)) {
                        return cell;
                    }
                }
            }
        } catch (Exception e) {
            // skip
        }

        return null;
    }

    /**
     * Guesses the byte length of a run of serial types starting at pos, for records whose header
     * length varint is gone. Types are read one by one while their data sizes are summed, and the
     * bytes read so far are returned once a column limit is met or the data would fill max bytes;
     * 0 means no plausible header.
     */
    public final long scanRecordLength(ByteBuffer hdrBuf, int pos, int max, Pattern pattern) throws IOException {
        long hdrLen = 0;
        long left = 0;
        long dataSize = 0;
        long lastType = 0;
        boolean first = true;
        long start_count = 0;
        long count = 0;
        hdrBuf.position(pos);
        while (true) {
            VarintReader.VarintResult type = VarintReader.readVarint(hdrBuf);

            if (type.value < 0) {
                return 0;
            }

            if (first) {
                first = false;
                // The pattern's sizeOf for the first type, when not 0, sets how many types are
                // read; the loop ends once that many are counted.
                start_count = pattern.sizeOf(SerialType.companion.fromCode(type.value));
            }

            count++;

            long typeId = type.value;
            // Data bytes per serial type: 1 to 4 take that many, 5 takes 6, 6 and 7 take 8, even
            // types from 12 take (n-12)/2, odd types from 13 take (n-13)/2 (25 gives 6), and all
            // others take none.
            if (typeId == 1) {
                dataSize += 1;
            } else if (typeId == 2) {
                dataSize += 2;
            } else if (typeId == 3) {
                dataSize += 3;
            } else if (typeId == 4) {
                dataSize += 4;
            } else if (typeId == 5) {
                dataSize += 6;
            } else if (typeId == 6 || typeId == 7) {
                dataSize += 8;
            } else if (type.value >= 12 && type.value % 2 == 0) {
                dataSize += (type.value - 12) / 2;
            } else if (type.value >= 13 && type.value % 2 != 0) {
                dataSize += (type.value - 13) / 2;
            }

            // Passing the pattern's maximum count returns the header bytes before this type,
            // without the range checks below.
            if (count > pattern.getMaxCount()) {
                return hdrLen;
            }

            // When the summed data reaches max, the guess stands only if the header bytes before
            // this type lie within the pattern's getColumn to getMaxColumn range and at least
            // getMinCount types were read.
            if (dataSize >= max) {
                if (pattern.getColumn() > hdrLen) {
                    hdrLen = 0;
                } else if (pattern.getMaxColumn() < hdrLen) {
                    hdrLen = 0;
                } else if (count < pattern.getMinCount()) {
                    hdrLen = 0;
                }
                return hdrLen;
            }

            // count runs of NULL types
            if (lastType == 0 && type.value == 0) {
                left++;
            } else {
                left = 0;
            }

            // More than 30 zero types in a row, counting from the start or from a previous zero,
            // means no header, so 0 is returned.
            if (left > 30) {
                return 0;
            }

            // The header length is counted in bytes of type varints, not in number of types.
            hdrLen += type.length;


            if (start_count != 0 && start_count == count) {
                break;
            }

            lastType = type.value;
        }

        return hdrLen;
    }

    /**
     * Sums the data bytes described by the serial types in the length header bytes from pos, and
     * returns 0 when the number of types falls outside the pattern's getMinCount to getMaxCount
     * range.
     */
    private final long computePayloadSize(ByteBuffer hdrBuf, int pos, long length, Pattern pattern) throws IOException {
        long size = 0;
        int read = 0;
        long count = 0;
        hdrBuf.position(pos);
        // read counts header bytes, so a multi-byte type that starts just before length is still
        // read and counted.
        while (read < length) {
            VarintReader.VarintResult res = VarintReader.readVarint(hdrBuf);
            // An unreadable varint ends the header early; the sum so far still stands.
            if (res.length == 0) {
                break;
            }

            count++;
            read += res.length;
            long typeId = res.value;
            // Uses the same serial-type sizes as scanRecordLength.
            if (typeId == 1) {
                size += 1;
            } else if (typeId == 2) {
                size += 2;
            } else if (typeId == 3) {
                size += 3;
            } else if (typeId == 4) {
                size += 4;
            } else if (typeId == 5) {
                size += 6;
            } else if (typeId == 6 || typeId == 7) {
                size += 8;
            } else if (res.value >= 12 && res.value % 2 == 0) {
                size += (res.value - 12) / 2;
            } else if (res.value >= 13 && res.value % 2 != 0) {
                size += (res.value - 13) / 2;
            }
        }

        if (count < pattern.getMinCount() || count > pattern.getMaxCount()) {
            return 0;
        }
        return size;
    }


    /**
     * Callbacks a caller sets through scan's closure; each takes one argument and returns whether
     * scanning should go on.
     */
    public static final class ScanCallbacks {
        private Function1 onProgress;
        private Function1 onRecord;

        public final Function1<Integer, Boolean> getOnProgress() {
            return (Function1) this.onProgress;
        }

        public final Function1<Cell, Boolean> getOnRecord() {
            return (Function1) this.onRecord;
        }

        public final void setOnProgress(Function1<? super Integer, Boolean> block) {
            this.onProgress = block;
        }

        public final void setOnRecord(Function1<? super Cell, Boolean> block) {
            this.onRecord = block;
        }

        /**
         * Both defaults accept everything, so a caller may set only the callback it needs.
         */
        public ScanCallbacks() {
            this.onProgress = (Function1) DefaultOnProgress.INSTANCE;
            this.onRecord = (Function1) DefaultOnRecord.INSTANCE;
        }
    }

}
