/*
 * Recognizes JPEG candidates by one of four four-byte prefixes, then confirms them by decoding.
 * analyze first asks BitmapFactory for the bounds only. It then rewinds, decodes a subsampled
 * bitmap, takes the entry size from how far that decode moved the stream and records the full
 * dimensions. Finally it rewinds again and hands the stream to extractMetadata, which names the
 * entry after an EXIF date and copies camera fields. The stream is closed on every return path of
 * analyze, and a failure after the bounds check yields false.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.util.BitmapUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes(FileType.JPG)
@Keep
public class ImageAnalyzer extends LoopAwareAnalyzer
{
	/**
	 * The four accepted prefixes share their first three bytes and differ only in the fourth;
	 * detect needs any one of them to match at the offset.
	 */
	static byte[] jpegJfifSignature = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0};
	static byte[] jpegExifSignature = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1};
	static byte[] jpegAdobeSignature = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xEC};
	static byte[] jpegCommentSignature = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xFE};

	public ImageAnalyzer(Context context)
	{
		super(context);
	}

	@Override
	public boolean detect(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;

		if (matchesAt(jpegJfifSignature, data, offset) ||
		    matchesAt(jpegExifSignature, data, offset) ||
		    matchesAt(jpegAdobeSignature, data, offset) ||
		    matchesAt(jpegCommentSignature, data, offset))
		{
			entry.setFileType(FileType.JPG);
			// analyze sets the same value again once the bounds decode succeeds.
			entry.setDateModified(31457280);
			rc = true;
		}

		return rc;
	}

	@Override
	public boolean analyze(StorageEntry entry, byte[] data, int offset) throws Exception
	{
		boolean rc = false;
		final SeekableInputStream seekableInputStream = entry.openStream(entry.getVolume());

		// Let's try decoding the Bitmap without actually allocating its memory...
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(seekableInputStream, null, options);

		// A bounds-only decode leaves outWidth and outHeight at zero when BitmapFactory cannot
		// read the data, so zero in either rejects the candidate.
		if (options.outHeight != 0 && options.outWidth != 0)
		{
			entry.setDateModified(31457280);

			// Breaking out of this labeled block skips both returns inside it and falls through to
			// the close below, so analyze returns false.
			RC:
			{
				// Decode at low-res
				try
				{
					// At this point the file input has advanced an unknown number of bytes
					// Need to reset it!
					seekableInputStream.seek(0);

					// The full size is saved here because the real decode below rewrites outWidth
					// and outHeight with the subsampled bitmap's size.
					final int width = options.outWidth;
					final int height = options.outHeight;

					BitmapUtils.computeSampleSize(options, 128, 128);
					options.inJustDecodeBounds = false;

					final Bitmap bitmap = BitmapFactory.decodeStream(seekableInputStream, null, options);

					if (bitmap == null)
					{
						break RC;
					}

					// The position after a complete decode serves as the entry size, counting
					// whatever the decoder consumed from position zero.
					entry.setSize(seekableInputStream.getPosition());

					entry.getAttributes().putAttribute(FileType.MetadataTag.WIDTH, R.string.meta_key_width, width);
					entry.getAttributes().putAttribute(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, height);
					entry.getAttributes().putAttribute(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", width, height));

					// *** Begin Extract Metadata ***

					seekableInputStream.seek(0);

					// The stream was rewound just above because the bitmap decode had moved it,
					// and the metadata reader parses from the current position.
					extractMetadata(entry, seekableInputStream);
				}
				catch (Throwable e)
				{
					seekableInputStream.close();
					return rc;
				}

				seekableInputStream.close();
				return true;
			}

			seekableInputStream.close();
		}
		else
		{
			tiny.lib.log.Log2.d("IA", "Found: %sx%s", options.outWidth, options.outHeight);
			seekableInputStream.close();
		}

		return rc;
	}

	/**
	 * The cast selects the public InputStream overload; without it the call would resolve to this
	 * method again and recurse.
	 */
	protected void extractMetadata(StorageEntry entry, SeekableInputStream seekableInputStream)
	{
		extractMetadata(entry, (InputStream)seekableInputStream);
	}

	public void extractMetadata(StorageEntry entry, InputStream inputStream)
	{
		try
		{
			ExifSubIFDDirectory exif = null;
			ExifIFD0Directory exif2 = null;

			// The first two blocks only set the name; the later two repeat that and add
			// attributes. Because the SubIFD date is applied last, the original capture date wins
			// over the IFD0 date whenever both exist.
			Metadata metadata = ImageMetadataReader.readMetadata(inputStream);

			if (metadata != null)
			{
				try
				{
					exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);

					if (exif != null)
					{
						try
						{
							Date date = exif.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);

							if (date != null)
							{
								entry.setName(DateFormat.getDateInstance().format(date));
							}
						}
						catch (Exception e)
						{
						}
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					exif2 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

					if (exif2 != null)
					{
						try
						{
							Date date = exif2.getDate(ExifIFD0Directory.TAG_DATETIME);
							if (date != null)
								entry.setName(DateFormat.getDateInstance().format(date));
						}
						catch (Exception e)
						{
						}
					}
				}
				catch (Exception e)
				{
				}
			}

			if (exif2 != null)
			{
				// This getDate is outside the inner try blocks, so if it throws, the outer catch
				// ends the method and no further attributes are stored.
				Date date = exif2.getDate(ExifIFD0Directory.TAG_DATETIME);
				String dateStr = date != null ? DateFormat.getDateInstance().format(date) : null;
				if (date != null)
					entry.setName(dateStr);

				// dateStr may be null here, and the attribute is put anyway.
				entry.getAttributes().putAttribute(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created, dateStr);

				entry.getAttributes().putAttribute(FileType.MetadataTag.CAMERA, R.string.meta_key_camera, exif2.getString(ExifIFD0Directory.TAG_MODEL));
				entry.getAttributes().putAttribute(FileType.MetadataTag.SOFTWARE, R.string.meta_key_software, exif2.getString(ExifIFD0Directory.TAG_SOFTWARE));
				entry.getAttributes().putAttribute(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, exif2.getString(ExifIFD0Directory.TAG_ARTIST));
				entry.getAttributes().putAttribute(FileType.MetadataTag.COPYRIGHT, R.string.meta_key_copyright, exif2.getString(ExifIFD0Directory.TAG_COPYRIGHT));
			}

			if (exif != null)
			{
				Date date = exif.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
				String dateStr = date != null ? DateFormat.getDateInstance().format(date) : null;

				if (date != null)
					entry.setName(dateStr);

				entry.getAttributes().putAttribute(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created, dateStr);

				entry.getAttributes().putAttribute(FileType.MetadataTag.LENS, R.string.meta_key_lens, exif.getString(ExifSubIFDDirectory.TAG_LENS));
				entry.getAttributes().putAttribute(FileType.MetadataTag.LENS_MODEL, R.string.meta_key_lens_model, exif.getString(ExifSubIFDDirectory.TAG_LENS_MODEL));
				entry.getAttributes().putAttribute(FileType.MetadataTag.CAMERA_OWNER, R.string.meta_key_camera_owner, exif.getString(ExifSubIFDDirectory.TAG_CAMERA_OWNER_NAME));
			}
		}
		catch (Exception e)
		{
		}
	}
}
