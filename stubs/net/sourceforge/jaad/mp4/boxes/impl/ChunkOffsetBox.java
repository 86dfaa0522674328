/* Stand-in for the JAAD MP4 parser (not served): the stco / co64 table of chunk offsets. */
package net.sourceforge.jaad.mp4.boxes.impl;

import net.sourceforge.jaad.mp4.boxes.Box;

public class ChunkOffsetBox extends Box {
    private final long[] chunks;

    public ChunkOffsetBox(long type, long[] chunks) {
        super(type);
        this.chunks = chunks;
    }

    public long[] getChunks() {
        return chunks;
    }
}
