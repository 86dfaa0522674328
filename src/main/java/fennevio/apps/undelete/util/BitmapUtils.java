/*
 * Formats byte counts for display and decodes thumbnails of recovered images from a file, a
 * seekable stream or a byte array. Each decode makes two passes: a bounds-only pass to learn the
 * image size, then computeSampleSize picks a downscale factor and a second pass decodes the
 * bitmap. The work runs on an executor (a shared 20-thread pool for the short entry points) while
 * the caller waits up to 20 seconds. Any entry whose decode throws or times out goes into badFiles
 * and is refused on later calls.
 */
package fennevio.apps.undelete.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.io.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tiny.lib.log.Log2;

public class BitmapUtils
{
    /**
     * Shared by decodeFromDataSource, decodeFromFile and decodeFromBytes.
     */
    private static ExecutorService decodeExecutor = Executors.newFixedThreadPool(20);
    /**
     * Entries whose decode failed; synchronized because several calling threads may check and add
     * at once. Nothing removes entries, so a failure is remembered for the life of the process.
     */
    private static Set<StorageEntry> badFiles = Collections.synchronizedSet(new HashSet<StorageEntry>());
    private static HashSet<String> pendingKeys = new HashSet<>();

    /**
     * Divides the size by 1024 while it exceeds 900, up to petabytes, then picks decimals by
     * magnitude. Example: 1,500,000 bytes becomes 1464.8 KB, then 1.43 MB; being under 10,
     * shortFmt gives "1.4 " and otherwise "1.43 ", followed by the megabyte unit string. A
     * caller-supplied formatter keeps its earlier text, and the result is all of it.
     */
    public static String formatFileSize(Context ctx, Formatter stringBuilder, long fileSize, boolean shortFmt)
    {
        if (stringBuilder == null)
            stringBuilder = new Formatter(Locale.getDefault());

        // Without a context the unit strings cannot be resolved, so an empty string is returned.
        if (ctx == null)
            return "";

        int sizeStrRes;
        float finalSize = fileSize;

        sizeStrRes = R.string.byteShort;
        // The 900 threshold switches units before 1024: 901 bytes shows as 0.88 of the kilobyte
        // unit through the under-1 branch.
        if (finalSize > 900)
        {
            sizeStrRes = R.string.kilobyteShort;
            finalSize /= 1024;
        }
        if (finalSize > 900)
        {
            sizeStrRes = R.string.megabyteShort;
            finalSize /= 1024;
        }
        if (finalSize > 900)
        {
            sizeStrRes = R.string.gigabyteShort;
            finalSize /= 1024;
        }
        if (finalSize > 900)
        {
            sizeStrRes = R.string.terabyteShort;
            finalSize /= 1024;
        }
        if (finalSize > 900)
        {
            sizeStrRes = R.string.petabyteShort;
            finalSize /= 1024;
        }

        // Values under 1 (zero, or a just-promoted size such as 0.88) keep two decimals; 100 and
        // above show none.
        if (finalSize < 1)
            stringBuilder.format("%.2f ", finalSize);
        else if (finalSize < 10)
        {
            if (shortFmt)
                stringBuilder.format("%.1f ", finalSize);
            else
                stringBuilder.format("%.2f ", finalSize);
        }
        else if (finalSize < 100)
        {
            if (shortFmt)
                stringBuilder.format("%.0f ", finalSize);
            else
                stringBuilder.format("%.2f ", finalSize);
        }
        else
            stringBuilder.format("%.0f ", finalSize);

        try
        {
            // Appendable.append declares IOException, so the append needs this catch.
            stringBuilder.out().append(ctx.getString(sizeStrRes));
        }
        catch (IOException ex)
        {
            // Unit suffix is left out
        }

        final String result = stringBuilder.toString();

        return result;
    }

