/*
 * Caps reads from a file descriptor at a byte budget that counts down as data arrives.
 */
package fennevio.apps.undelete.storage.io;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** Reads a file descriptor from its current position, at most size bytes. */
public class FileDescriptorInputStream extends FilterInputStream {
	private long left;

	public FileDescriptorInputStream(FileDescriptor fd, long size) {
		super(new FileInputStream(fd));
		left = size;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		// Goes through the bounded read, so single-byte reads share the same budget.
		return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (left <= 0) {
			return -1;
		}
		// Each request is cut to the budget: with 2 bytes left, asking for 8 reads at most 2.
		int n = super.read(buffer, offset, (int) Math.min(count, left));
		// A result of -1 or 0 leaves the budget as it was.
		if (n > 0) {
			left -= n;
		}
		return n;
	}
}
