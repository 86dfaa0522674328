/*
 * Supplies the position, length and mark bookkeeping for read-only random-access streams, and
 * builds DataInput on top of two abstract primitives: readAt for byte ranges and read() for single
 * bytes. The array forms of read call readAt at the current position and then advance position by
 * the count returned, or pin it to length on -1. The typed readers pull their bytes through
 * readFully and decode them in big-endian order from a shared scratch buffer. Text lines are read
 * one byte at a time, and seek is used to push back a byte after a carriage return. Every
 * DataOutput and write method throws NoSuchMethodError.
 */
package fennevio.apps.undelete.storage.io;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import fennevio.apps.undelete.storage.util.ByteCodec;
import fennevio.apps.undelete.storage.util.Utf8Decoder;

public abstract class SeekableInputStream extends InputStream implements Closeable, DataInput, DataOutput {

	protected long position;

	protected long length;

	/**
	 * The furthest position reached by a read, kept by subclasses.
	 */
	protected long highWater;
	
	protected long lastPosition;
	protected int lastLength;
	
	protected int repeatCount;
	protected int maxRepeats = 200;
	
	@Override
	public int skipBytes(int n) throws IOException {
		seek(position + n);
		return n;
	}

	public int advance(long n) throws IOException {
		seek(position + n);
		return (int)n;
	}
	
	public long getPosition() throws IOException {
		return position;
	}

	public long getOffset() {
		return position;
	}

	/**
	 * With maxChars -1 there is no limit; with a limit of 3, the fourth byte read ends the line
	 * and is not appended. For input "ab\r\ncd" this returns "ab" with "cd" next. For "ab\rcd" it
	 * returns "ab" and seeks back so that 'c' is read next. It returns null only when the stream
	 * ends before any character is added.
	 */
	public String readTextLine(int maxChars, boolean stripNonPrintable)
			throws IOException {
		StringBuilder sb = new StringBuilder(80);
		long afterCarriageReturn = 0L;
		boolean seenCarriageReturn = false;
		int charsRead = 0;

		while (true) {
			int curByte = read();
			charsRead++;

			if (maxChars != -1 && charsRead > maxChars) {
				return sb.toString();
			}

			switch (curByte) {
			case '\n':
				return sb.toString();
			case '\r':
				if (seenCarriageReturn) {
					seek(afterCarriageReturn); // Push back the second carriage return
					return sb.toString();
				}
				seenCarriageReturn = true;
				// getOffset is the position just past the '\r', because read() has already
				// advanced it.
				afterCarriageReturn = getOffset();
				continue;
			case -1:
				if (sb.length() != 0) {
					return sb.toString();
				} else {
					return null;
				}
			default:
				if (!seenCarriageReturn) {
					sb.append(stripNonPrintable ? sanitizeChar((char)curByte)
							: (char)curByte);
				} else {
					seek(afterCarriageReturn);
					return sb.toString();
				}
			}
		}
	}

	/**
	 * Bytes are treated as Latin-1 characters, so C0 controls, DEL and the C1 range 0x80–0x9F all
	 * become '.'.
	 */
	private char sanitizeChar(char ch) {
		return ((ch < 0x20 || ch == 0x7f) || (ch >= 0x80 && ch <= 0x9f)) ? '.' : ch;
	}	
	
	@Override
	public String readLine() throws IOException {
		return readTextLine(-1, false);
	}

	protected long markPosition;

	protected int markLimit;

	/**
	 * Seeking to exactly length is allowed and leaves the stream at its end; anything beyond it,
	 * or a negative offset, throws.
	 */
	public void seek(long offset) throws IOException {
		if (offset > length || offset < 0L) {
			throw new IOException("Can't seek to " + offset + " length: " + length);
		}
		position = offset;
	}

	public long getHighWater() {
		return highWater;
	}

