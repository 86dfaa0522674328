package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.IOException;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes(value = {FileType.MKV })
@Keep
public class MkvAnalyzer extends FileAnalyzer
{
// 1A 45 DF A3

	public MkvAnalyzer(Context context)
	{
		super(context);
	}

	private static final byte[] ebmlHeaderId = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};
	private static final byte[] segmentId = {0x18, 0x53, (byte) 0x80, 0x67};

	// Reads an EBML variable-length integer. The position of the first set bit gives the length, 1
	// to 8 bytes, and that marker bit is cleared. Example: 0x42 0x10 gives length 2, first byte
	// 0x02, value 0x0210 = 528. A zero first byte returns 0 without reading further.
	public static long readVarInt(final SeekableInputStream seekableInputStream) throws IOException
	{
    long bits =0;

// Read header from file
    final byte header = seekableInputStream.readByte();

// Check sign bit of header. Mask it out in the
// header for first part of integer
    int C=0;

// Count control bits to discover how many bytes
// are used for our integer.
    long next = 0x80;
    for(int i =0;i < 8;i++) {
      if( (header & next) == next) {
		C=i+1;
		break;
      }
      next>>>=1;
    }

    if(C==0) return 0;

//Read extra bytes depending on size of integer.
    final byte[] b = new byte[C];

// add first byte and mask out header
    b[0] = (byte)((0xFF >>> C) & header);

    if(C>1)
      seekableInputStream.read(b, 1, C-1);

    // Bytes are assembled big-endian: the last byte read lands in the lowest 8 bits.
    for(int i = 0; i < C; i++) {
	  // Mask out the top bits
      bits = ((long) b[C - 1 - i] << 56) >>> 56 << (i * 8) | bits;
    }  return bits;
  }


	@Override
	public boolean detect(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;

		if (matchesAt(ebmlHeaderId, data, offset))
		{
			// This only says "ebmlHeader" not necessarily that it's a MKV file.
			entry.setFileType(FileType.MKV);
			entry.setDateModified(1024L * 1024 * 1024 * 4);
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean analyze(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;

		final SeekableInputStream seekableInputStream = entry.openStream(entry.getVolume());
		try
		{
		// The stream starts where the signature matched, so this skips past the 4-byte ID to the
		// header's size field.
		final int readPosition = ebmlHeaderId.length;
		seekableInputStream.seek(readPosition);
		final long ebmlVarInt = readVarInt(seekableInputStream);
		// Skips the EBML header body; the next 4 bytes are expected to be the Segment ID.
		seekableInputStream.seek(seekableInputStream.getCurrentPosition() + ebmlVarInt);
		int headerSize;
		final byte[] segmentBuffer = new byte[4];
		headerSize = seekableInputStream.read(segmentBuffer);

		// This loop body runs exactly once.
		while (true)
		{
			if (headerSize >= segmentId.length)
			{
				if (matchesAt(segmentId, segmentBuffer, 0))
				{
					final long startMark = seekableInputStream.getCurrentPosition();
					final long varIntSize = readVarInt(seekableInputStream);
					final long endMark = seekableInputStream.getCurrentPosition();

					final long bits = endMark - startMark;
					// Each size byte carries 7 value bits, so an all-ones one-byte size is 127.
					final long shift = 7 * bits;

					// an all-ones size value means "unknown size"
					final long ignoreValue = (1L << shift) - 1;

					if (varIntSize != ignoreValue)
					{
						// The segment ends at its data start plus its size, and that becomes the
						// file length. An unknown-size segment leaves the size unset and returns
						// false.
						entry.setSize(seekableInputStream.getCurrentPosition() + varIntSize);
						rc = true;
					}
				}

			}

			break;
		}

		return rc;
		}
		finally
		{
			seekableInputStream.close();
		}
	}
}
