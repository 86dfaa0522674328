/*
 * Recognises ISO media (MP4) data and measures how much of it to recover. detect checks that the
 * first box's type is 'ftyp', sets the MP4 type and stores a 3 GiB bound through setDateModified.
 * analyze reopens the entry's stream and parses it with the MP4 container reader, then records
 * movie metadata. It sizes the entry from the bytes the parser consumed, raised by an estimate
 * built from the largest chunk offset in the 'stco' and 'co64' boxes. Once opened, the stream in
 * analyze is closed by its finally block whichever way the method exits.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.text.format.DateUtils;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;
import fennevio.apps.undelete.storage.util.StringUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.MetaData;
import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.api.Track;
import net.sourceforge.jaad.mp4.api.Type;
import net.sourceforge.jaad.mp4.boxes.Box;
import net.sourceforge.jaad.mp4.boxes.impl.ChunkOffsetBox;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotation.Keep;

@ProvidesTypes({ FileType.MP4, FileType.MP4A })
@Keep
public class Mp4Analyzer extends LoopAwareAnalyzer
{
    private static final String TAG = "Mp4Analyzer";

    private static final byte[] ftypMarker = new byte[] { 'f', 't', 'y', 'p' };
    private static final byte[] isomMarker = new byte[] { 'i', 's', 'o', 'm' };

    public Mp4Analyzer(Context c)
    { super(c); }

    @Override
    public boolean detect(StorageEntry toFill, byte[] curBuf, int offset) throws Exception
    {
        // the 'ftyp' box type is expected 4 bytes after the offset

        boolean detected = false;

        // An ISO media file begins with a 4-byte box size followed by the box type, so the first
        // box's type sits 4 bytes on.
        if (matchesAt(ftypMarker, curBuf, offset + 4))
        {
            // 3L × 1024³ = 3,221,225,472 bytes; the long literal keeps the product from
            // overflowing int. Other analyzers in this package read the value stored in this field
            // back as an upper bound on the size.
            toFill.setDateModified(3L * 1024 * 1024 * 1024);
            toFill.setFileType(FileType.MP4);
            detected = true;
        }
        return detected;
    }

    // Depth-first search that appends each box whose type equals fourcc to toListOfBoxes, in tree
    // order. A matching box's own children are not searched; only non-matching boxes that have
    // children are descended into.
    private void collectBoxes(List<Box> fromList, long fourcc, List<Box> toListOfBoxes)
    {
        for (Box b : fromList)
        {
            if (b.getType() == fourcc)
                toListOfBoxes.add(b);
            else
            {
                if (b.hasChildren())
                    collectBoxes(b.getChildren(), fourcc, toListOfBoxes);
            }
        }
    }

    // Only entries typed MP4 are analysed here; MP4A is assigned by analyze itself, and
    // originalType is not consulted.
    @Override
    protected boolean accepts(FileType type, FileType originalType)
    { return type == FileType.MP4; }

    @Override
    public boolean analyze(StorageEntry analyzed, byte[] buff, int offset) throws Exception
    {
        Movie movie;

        SeekableInputStream in = analyzed.openStream(analyzed.getVolume());
        try
        {
            // A failure while parsing or reading the movie reaches the outer catch and makes
            // analyze return false.
            MP4Container cont = new MP4Container(in);
            movie = cont.getMovie();
            if (movie == null)
                return false;

            Log2.debug(TAG, "checkData(): found movie here");

            addMovieInfo(analyzed, movie);
            // The stream position after parsing is the first size estimate, the bytes the parser
            // actually consumed; the chunk-offset pass below can only raise it.
            analyzed.setSize(in.getPosition());

            List<Box> boxes = cont.getBoxes();
            // Without a box list there is nothing to refine, so the entry counts as found with the
            // parsed size.
            if (boxes == null)
                return true;

            try
            {
                List<Track> videoTracks = movie.getTracks(Type.VIDEO);
                List<Track> audioTracks = movie.getTracks(Type.AUDIO);

                // Video takes precedence: a file with both kinds of track stays MP4, one with only
                // audio becomes MP4A, and one with neither keeps the type it already had.
                if ((videoTracks != null) && (videoTracks.size() > 0))
                    analyzed.setFileType(FileType.MP4);

                else if ((audioTracks != null) && (audioTracks.size() > 0))
                    analyzed.setFileType(FileType.MP4A);
            }
            catch (Throwable e)
            { Log2.debug(TAG, "checkData(): failed to detect file type", e); }

            try
            {
                List<Box> toCheck = new ArrayList<Box>();
                // The four characters are packed big-endian into one int, the same layout as a box
                // type, so 'co64' and 'stco' can be compared with getType directly.
                collectBoxes(boxes, 'c' << 24 | 'o' << 16 | '6' << 8 | '4', toCheck);	// co64
                collectBoxes(boxes, 's' << 24 | 't' << 16 | 'c' << 8 | 'o', toCheck); // stco

                for (Box b : toCheck)
                {
                    try
                    {
                        Log2.debug(TAG, "checkData(): found Box: %s", b);

                        if (b instanceof ChunkOffsetBox)
                        {
                            ChunkOffsetBox coBox = (ChunkOffsetBox)b;

                            long maxOffset = 0;

                            if (coBox.getChunks() != null)
                            {
                                for (long chunk : coBox.getChunks())
                                {
                                    if (chunk > maxOffset)
                                    {
                                        maxOffset = chunk;
                                    }
                                }
                            }

                            // try to estimate the last one.
                            if ((coBox.getChunks() != null) && (coBox.getChunks().length > 1))
                            {
                                // The gap between the last two entries, in table order, is added
                                // to the largest offset as a guess at the final chunk's length.
                                // Example: offsets 1000, 5000, 9000 give 9000 + (9000 − 5000) =
                                // 13000. A table with one entry gets no extrapolation.
                                int l = coBox.getChunks().length;
                                maxOffset += (coBox.getChunks()[l - 1] - coBox.getChunks()[l - 2]);
                            }

                            // An estimate above 6 GiB is replaced by 3 GiB rather than discarded;
                            // the max below then keeps whichever of it and the current size is
                            // larger.
                            if (maxOffset > (6L * 1024 * 1024 * 1024))
                                maxOffset = (3L * 1024 * 1024 * 1024);

                            Log2.debug(TAG, "checkData(): detected size: %s", maxOffset);

                            // Each box can only grow the size, so with several tracks the entry
                            // ends at the furthest estimate among them.
                            analyzed.setSize(Math.max(analyzed.getSize(), maxOffset));
                        }
                    }
                    catch (Throwable e)
                    { Log2.error(TAG, "checkData()", e); }
                }
            }
            catch (Throwable e)
            {
                Log2.error(TAG, "checkData()", e);
                // A failure in the chunk-offset pass keeps the size already set and still reports
                // the entry as found.
                return true;
            }
        }
        catch (Throwable e)
        {
            Log2.error(TAG, "checkData()", e);
            return false;
        }
        finally
        {
            // Also runs after the returns inside the try, so the stream is closed on those exits
            // too.
            in.close();
        }

        return true;
    }

    // Fills duration, creation date and tag attributes, and renames the entry to the joined
    // 'artist - album - title' text. Any exception ends the method silently: attributes written
    // before it stay, and those after it are skipped.
    private void addMovieInfo(StorageEntry entry, Movie movie)
    {
        try
        {
            if (movie == null)
                return;

            if (movie.getDuration() > 0)
            {
                // DateUtils.formatElapsedTime takes a count of seconds and renders it as M:SS or
                // H:MM:SS.
                entry.getAttributes().putAttribute(FileType.MetadataTag.DURATION, R.string.meta_key_duration,
                        DateUtils.formatElapsedTime(Math.round(movie.getDuration())));
            }

            // Formatted in the default locale's date style. If getCreationTime returns null, the
            // resulting exception ends the method before the tags are read.
            entry.getAttributes().putAttribute(FileType.MetadataTag.DATE_CREATED, R.string.meta_key_created,
                    java.text.DateFormat.getDateInstance().format(new Date(movie.getCreationTime().getTime())));

            MetaData md = movie.getMetaData();
            if (md != null)
            {
                String title = md.get(MetaData.Field.TITLE);
                String album = md.get(MetaData.Field.ALBUM);
                String artist = md.get(MetaData.Field.ARTIST);

                entry.getAttributes().putAttribute(FileType.MetadataTag.TITLE, R.string.meta_key_title, title);
                entry.getAttributes().putAttribute(FileType.MetadataTag.ALBUM, R.string.meta_key_album, album);
                entry.getAttributes().putAttribute(FileType.MetadataTag.ARTIST, R.string.meta_key_artist, artist);

                StringBuilder sb = new StringBuilder();
                // appendJoined reports whether anything was appended; the name changes only when
                // it did and the joined text is not empty.
                boolean hasMetaData = StringUtils.appendJoined(sb, " - ", artist, album, title);

                title = sb.toString();

                if (hasMetaData && tiny.lib.misc.text.StringUtils.isNotEmpty(sb))
                    entry.setName(title);
            }
        }
        catch (Exception ignored)
        {
        }
    }
}
