/*
 * Recognizes MP3 candidates by a leading ID3v2 header, then measures and labels them with the
 * mp3agic library. Because mp3agic reads from a path, analyze copies the entry to a temporary
 * cache file and parses it as an Mp3File. It stores version, layer, bitrate and duration, derives
 * the size from the end of the audio frames plus any ID3v1 tag, and sets a default name.
 * fillFileInfo then replaces that name from tag text and calls addCoverInfo, which locates the
 * first attached picture in the raw tag bytes. The copy is deleted in a finally block after all
 * reads of it.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.StringDecoder;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotation.Keep;
import tiny.lib.misc.text.StringUtils;

@ProvidesTypes(value = {FileType.MP3 })
@Keep
public class Mp3Analyzer extends LoopAwareAnalyzer
{
	// Signature that isValidHeader requires at the candidate offset before it checks the two bytes
	// that follow.
	private static final byte[] id3Signature = {0x49, 0x44, 0x33};

	public Mp3Analyzer(Context context)
	{
		super(context);
	}

	@Override
	public boolean detect(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;

		// Only data that begins with an ID3v2 tag is detected here; a bare audio frame stream with
		// no tag does not match.
		if (isValidHeader(data, offset))
		{
			entry.setFileType(FileType.MP3);
			entry.setDateModified(1024 * 1024 * 250);
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean analyze(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		Log2.d("Mp3Analyzer", "checkData(): working on mp3...");
		boolean rc = false;

		// mp3agic reads files, so the candidate's bytes are copied to one first.
		final File copy = entry.copyToTempFile(".mp3", context.getCacheDir());
		try
		{
		// If the copy cannot be parsed, the constructor throws and analyze passes the exception
		// on, while the finally block still deletes the copy.
		final Mp3File mp3 = new Mp3File(copy.getPath(), 64 * 1024, true);

		// Once parsing has succeeded the result stays true; failures in fillFileInfo below are
		// only logged.
		rc = true;

		Log2.d("Mp3Analyzer", "checkData(): done : start %s, end %s", mp3.getStartOffset(), mp3.getEndOffset());
		entry.getAttributes().putAttribute(FileType.MetadataTag.VERSION, R.string.meta_key_version, mp3.getVersion());
		entry.getAttributes().putAttribute(FileType.MetadataTag.LAYER, R.string.meta_key_layer, mp3.getLayer());
		entry.getAttributes().putAttribute(FileType.MetadataTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.getBitrate()));

		final long duration = mp3.getLengthInSeconds();

		if (duration > 0)
			entry.getAttributes().putAttribute(FileType.MetadataTag.DURATION, R.string.meta_key_duration, DateUtils.formatElapsedTime(duration));

		// The frames end at getEndOffset (their last byte); an ID3v1 tag takes the 128 bytes after.
		final long containerEnd = mp3.getEndOffset() + 1 + (mp3.hasId3v1Tag() ? 128 : 0);
		// Example: an end offset of 9999 with an ID3v1 tag gives 9999 + 1 + 128 = 10128 bytes;
		// without the tag it gives 10000.
		entry.setSize(containerEnd);

		// This is the default name; fillFileInfo replaces it when tags yield text.
		entry.setName(String.format("Version %s, layer %s", mp3.getVersion(), mp3.getLayer()));

		try
		{
			fillFileInfo(entry, mp3);
		}
		catch (Exception e)
		{
			Log2.d("Mp3Analyzer", "checkDataSafe()", e);
		}

		return rc;
		}
		finally
		{
			copy.delete();
		}
	}

	/** The first attached picture (APIC) frame, and where its data starts in the file. */
	private static ID3v2Frame coverFrame(Mp3File mp3)
	{
		// Frame sets are looked up by their four-character frame id; a missing set, or one with no
		// frames, yields null.
		ID3v2FrameSet pictures = mp3.getId3v2Tag().getFrameSets().get("APIC");
		return pictures == null || pictures.getFrames().isEmpty() ? null : pictures.getFrames().get(0);
	}

	// Reads the bytes before the first audio frame from the copied file and searches them for the
	// APIC id. The returned index plus 10 skips the ten-byte ID3v2 frame header, so it points at
	// the frame data. The result is -1 when the id is absent within the bytes the single read
	// returned, including when the start offset is zero. This method must run before analyze
	// deletes the copy.
	private static int coverOffset(Mp3File mp3) throws IOException
	{
		byte[] tag = new byte[mp3.getStartOffset()];
		try (InputStream in = new FileInputStream(mp3.getFilename()))
		{
			int read = in.read(tag);
			for (int i = 0; i + 4 <= read; i++)
				if (tag[i] == 'A' && tag[i + 1] == 'P' && tag[i + 2] == 'I' && tag[i + 3] == 'C') return i + 10;
		}
		return -1;
	}

	private void fillFileInfo(final StorageEntry entry, final Mp3File mp3)
	{
		try
		{
			String title = null;
			String album = null;
			String artist = null;

			if (mp3.hasId3v2Tag())
			{
				title = mp3.getId3v2Tag().getTitle();
				artist = mp3.getId3v2Tag().getArtist();
				album = mp3.getId3v2Tag().getAlbum();

				addCoverInfo(entry, mp3);
			}

			// Values from mp3.getId3v2Tag() take precedence; mp3.getId3v1Tag() only fills fields that are still empty.
			if (mp3.hasId3v1Tag())
			{
				if (StringUtils.isEmpty(title))
					title = mp3.getId3v1Tag().getTitle();

				if (StringUtils.isEmpty(artist))
					artist = mp3.getId3v1Tag().getArtist();

				if (StringUtils.isEmpty(album))
					album = mp3.getId3v1Tag().getAlbum();
			}

			StringBuilder name = new StringBuilder();

			entry.getAttributes().putAttribute(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);
			entry.getAttributes().putAttribute(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
			entry.getAttributes().putAttribute(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);

			// When appendJoined reports false for artist, album and title, the name is built from
			// the first TDAT and TIME frames instead, and those two values are also stored as
			// attributes.
			if (!fennevio.apps.undelete.storage.util.StringUtils.appendJoined(name, " - ", artist, album, title))
			{
				String time = null;
				String date = null;

				if (mp3.hasId3v2Tag() && mp3.getId3v2Tag().getFrameSets() != null)
				{
					ID3v2FrameSet t = mp3.getId3v2Tag().getFrameSets().get("TIME");
					ID3v2FrameSet d = mp3.getId3v2Tag().getFrameSets().get("TDAT");

					if (t != null && t.getFrames() != null && t.getFrames().size() > 0)
						time = StringDecoder.decode(StringDecoder.defaultEncoding(), t.getFrames().get(0).getData(), 3, t.getFrames().get(0).getDataLength() - 4);

					if (d != null && d.getFrames() != null && d.getFrames().size() > 0)
						date = StringDecoder.decode(StringDecoder.defaultEncoding(), d.getFrames().get(0).getData(), 3, d.getFrames().get(0).getDataLength() - 4);
				}

				fennevio.apps.undelete.storage.util.StringUtils.appendJoined(name, " - ", date, time);

				entry.getAttributes().putAttribute(FileType.MetadataTag.DATE, R.string.meta_key_date, date);
				entry.getAttributes().putAttribute(FileType.MetadataTag.TIME, R.string.meta_key_time, time);
			}

			final String nameStr = name.toString();
			// An empty result keeps the default version and layer name that analyze set.
			if (StringUtils.notEmpty(nameStr))
				entry.setName(nameStr);
		}
		catch (Exception e)
		{
			Log2.e("Mp3Analyzer", "fillFileInfo()", e);
		}
	}

	private void addCoverInfo(final StorageEntry entry, final Mp3File mp3)
	{
		try
		{
			if (mp3.hasId3v2Tag())
			{
				final ID3v2Frame cover = coverFrame(mp3);

				if (cover != null)
				{
					// The stored offset is -1 when coverOffset finds no APIC bytes, while the size
					// still comes from the parsed frame. Exceptions here are swallowed, so
					// fillFileInfo still stores the tag fields afterwards.
					entry.getAttributes().putAttribute(FileType.MetadataTag.INT_MP3_COVER_OFFSET, 0, coverOffset(mp3));
					entry.getAttributes().putAttribute(FileType.MetadataTag.INT_MP3_COVER_SIZE, 0, cover.getDataLength());
					entry.getAttributes().putAttribute(FileType.MetadataTag.INT_MP3_COVER_OBSOLETE, 0, mp3.getId3v2Tag().getObseleteFormat());
					entry.getAttributes().putAttribute(FileType.MetadataTag.INT_MP3_COVER_SYNC, 0, mp3.getId3v2Tag().hasUnsynchronisation());
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	// The two version bytes are read only after the signature matched, because && stops at the
	// first false test.
	private boolean isValidHeader(byte[] header, int offset)
	{
		// The byte after the three-byte signature must be 2, 3 or 4, and the byte after that must
		// be 0.
		return matchesAt(id3Signature, header, offset) && (header[offset + 3] == 2 || header[offset + 3] == 3 || header[offset + 3] == 4) && (header[offset + 4] == 0);
	}
}