    /**
     * Sets inSampleSize from the shorter side, and only when the image exceeds the requested box
     * in either dimension; otherwise it is left unchanged. Example: 4000x3000 into 200x200 uses
     * the height, round(3000/200) = 15. The rounded value can be 0 when the short side is under
     * half the request; BitmapFactory treats values below 1 as 1.
     */
    public static void computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        if ( options.outHeight > reqHeight ||
                options.outWidth > reqWidth )
        {
            if (options.outWidth > options.outHeight)
                options.inSampleSize = Math.round((float)options.outHeight / (float)reqHeight);
            else
                options.inSampleSize = Math.round((float)options.outWidth / (float)reqWidth);
        }
    }

    public static Bitmap decodeFromDataSource(StorageEntry e, SeekableInputStream is, int width, int height)
    {
        return decodeDataSourceOnExecutor(decodeExecutor, e, is, width, height);
    }

    public static Bitmap decodeFromFile(final StorageEntry file, int width, int height)
    {
        return decodeFileOnExecutor(decodeExecutor, file, width, height);
    }

    public static Bitmap decodeFromBytes(final byte[] bytes, StorageEntry e, int width, int height)
    {
        return decodeBytesOnExecutor(decodeExecutor, bytes, e, width, height);
    }

    /**
     * Blocks the caller for up to 20 seconds. A null result from an unreadable header is returned
     * without marking the entry bad; only an exception or a timeout does that.
     */
    public static Bitmap decodeBytesOnExecutor(ExecutorService executor, final byte[] bytes, StorageEntry e, final int reqWidth, final int reqHeight)
    {
        Bitmap result = null;

        if (badFiles.contains(e))
        {
            Log2.debug("Utils", "decodeAndResample(): Dropping bad file object.");
            return null;
        }

        try
        {
            Future<Bitmap> fut = executor.submit(new Callable<Bitmap>()
            {
                public Bitmap call() throws Exception
                {
                    Bitmap result = null;

                    final BitmapFactory.Options bfhs = new BitmapFactory.Options();
                    bfhs.inJustDecodeBounds = true;
                    // Bounds-only pass: fills outWidth and outHeight without allocating pixels;
                    // non-positive values mean the data could not be read as an image.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfhs);

                    if (bfhs.outWidth <= 0 || bfhs.outHeight <= 0)
                        return null;

                    computeSampleSize(bfhs, reqWidth, reqHeight);

                    // Do actual decoding
                    bfhs.inJustDecodeBounds = false;
                    bfhs.inInputShareable = true;
                    bfhs.inPurgeable = true;
                    // The inMutable field exists only from API 11, hence the version guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        bfhs.inMutable = false;

                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfhs);

                    return result;
                }
            });
            // A timeout throws TimeoutException into the catch below; the submitted task itself is
            // not cancelled.
            result = fut.get(20, TimeUnit.SECONDS);
        }
        catch (Throwable ex)
        {
            Log2.error("Utils", "decodeAndResample()", ex);
            result = null;
            // Marks the entry so later calls return null at once instead of retrying.
            badFiles.add(e);
        }

        return result;
    }

    /**
     * Both passes read the same stream, which the first pass consumes, so the stream must be able
     * to seek back.
     */
    public static Bitmap decodeDataSourceOnExecutor(ExecutorService executor, StorageEntry e, final SeekableInputStream dataSource, final int reqWidth, final int reqHeight)
    {
        Bitmap result = null;

        if (badFiles.contains(e))
        {
            Log2.debug("Utils", "decodeAndResample(): Dropping bad file object.");
            return null;
        }

        try
        {
            Future<Bitmap> fut = executor.submit(new Callable<Bitmap>()
            {
                public Bitmap call() throws Exception
                {
                    Bitmap result = null;

                    final BitmapFactory.Options bfhs = new BitmapFactory.Options();
                    bfhs.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(dataSource, null, bfhs);

                    if (bfhs.outWidth <= 0 || bfhs.outHeight <= 0)
                        return null;

                    computeSampleSize(bfhs, reqWidth, reqHeight);

                    // Do actual decoding
                    bfhs.inJustDecodeBounds = false;
                    bfhs.inInputShareable = true;
                    bfhs.inPurgeable = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        bfhs.inMutable = false;

                    try
                    {
                        // Rewinds after the bounds pass so the full decode starts at the image
                        // header; a failed seek yields null without marking the entry bad.
                        dataSource.seek(0);
                    }
                    catch (IOException ex)
                    {
                        return result;  // Its null
                    }

                    result = BitmapFactory.decodeStream(dataSource, new Rect(), bfhs);

                    return result;
                }
            });
            result = fut.get(20, TimeUnit.SECONDS);
        }
        catch (Throwable ex)
        {
            Log2.error("Utils", "decodeAndResample()", ex);
            result = null;
            badFiles.add(e);
        }

        return result;
    }

    /**
     * First half of a caller-driven two-step decode: returns options with the sizes and
     * inSampleSize set. The stream has been read, so the caller must rewind or reopen it before
     * decodeStreamWithOptions.
     */
    public static BitmapFactory.Options readImageBounds(InputStream is, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options bfhs = new BitmapFactory.Options();
        bfhs.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, bfhs);

        computeSampleSize(bfhs, reqWidth, reqHeight);

        return bfhs;
    }

    /**
     * Second half: clears inJustDecodeBounds, keeps the inSampleSize chosen by readImageBounds,
     * and decodes the full bitmap.
     */
    public static Bitmap decodeStreamWithOptions(InputStream is, BitmapFactory.Options bfhs)
    {
        bfhs.inJustDecodeBounds = false;
        bfhs.inInputShareable = true;
        bfhs.inPurgeable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            bfhs.inMutable = false;

        return BitmapFactory.decodeStream(is, new Rect(), bfhs);
    }

    /**
     * Opens the entry twice, once per pass, since the bounds pass leaves the first stream
     * consumed.
     */
    public static Bitmap decodeFileOnExecutor(ExecutorService executor, final StorageEntry file, final int reqWidth, final int reqHeight)
    {
        Bitmap result = null;

        if (badFiles.contains(file))
        {
            Log2.debug("Utils", "decodeAndResample(): Dropping bad file object.");
            return null;
        }

        try
        {
            Future<Bitmap> fut = executor.submit(new Callable<Bitmap>()
            {
                public Bitmap call() throws Exception
                {
                    Bitmap result = null;
                    InputStream is = null;

                    try
                    {
                        final BitmapFactory.Options bfhs = new BitmapFactory.Options();
                        bfhs.inJustDecodeBounds = true;
                        is = new ParcelFileDescriptor.AutoCloseInputStream(file.openFile());
                        BitmapFactory.decodeStream(is, null, bfhs);
                        // Closed before the second open; the finally block closes whichever stream
                        // is current.
                        is.close();

                        if (bfhs.outWidth <= 0 || bfhs.outHeight <= 0)
                            return null;

                        // Store original dimensions for this file
                        if ( file.getAttributes().get(FileType.MetadataTag.DIMENSIONS) == null )
                        {
                            // Records the full-size dimensions, before any sampling, and only once
                            // per entry since the check keys on DIMENSIONS; for a 4000x3000 image
                            // it stores 4000, 3000 and the text 4000x3000.
                            file.getAttributes().putAttribute(FileType.MetadataTag.WIDTH, R.string.meta_key_width, bfhs.outWidth);
                            file.getAttributes().putAttribute(FileType.MetadataTag.HEIGHT, R.string.meta_key_height, bfhs.outHeight);
                            file.getAttributes().putAttribute(FileType.MetadataTag.DIMENSIONS, R.string.meta_key_dimensions, String.format(Locale.getDefault(), "%sx%s", bfhs.outWidth, bfhs.outHeight));
                        }

                        computeSampleSize(bfhs, reqWidth, reqHeight);

                        // Do actual decoding
                        bfhs.inJustDecodeBounds = false;
                        bfhs.inInputShareable = true;
                        bfhs.inPurgeable = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            bfhs.inMutable = false; // 11

                        is = new ParcelFileDescriptor.AutoCloseInputStream(file.openFile());
                        // Decodes from the freshly opened second stream with the chosen sample
                        // size.
                        result = BitmapFactory.decodeStream(is, new Rect(), bfhs);

                        return result;
                    }
                    finally
                    {
                        if (is != null)
                            is.close();
                    }
                }
            });

            // Same 20-second wait; failures to open or read inside the task arrive here wrapped in
            // an ExecutionException.
            result = fut.get(20, TimeUnit.SECONDS);
        }
        catch (Throwable ex)
        {
            Log2.error("Utils", "decodeAndResample()", ex);
            result = null;
            badFiles.add(file);
        }

        return result;
    }
}