	@Override
	public void mark(int readLimit) {
		markPosition = position;
		markLimit = readLimit;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void reset() throws IOException {
		// For example, with a mark at 100 and a limit of 50, a reset from position 160 throws
		// because 60 is greater than 50. Moving back before the mark gives a negative difference
		// and always passes.
		if (markLimit < position - markPosition) { // invalid reset.
			throw new IOException("Invalid reset to " + markPosition + " from " + position + " with limit "
					+ markLimit);
		}
		seek(markPosition);
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int n = readAt(position, buffer, 0, buffer.length);
		// On -1 the position is moved to length, so later reads also see end of stream.
		if (n == -1) {
			position = length;
			return -1;
		}
		position += n;
		return n;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int n = readAt(position, buffer, offset, count);
		if (n == -1) {
			position = length;
			return -1;
		}
		position += n;
		return n;
	}

	public abstract int readAt(long position, byte[] buffer, int offset, int length) throws IOException;

	@Override
	public abstract int read() throws IOException;

	/**
	 * Shared by readInt, readLong and readShort; 8 bytes covers the widest of these values.
	 */
	private final byte[] scratch = new byte[8];

	@Override
	public boolean readBoolean() throws IOException {
		int i = read();
		if (i < 0)
			throw new EOFException();
		return i != 0;
	}

	@Override
	public byte readByte() throws IOException {
		int i = read();
		if (i < 0)
			throw new EOFException();
		return (byte)i;
	}

	@Override
	public char readChar() throws IOException {
		return (char)readShort();
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	/**
	 * A read that returns 0 counts as end of stream too, so a stalled source can't loop here
	 * forever.
	 */
	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		// Reads until len bytes are in; a stream that ends first is an EOFException.
		for (int n; len > 0; off += n, len -= n)
			if ((n = read(b, off, len)) <= 0)
				throw new EOFException();
	}

	@Override
	public int readInt() throws IOException {
		readFully(scratch, 0, 4);
		return ByteCodec.toInt(scratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public long readLong() throws IOException {
		readFully(scratch, 0, 8);
		return ByteCodec.toLong(scratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public short readShort() throws IOException {
		readFully(scratch, 0, 2);
		return ByteCodec.toShort(scratch, 0, ByteOrder.BIG_ENDIAN);
	}

	@Override
	public int readUnsignedByte() throws IOException {
		int i = read();
		if (i < 0)
			throw new EOFException();
		return i;
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return readShort() & 0xffff;
	}

	@Override
	public String readUTF() throws IOException {
		// The first two bytes hold an unsigned length, so the payload can be up to 65535 bytes.
		int utfLength = readUnsignedShort();
		if (utfLength == 0) {
			return ""; //$NON-NLS-1$
		}
		byte[] utfBytes = new byte[utfLength];
		// A single read must return the whole payload; a short read throws EOFException instead of
		// retrying.
		if (read(utfBytes, 0, utfBytes.length) != utfBytes.length)
			throw new EOFException();
		// UTF-8 never decodes to more chars than it has bytes, so a char array of utfLength is
		// large enough.
		return Utf8Decoder.decode(utfBytes, new char[utfLength], 0, utfLength);
	}

	public long getLength() {
		return length;
	}

	public long getCurrentPosition() throws IOException {
		return position;
	}

	public void setPosition(long position) throws IOException {
		seek(position);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		throw new NoSuchMethodError("write");
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		throw new NoSuchMethodError("write");
	}

	@Override
	public void write(int oneByte) throws IOException {
		throw new NoSuchMethodError("write");
	}

	@Override
	public void writeBoolean(boolean val) throws IOException {
		throw new NoSuchMethodError("writeBoolean");
	}

	@Override
	public void writeByte(int val) throws IOException {
		throw new NoSuchMethodError("writeByte");
	}

	@Override
	public void writeBytes(String str) throws IOException {
		throw new NoSuchMethodError("writeBytes");
	}

	@Override
	public void writeChar(int val) throws IOException {
		throw new NoSuchMethodError("writeChar");
	}

	@Override
	public void writeChars(String str) throws IOException {
		throw new NoSuchMethodError("writeChars");
	}

	@Override
	public void writeDouble(double val) throws IOException {
		throw new NoSuchMethodError("writeDouble");
	}

	@Override
	public void writeFloat(float val) throws IOException {
		throw new NoSuchMethodError("writeFloat");
	}

	@Override
	public void writeInt(int val) throws IOException {
		throw new NoSuchMethodError("writeInt");
	}

	@Override
	public void writeLong(long val) throws IOException {
		throw new NoSuchMethodError("writeLong");
	}

	@Override
	public void writeShort(int val) throws IOException {
		throw new NoSuchMethodError("writeShort");
	}

	@Override
	public void writeUTF(String str) throws IOException {
		throw new NoSuchMethodError("writeUTF");
	}

	/**
	 * Only the bound changes; position is left as it is, and later seeks are checked against the
	 * new length.
	 */
	public void setLength(long length) throws IOException {
		this.length = length;
	}
}
