package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.io.InputStream;
import java.util.Locale;

import tiny.lib.misc.meta.annotation.Keep;

/**
 * Detects a GIF by its leading signature, then confirms it by decoding every frame. The entry size
 * becomes the number of bytes the decoder consumed.
 */
@ProvidesTypes(value = {FileType.GIF })
@Keep
public class GifAnalyzer extends LoopAwareAnalyzer
{
	public GifAnalyzer(Context context)
	{
		super(context);
	}

	@Override
	public boolean detect(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;

		if (matchesAt(signature, data, offset))
		{ // Found a GIF
			entry.setFileType(FileType.GIF);
			entry.setDateModified(1024 * 1024 * 50);
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean analyze(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = true;
		SeekableInputStream in = entry.openStream(entry.getVolume());
		final GifDecoder gifDecoder = new GifDecoder();

		// Only STATUS_OK passes. A short sub-block, an initial code size over 11, or the stream
		// ending before the trailer byte 0x3B all make the check fail.
		if (gifDecoder.decode(in) == GifDecoder.STATUS_OK)
		{
			entry.getAttributes().putAttribute(FileType.MetadataTag.WIDTH, R.string.meta_key_width, gifDecoder.getWidth());
			entry.getAttributes().putAttribute(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, gifDecoder.getHeight());
			entry.getAttributes().putAttribute(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", gifDecoder.getWidth(), gifDecoder.getHeight()));
			// A successful decode stops just after the trailer byte, so this position is the byte
			// length of the GIF.
			entry.setSize(in.getCurrentPosition());
		}
		else
			rc = false;

		return rc;
	}

	// *** GIF Stuff ***

	private static byte[] signature = {0x47, 0x49, 0x46};

	// Parses the header, color tables and extensions, and LZW-decodes each frame into index
	// pixels. No bitmap is built; the result is a status plus the logical screen size.
	public static class GifDecoder
	{
		/**
		 * File read status: No errors.
		 */
		public static final int STATUS_OK = 0;

		/**
		 * File read status: Error decoding file (may be partially decoded)
		 */
		public static final int STATUS_FORMAT_ERROR = 1;

		/**
		 * File read status: Unable to open source.
		 */
		public static final int STATUS_OPEN_ERROR = 2;

		// LZW code table size
		protected static final int MaxStackSize = 4096;

		// marks that no previous LZW code is set
		protected static final int NullCode = -1;

		protected InputStream input;
		protected int status;
		protected int width; // full image width
		protected int height; // full image height
		protected boolean hasGlobalColorTable; // global color table used
		protected int globalColorTableSize; // size of global color table
		protected int[] globalColorTable; // global color table
		protected int[] activeColorTable; // active color table
		protected int backgroundIndex; // background color index
		protected int backgroundColor; // background color
		protected int lastBackgroundColor; // previous bg color
		protected int pixelAspectRatio; // pixel aspect ratio

		protected boolean hasLocalColorTable; // local color table flag
		protected boolean interlaced; // interlace flag
		protected int localColorTableSize; // local color table size
		protected int frameLeft; // current frame location
		protected int frameTop;
		protected int frameWidth;
		protected int frameHeight;

		protected int[] localColorTable;
		protected int lastLeft; // position of last frame.
		protected int lastTop;
		protected int lastWidth;
		protected int lastHeight;
		protected int frameCount; // frames read from current file
		protected int loopCount = 1;

		// LZW decoder working arrays
		protected short[] prefix; // index to each entry's prefix in the data[] array
		protected byte[] suffix; // byte (suffix character) of each entry
		protected byte[] pixelStack; // rebuilding the pixels in original order
		protected byte[] pixels; // the original pixels, from LZW decoding

		protected byte[] block = new byte[256]; // current data block
		protected int blockSize = 0; // block size

		// last graphic control extension info
		protected int disposalMethod = 0; // how to dispose last frame
		protected int lastDisposalMethod = 0;
		protected boolean hasTransparency = false; // use transparent color
		protected int delay = 0; // delay in milliseconds
		protected int transparentIndex; // transparent color index

		/**
		 * Gets the width of this GIF
		 * 
		 * @return Width in pixels
		 */
		public int getWidth()
		{
			return width;
		}

		/**
		 * Gets the height of this GIF
		 * 
		 * @return Height in pixels.
		 */
		public int getHeight()
		{
			return height;
		}

		/**
		 * Reads a GIF from input stream. The stream is closed afterwards.
		 * 
		 * @param inputStream containing GIF file
		 * @return read status
		 */
		public int decode(InputStream inputStream)
		{
			reset();

			if (inputStream != null)
			{
				input = inputStream;
				readHeader();
				if (!hasError())
				{
					readContents();
					if (frameCount < 0)
					{
						status = STATUS_FORMAT_ERROR;
					}
				}
			}
			else
			{
				status = STATUS_OPEN_ERROR;
			}

			try
			{
				inputStream.close();
			}
			catch (Exception e)
			{
			}

			return status;
		}

		/**
		 * Decodes LZW image data into pixel array.
		 */
		protected void decodeLzw()
		{
			// The product is taken in long so it cannot wrap. At end of stream readShort yields
			// -1, hence the negative checks. Otherwise each side can be up to 65535, and 65535 *
			// 65535 = 4,294,836,225 exceeds Integer.MAX_VALUE.
			final long npixLong = (long) frameWidth * frameHeight;
			if (frameWidth < 0 || frameHeight < 0 || npixLong > Integer.MAX_VALUE)
			{
				status = STATUS_FORMAT_ERROR;
				return;
			}
			int npix = (int) npixLong;
			int available, clear, code_mask, code_size, end_of_information, in_code, old_code, bits, code, count, i,
			        datum, data_size, first, top, bi, pi;

			// The working arrays are kept across frames and only reallocated when a larger frame
			// needs more pixels.
			if (pixels == null || pixels.length < npix)
			{
				try
				{
					pixels = new byte[npix]; // allocate new pixel array
				}
				catch (OutOfMemoryError e)
				{
					status = STATUS_FORMAT_ERROR;
					return;
				}
			}
			if (prefix == null)
			{
				prefix = new short[MaxStackSize];
			}
			if (suffix == null)
			{
				suffix = new byte[MaxStackSize];
			}
			if (pixelStack == null)
			{
				// One slot more than the table, because the code == available case pushes an extra
				// byte before walking a chain.
				pixelStack = new byte[MaxStackSize + 1];
			}

			//  Initialize GIF data stream decoder.

			data_size = readByte();
			// codes are at most 12 bits wide, so the initial code size must leave room in the table
			if (data_size < 0 || data_size > 11)
			{
				status = STATUS_FORMAT_ERROR;
				return;
			}
			// Example: data_size 8 gives clear 256, end code 257, first free slot 258, code width
			// 9 and mask 511.
			clear = 1 << data_size;
			end_of_information = clear + 1;
			available = clear + 2;
			old_code = NullCode;
			code_size = data_size + 1;
			code_mask = (1 << code_size) - 1;
			// Root codes stand for themselves. Only slots from clear + 2 upward are built while
			// decoding.
			for (code = 0; code < clear; code++)
			{
				prefix[code] = 0;
				suffix[code] = (byte) code;
			}

			//  Decode GIF pixel stream.

			datum = bits = count = first = top = pi = bi = 0;

			for (i = 0; i < npix;)
			{
				if (top == 0)
				{
					if (bits < code_size)
					{
						//  Load bytes until there are enough bits for a code.
						if (count == 0)
						{
							// Read a new data block.
							count = readBlock();
							if (count <= 0)
							{
								break;
							}
							bi = 0;
						}
						// Bits are packed least significant first. Each new byte goes above the
						// bits already held, and codes are taken from the low end.
						datum += (block[bi] & 0xff) << bits;
						bits += 8;
						bi++;
						count--;
						continue;
					}

					// Get the next code.
					code = datum & code_mask;
					datum >>= code_size;
					bits -= code_size;

					// Interpret the code
					if ((code > available) || (code == end_of_information))
					{
						// A code beyond the next free slot cannot be valid. Decoding stops and the
						// rest of the frame is zero-filled below.
						break;
					}
					if (code == clear)
					{
						// Reset decoder.
						code_size = data_size + 1;
						code_mask = (1 << code_size) - 1;
						available = clear + 2;
						old_code = NullCode;
						continue;
					}
					// The first code after a clear is a root. It is output directly and adds no
					// table entry.
					if (old_code == NullCode)
					{
						pixelStack[top++] = suffix[code];
						old_code = code;
						first = code;
						continue;
					}
					in_code = code;
					// The code is not in the table yet. Its string is the previous string plus
					// that string's first byte, so first is pushed and old_code is expanded.
					if (code == available)
					{
						pixelStack[top++] = (byte) first;
						code = old_code;
					}
					// The chain is walked from the end back to the root, pushing suffixes; popping
					// then restores the original order.
					while (code > clear)
					{
						pixelStack[top++] = suffix[code];
						code = prefix[code];
					}
					first = suffix[code] & 0xff;

					// Add a new string to the string table,

					if (available >= MaxStackSize)
					{
						break;
					}
					pixelStack[top++] = (byte) first;
					prefix[available] = (short) old_code;
					suffix[available] = (byte) first;
					available++;
					// Codes widen when the next free slot reaches a power of two. For example,
					// available 512 with mask 511 gives width 10 and mask 1023. Width stops at 12
					// because the table is capped at 4096.
					if (((available & code_mask) == 0) && (available < MaxStackSize))
					{
						code_size++;
						code_mask += available;
					}
					old_code = in_code;
				}

				// Pop a pixel off the pixel stack.

				top--;
				pixels[pi++] = pixelStack[top];
				i++;
			}

			// If the data ends early, the remaining pixels get index 0, so no bytes from an
			// earlier frame are left behind.
			for (i = pi; i < npix; i++)
			{
				pixels[i] = 0; // clear missing pixels
			}
		}

		/**
		 * Returns true if an error was encountered during reading/decoding
		 */
		protected boolean hasError()
		{
			return status != STATUS_OK;
		}

		/**
		 * Initializes or re-initializes reader
		 */
		protected void reset()
		{
			status = STATUS_OK;
			frameCount = 0;
			globalColorTable = null;
			localColorTable = null;
		}

		/**
		 * Reads next 8-bit value from input stream.
		 */
		protected int readByte()
		{
			int byteRead = 0;

			try
			{
				// InputStream.read returns -1 at end of stream. In readContents that value falls
				// to the default branch and sets STATUS_FORMAT_ERROR.
				byteRead = input.read();
			}
			catch (Exception e)
			{
				status = STATUS_FORMAT_ERROR;
			}

			return byteRead;
		}

		/**
		 * Reads next variable length block from input.
		 * 
		 * @return number of bytes stored in "block"
		 */
		protected int readBlock()
		{
			int bytesRead = 0;

			blockSize = readByte();

			if (blockSize > 0)
			{
				try
				{
					// read may return fewer bytes than requested, so it is repeated until the
					// block is full or the stream ends.
					while (bytesRead < blockSize)
					{
						int count = input.read(block, bytesRead, blockSize - bytesRead);
						if (count == -1)
						{
							break;
						}
						bytesRead += count;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// A truncated block marks the whole decode as failed.
				if (bytesRead < blockSize)
				{
					status = STATUS_FORMAT_ERROR;
				}
			}
			return bytesRead;
		}

		/**
		 * Reads color table as 256 RGB integer values
		 * 
		 * @param ncolors int number of colors to read
		 * @return int array containing 256 colors (packed ARGB with full alpha)
		 */
		protected int[] readColorTable(int ncolors)
		{
			int bytesRead;

			int nbytes = 3 * ncolors;
			int[] table = null;
			byte[] colorTableBytes = new byte[nbytes];

			try
			{
				// A single read is made, and any short result counts as a format error.
				bytesRead = input.read(colorTableBytes);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bytesRead = 0;
			}

			if (bytesRead < nbytes)
			{
				status = STATUS_FORMAT_ERROR;
				return table;
			}

			// Always 256 entries, whatever ncolors is, so any 8-bit pixel index stays in bounds.
			// Unused entries stay 0.
			table = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;

			while (i < ncolors)
			{
				int r = ((int) colorTableBytes[j++]) & 0xff;
				int g = ((int) colorTableBytes[j++]) & 0xff;
				int b = ((int) colorTableBytes[j++]) & 0xff;
				// Opaque ARGB, e.g. bytes 0x12 0x34 0x56 become 0xFF123456.
				table[i++] = (0xFF << 24) | (r << 16) | (g << 8) | b;
			}

			return table;
		}

		/**
		 * Main file parser
		 */
		protected void readContents()
		{
			// read GIF file content blocks
			boolean done = false;

			// The loop ends at the trailer or at the first error. End of stream reads as -1 and
			// reaches the default branch.
			while (!(done || hasError()))
			{
				switch (readByte())
				{
				case 0x2C: // image separator
					readFrame();
					break;

				case 0x21: // extension
					switch (readByte())
					{
					case 0xf9: // graphics control extension
						readGraphicControl();
						break;

					case 0xff: // application extension (app info)
						readBlock();
						String app = "";
						for (int i = 0; i < 11; i++)
						{
							app += (char) block[i]; // app id + auth code
						}
						// Only this application ID is read for a loop count; every other
						// application block is skipped.
						if (app.equals("NETSCAPE2.0"))
						{
							readLoopExtension();
						}
						else
						{
							skipSubBlocks(); // don't care
						}
						break;

					case 0xfe:// comment extension
						skipSubBlocks();
						break;

					case 0x01:// plain text extension
						skipSubBlocks();
						break;

					default: // uninteresting extension
						skipSubBlocks();
					}
					break;

				case 0x3b: // terminator
					done = true;
					break;

				default:
					status = STATUS_FORMAT_ERROR;
				}
			}
		}

		/**
		 * Reads Graphics Control Extension values
		 */
		protected void readGraphicControl()
		{
			readByte(); // block size
			int packed = readByte(); // packed fields
			// The disposal method sits in bits 2-4 and transparency in bit 0. For example, packed
			// 0x09 gives method 2 with transparency on.
			disposalMethod = (packed & 0x1c) >> 2; // disposal method
			if (disposalMethod == 0)
			{
				disposalMethod = 1; // elect to keep old image if discretionary
			}
			hasTransparency = (packed & 1) != 0;
			// The field is in hundredths of a second, so 5 becomes 50 ms.
			delay = readShort() * 10; // delay in milliseconds
			transparentIndex = readByte(); // transparent color index
			readByte(); // block terminator
		}

		/**
		 * Reads GIF file header information.
		 */
		protected void readHeader()
		{
			String id = "";
			for (int i = 0; i < 6; i++)
			{
				id += (char) readByte();
			}
			// Only the three-character prefix is checked; the version characters are not
			// validated.
			if (!id.startsWith("GIF"))
			{
				status = STATUS_FORMAT_ERROR;
				return;
			}

			readLogicalScreen();
			if (hasGlobalColorTable && !hasError())
			{
				globalColorTable = readColorTable(globalColorTableSize);
				// The index is checked against the 256-entry table before lookup.
				if (globalColorTable != null && backgroundIndex >= 0 && backgroundIndex < globalColorTable.length)
				{
					backgroundColor = globalColorTable[backgroundIndex];
				}
			}

		}

		/**
		 * Reads next frame image
		 */
		protected void readFrame()
		{
			frameLeft = readShort(); // (sub)image position & size
			frameTop = readShort();
			frameWidth = readShort();
			frameHeight = readShort();

			int packed = readByte();
			hasLocalColorTable = (packed & 0x80) != 0; // 1 - local color table flag
			interlaced = (packed & 0x40) != 0; // 2 - interlace flag
			// 3 - sort flag
			// 4-5 - reserved
			localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);

			int save = 0;
			if (hasLocalColorTable) // read table
			{
				localColorTable = readColorTable(localColorTableSize);
				activeColorTable = localColorTable;
			}
			else
			{
				activeColorTable = globalColorTable; // make global table active
				if (backgroundIndex == transparentIndex)
				{
					backgroundColor = 0; // and set background to transparent
				}
			}
			// A frame without a local table, in a file without a global table, has no colors, so
			// the file is rejected.
			if (activeColorTable == null)
			{
				status = STATUS_FORMAT_ERROR; // no color table defined
			}

			if (hasError())
			{
				return;
			}

			// The transparent entry is set to 0 while the frame decodes, and put back only after a
			// successful decode.
			final boolean replaceTransparent = hasTransparency && transparentIndex >= 0 && transparentIndex < activeColorTable.length;
			if (replaceTransparent)
			{
				save = activeColorTable[transparentIndex];
				activeColorTable[transparentIndex] = 0; // set transparent color if specified
			}

			decodeLzw(); // decode pixel data
			skipSubBlocks();

			if (hasError())
			{
				return;
			}

			// Only frames that decoded without error are counted.
			frameCount++;

			if (replaceTransparent)
			{
				activeColorTable[transparentIndex] = save;
			}
			advanceFrame();

		}

		/**
		 * Reads Logical Screen Descriptor
		 */
		protected void readLogicalScreen()
		{
			// screen dimensions
			width = readShort();
			height = readShort();

			// packed fields
			int packed = readByte();
			// The global table size is 2 << (packed & 7): 7 gives 256 and 0 gives 2. readFrame
			// computes the same value with Math.pow.
			hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
			// 2-4 : color resolution
			// 5 : gct sort flag
			globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size

			backgroundIndex = readByte(); // background color index
			pixelAspectRatio = readByte(); // pixel aspect ratio
		}

		/**
		 * Reads Netscape extension to obtain iteration count
		 */
		protected void readLoopExtension()
		{
			do
			{
				readBlock();
				// Sub-block ID 1 holds a 16-bit little-endian loop count, e.g. bytes 0x00 0x01
				// give 256.
				if (block[0] == 1)
				{
					// loop count sub-block
					int b1 = ((int) block[1]) & 0xff;
					int b2 = ((int) block[2]) & 0xff;
					loopCount = (b2 << 8) | b1;
				}
			}
			while ((blockSize > 0) && !hasError());
		}

		/**
		 * Reads next 16-bit value, LSB first
		 */
		protected int readShort()
		{
			// read 16-bit value, LSB first
			return readByte() | (readByte() << 8);
		}

		/**
		 * Resets frame state for reading next image.
		 */
		protected void advanceFrame()
		{
			// Keeps the finished frame's placement and disposal, and clears per-frame extension
			// state so the next frame starts fresh.
			lastDisposalMethod = disposalMethod;
			lastLeft = frameLeft;
			lastTop = frameTop;
			lastWidth = frameWidth;
			lastHeight = frameHeight;
			lastBackgroundColor = backgroundColor;

			disposalMethod = 0;
			hasTransparency = false;
			delay = 0;
			localColorTable = null;
		}

		/**
		 * Skips variable length blocks up to and including next zero length block.
		 */
		protected void skipSubBlocks()
		{
			// A zero-length block ends the chain. At end of stream blockSize is -1, which also
			// ends the loop.
			do
			{
				readBlock();
			}
			while ((blockSize > 0) && !hasError());
		}
	}
}
