package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import com.h.a.m;
import com.h.a.n;
import com.h.a.s;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.text.MetaText;

import tiny.lib.log.Log2;
import tiny.lib.misc.annotation.keep.Keep;
import tiny.lib.misc.text.StringUtils;

@ProvidesTypes(value = {FileType.MP3 })
@Keep
public class Mp3Analyzer extends LoopAwareAnalyzer
{
	private static final byte[] id3Signature = {0x49, 0x44, 0x33};

	public Mp3Analyzer(Context context)
	{
		super(context);
	}

	@Override
	public boolean detect(StorageEntry entry, byte[] data, int length) throws Exception
	{
		boolean rc = false;

		if (isValidHeader(data, length))
		{
			entry.setFileType(FileType.MP3);
			entry.setDateModified(1024 * 1024 * 250);
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean checkData(StorageEntry entry, byte[] data, int length) throws Exception
	{
		Log2.d("Mp3Analyzer", "checkData(): working on mp3...");
		boolean rc = false;

		final SeekableInputStream seekableInputStream = entry.openStream(entry.getVolume2());
		final s mp3 = new s(seekableInputStream, 64 * 1024, true);

		// Once the constructor returns without throwing, the check succeeds. Metadata failures
		// below are only logged.
		rc = true;

		Log2.d("Mp3Analyzer", "checkData(): done : start %s, end %s", mp3.a(), mp3.b());
		entry.getAttributes().put(FileType.MetadataTag.VERSION, R.string.meta_key_version, mp3.g());
		entry.getAttributes().put(FileType.MetadataTag.LAYER, R.string.meta_key_layer, mp3.f());
		entry.getAttributes().put(FileType.MetadataTag.BITRATE, R.string.meta_key_bitrate, Integer.toString(mp3.e()));

		final long duration = mp3.d();

		if (duration > 0)
			entry.getAttributes().put(FileType.MetadataTag.DURATION, R.string.meta_key_duration, DateUtils.formatElapsedTime(duration));

		// The larger of the two values is used, so the size covers every byte read from the
		// stream.
		final long containerEnd = Math.max(mp3.b(), seekableInputStream.getHighWater());
		entry.setSize(containerEnd);

		// This is the default name; fillFileInfo2 replaces it when tags yield text.
		entry.setName(String.format("Version %s, layer %s", mp3.g(), mp3.f()));

		try
		{
			fillFileInfo2(entry, mp3);
		}
		catch (Exception e)
		{
			Log2.d("Mp3Analyzer", "checkDataSafe()", e);
		}

		return rc;
	}

	private void fillFileInfo2(final StorageEntry entry, final s mp3)
	{
		try
		{
			String title = null;
			String album = null;
			String artist = null;

			if (mp3.k())
			{
				title = mp3.l().f();
				artist = mp3.l().e();
				album = mp3.l().g();

				addCoverInfo(entry, mp3);
			}

			// Values from mp3.l() take precedence; mp3.j() only fills fields that are still empty.
			if (mp3.i())
			{
				if (StringUtils.isEmpty(title))
					title = mp3.j().f();

				if (StringUtils.isEmpty(artist))
					artist = mp3.j().e();

				if (StringUtils.isEmpty(album))
					album = mp3.j().g();
			}

			StringBuilder name = new StringBuilder();

			entry.getAttributes().put(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);
			entry.getAttributes().put(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
			entry.getAttributes().put(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);

			// When appendJoined returns false, the name is built from the TDAT and TIME frames
			// instead.
			if (!MetaText.appendJoined(name, " - ", artist, album, title))
			{
				String time = null;
				String date = null;

				if (mp3.k() && mp3.l().c() != null)
				{
					n t = (n) mp3.l().c().get("TIME");
					n d = (n) mp3.l().c().get("TDAT");

					if (t != null && t.b() != null && t.b().size() > 0)
						time = MetaText.fromBytes(((m) t.b().get(0)).e(), 3, ((m) t.b().get(0)).c() - 4);

					if (d != null && d.b() != null && d.b().size() > 0)
						date = MetaText.fromBytes(((m) d.b().get(0)).e(), 3, ((m) d.b().get(0)).c() - 4);
				}

				MetaText.appendJoined(name, " - ", date, time);

				entry.getAttributes().put(FileType.MetadataTag.DATE, R.string.meta_key_date, date);
				entry.getAttributes().put(FileType.MetadataTag.TIME, R.string.meta_key_time, time);
			}

			final String nameStr = name.toString();
			// An empty result keeps the version and layer name set earlier.
			if (StringUtils.notEmpty(nameStr))
				entry.setName(nameStr);
		}
		catch (Exception e)
		{
			Log2.e("Mp3Analyzer", "fillFileInfo()", e);
		}
	}

	private void addCoverInfo(final StorageEntry entry, final s mp3)
	{
		try
		{
			if (mp3.k())
			{
				final m cover = mp3.l().h();

				if (cover != null)
				{
					entry.getAttributes().putInternal(FileType.MetadataTag.INT_MP3_COVER_OFFSET, 0, (int) (mp3.b + cover.e));
					entry.getAttributes().putInternal(FileType.MetadataTag.INT_MP3_COVER_SIZE, 0, cover.c());
					entry.getAttributes().putInternal(FileType.MetadataTag.INT_MP3_COVER_OBSOLETE, 0, mp3.l().a());
					entry.getAttributes().putInternal(FileType.MetadataTag.INT_MP3_COVER_SYNC, 0, mp3.l().d());
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	private boolean isValidHeader(byte[] header, int length)
	{
		// length is the offset of the match. The byte after the three-byte signature must be 2, 3
		// or 4, and the byte after that must be 0.
		return matchesSignature(id3Signature, header, length) && (header[length + 3] == 2 || header[length + 3] == 3 || header[length + 3] == 4) && (header[length + 4] == 0);
	}
}
