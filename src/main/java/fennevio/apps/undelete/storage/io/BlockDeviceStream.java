/*
 * Presents part of a FileSystem as a seekable byte stream by mapping stream positions onto device
 * blocks. A position plus startOffset, divided by the device block size, gives a logical block;
 * the BlockMapper turns it into a device block number, FileSystem.readBlock fills a one-block
 * buffer, and bytes are copied out of that buffer. Only one block is cached at a time, and
 * currentBlock records which one. readAt serves bulk reads, read() serves single bytes, and both
 * are synchronized because they share the buffer.
 */
package fennevio.apps.undelete.storage.io;

import android.os.RemoteException;

import fennevio.apps.undelete.storage.FileSystem;

import tiny.lib.log.Log2;

import java.io.EOFException;
import java.io.IOException;

public class BlockDeviceStream extends SeekableInputStream {

	public interface BlockMapperProvider {
		BlockMapper getMapper();
	}

	/**
	 * A result of -1 means the block has no device location, and loadBlock then reports it as
	 * unreadable.
	 */
	public interface BlockMapper {
		long mapBlock(long block);
	}

	private final FileSystem device;
	private final BlockMapper blockMapper;
	private final int startOffset;
	private final int blockSize;
	private long currentBlock = -1;
	private byte[] blockBuffer;

	/**
	 * If getBlockSize throws, both length and blockSize stay 0, so every later read returns -1 at
	 * once.
	 */
	public BlockDeviceStream(FileSystem device, BlockMapper mapper, long size, int offset) {
		this.device = device;
		this.blockMapper = mapper;
		this.startOffset = offset;
		int blkSize = 0;
		try {
			blkSize = device.getBlockSize();
			length = size;
		} catch (RemoteException e) {
			length = 0;
		}
		
		blockSize = blkSize; 
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public synchronized int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
		
		if((position >= this.length) || (blockSize == 0))
			return -1;
		
		// Guards against the same request being repeated endlessly
		if ((this.position == lastPosition) && (lastLength == length)) {
			if (repeatCount++ > maxRepeats) {
				Log2.debug("BlockIo", "read(): reached max cycles!");
				return 0;
			}
		} else {
			repeatCount = 0;
		}
		
		int bytesRead = 0;
		
		try {
			
			int bytesToRead = length;
			
			int bufferOffset = offset;
			
			// For example, with a block size of 4096, startOffset 512 and position 4000, the
			// absolute offset is 4512, which is block 1 at offset 416, so at most 3680 bytes come
			// from this block.
			long absoluteFilePosition = (position + startOffset);
			
			while (bytesToRead > 0) {
				final long currentFileBlock = absoluteFilePosition / blockSize;
				
				if (currentFileBlock == -1) {
					return bytesRead == 0 ? -1 : bytesRead;
				}
				
				// A block is reloaded only when the request crosses into a different one, so
				// sequential reads within a block reuse the buffer.
				if (currentBlock != currentFileBlock) {
					if (!loadBlock(currentFileBlock)) {
						throw new EOFException();
					}
					
					currentBlock = currentFileBlock;
				}
				
				final int offsetInCurrentBlock = (int)(absoluteFilePosition % blockSize);
				
				final int bytesFromCurrentBlock = (int)Math.min((this.length - position), Math.min(bytesToRead, blockSize - offsetInCurrentBlock));
				
				System.arraycopy(blockBuffer, offsetInCurrentBlock, buffer, bufferOffset, bytesFromCurrentBlock);
				
				bytesRead += bytesFromCurrentBlock;
				
				bufferOffset += bytesFromCurrentBlock;
				
				bytesToRead -= bytesFromCurrentBlock;
				// This advances only the parameter copy of position; the field is moved by
				// SeekableInputStream.read after readAt returns.
				position += bytesFromCurrentBlock;
				
				if(position >= this.length) {
					position = this.length;
					break;
				}
				absoluteFilePosition += bytesFromCurrentBlock;
			}
			
		} catch(EOFException eof) { 
			// An unloadable block surfaces as EOFException, whereas any other failure is logged
			// and returns the bytes copied so far, or -1 if none were.
			throw eof;
		} catch(Exception e) { 
			Log2.error("BlockIo", "Error on reading data block index %s in position %s, buffer: %s", e,
					new Object[]{currentBlock, this.position, blockBuffer != null ? "valid" : "null"}); 
			return bytesRead == 0 ? -1 : bytesRead;
		}
		
		// position has already moved past the bytes read
		highWater = Math.max(position, highWater);
		
		return bytesRead;  
	}

	@Override
	public synchronized int read() throws IOException {
		
		if(position >= this.length)
			return -1;
		
		final long absoluteFilePosition = (position + startOffset);
		
		final long currentFileBlock = absoluteFilePosition / blockSize;
		
		if (currentBlock != currentFileBlock) {
			// An unmapped or unreadable block ends the stream rather than repeat the last one
			if (!loadBlock(currentFileBlock))
				return -1;
			currentBlock = currentFileBlock;
		}
		
		final int offsetInCurrentBlock = (int)(absoluteFilePosition % blockSize);
		
		// Unlike readAt, read() moves the position field itself.
		position++;
		highWater = Math.max(position, highWater);
		
		final byte b = blockBuffer[offsetInCurrentBlock];
		
		// Masking to 0–255 keeps a 0xFF byte from being returned as -1, which means end of stream.
		return b & 0xFF;
	} 

	/**
	 * Returns false when the mapper yields -1, when readBlock fails, or when the remote call
	 * throws; in each of these cases currentBlock stays -1.
	 */
	private boolean loadBlock(long block) {
		if (blockBuffer == null) {
			blockBuffer = new byte[this.blockSize];
		}
		
		// The buffer is about to change: until a block is in, none is cached.
		currentBlock = -1;
		try {
			return (blockMapper.mapBlock(block) != -1 && device.readBlock(blockMapper.mapBlock(block), blockBuffer));
		} catch (RemoteException e) {
			// a failed remote read counts as an unread block
		}
		
		return false;
	}
}
