/*
 * Recovers deleted data from a raw file system. A fast scan asks the RawFileSystem for deleted
 * inodes and their block lists, and a deep scan reads the volume block by block and runs signature
 * analyzers over each block. Other calls read and write blocks, save entries, mount the volume and
 * open descriptors, passing through to the RawFileSystem. Both scans first call initialize, which
 * runs the subclass's onInitialize until it succeeds once and then remembers that. Results and
 * progress go back through the ScanListener. Abort flags and a pause latch are set by other calls
 * while a scan loop reads them.
 */
package fennevio.apps.undelete.storage.base;

import android.content.Context;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.BlockDeviceFile;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.FragmentedFile;
import fennevio.apps.undelete.storage.SaveListener;
import fennevio.apps.undelete.storage.ScanListener;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.storage.io.SeekableInputStream;
import fennevio.apps.undelete.storage.deep.analyzers.AmrAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidCallLogsAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.BmpAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FileAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FlacAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ImageAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.MkvAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp3Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp4Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.OggAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PdfAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PngAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.RawAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.RiffAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.SQLiteAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ViberMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.WhatsAppMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ZipAnalyzer;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tiny.lib.log.Log2;
import tiny.lib.misc.meta.annotations.Descriptor;
import tiny.lib.misc.meta.annotations.Metadata;
import tiny.lib.misc.meta.annotations.TypeInfo;
import tiny.lib.misc.util.collections.PairList;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.natives.NativeUtils;

@Descriptor
@Metadata
@TypeInfo
public abstract class FileSystemImplBase extends FileSystem.FileSystemStub {

    /**
     * Largest number of extent runs sent in one onChunkFound call; longer extent lists are split
     * into slices of this size.
     */
    private static final int SLICE_SIZE = 10000;
    protected final Context context;
    protected final RawFileSystem fs;
    protected String TAG = this.getClass().getSimpleName();
    /**
     * Set by abortFastScan and read between steps of performFastScan, which clears it at its
     * start.
     */
    private final AtomicBoolean fastAbort = new AtomicBoolean(false);
    /**
     * Set by abortDeepScan and checked before each block in performDeepScan, which clears it at
     * its start.
     */
    private final AtomicBoolean deepAbort = new AtomicBoolean(false);
    /**
     * Null while running; a non-null latch makes the deep scan wait at the next block until
     * resumeScan counts it down and clears it.
     */
    private final AtomicReference<CountDownLatch> pauseLatch = new AtomicReference<CountDownLatch>();
    private final VolumeInfo volume;
    /**
     * Becomes true only after onInitialize succeeds, so a failed initialization is tried again on
     * the next scan.
     */
    private boolean initialized;
    private FileAnalyzer[] mAnalyzers;
    /**
     * Set by mount before the mount thread runs, and used by close to unmount that path.
     */
    private String lastMountPoint;

    public FileSystemImplBase(Context context, RawFileSystem fs, VolumeInfo volume)
    {
        super();
        this.fs = fs;
        this.context = context;
        this.volume = volume;
        // Order matters: at each offset the deep scan stops at the first analyzer whose detect
        // matches, so earlier entries win over later ones.
        mAnalyzers = new FileAnalyzer[] {
            new AmrAnalyzer(context),
            new BmpAnalyzer(context),
            new FlacAnalyzer(context),
            new RawAnalyzer(context),
            new Mp3Analyzer(context),
            new Mp4Analyzer(context),
            new OggAnalyzer(context),
            new PdfAnalyzer(context),
            new PngAnalyzer(context),
            new RiffAnalyzer(context),
            new ZipAnalyzer(context),
            new GifAnalyzer(context),
            new ImageAnalyzer(context),
            new MkvAnalyzer(context),
            new AndroidMessagesAnalyzer(context),
            new AndroidCallLogsAnalyzer(context),
            new ViberMessagesAnalyzer(context),
            new WhatsAppMessagesAnalyzer(context),
            // After the apps' databases: it takes any database, and the first analyzer that takes
            // a file names its type.
            new SQLiteAnalyzer(context)
        };
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public void performFastScan(final ScanListener listener)
        throws RemoteException
    {
        try
        {
            // A flag left set by an earlier abort is cleared here and ends this call at once.
            if (fastAbort.getAndSet(false)) return;

            if (!initialize(listener)) {
                return;
            }

            if (fastAbort.get()) return;

            // Check journal is OK

            if(!fs.isJournalReadable()) {
                // Status 2 tells the listener the scan cannot go on because the journal could not
                // be read.
                listener.onStatus(2,
                    getContext().getString(R.string.message_fs_failed_read_journal));
                return;
            }

            if (fastAbort.get()) return;

            long blockSize = fs.getBlockSize();

            Log2.debug(TAG, "performFastScan(): block size: %s", blockSize);

            listener.onWarning(-1,
                getContext().getString(R.string.message_scanning_for_files));

            // Get deleted inodes

            final ArrayList<StorageEntry> foundEntries = new ArrayList<StorageEntry>();

            // Collects every deleted inode first; block lists are read only afterwards, in the
            // loop over foundEntries.
            fs.scanFiles(new DeletedFileCallback() {
                @Override
                public void onNodeFound(int inode, String name, String path, int inodeAllocation, int uid, long size) {
                    FragmentedFile file = new FragmentedFile();
                    // The inode number is kept in the date-deleted field and read back as the
                    // inode for enumerateBlocks in the second pass.
                    file.setDateDeleted(inode);
                    file.setName(name);
                    file.setPath(path);
                    file.setSize(size);
                    // The allocation value becomes an OperationResult; only entries that map to
                    // Success get their blocks enumerated later.
                    file.storageType = OperationResult.fromValue(inodeAllocation);
                    foundEntries.add(file);
                    Log2.debug(TAG, "Found file: %s (%s bytes)", name, size);
                }
            }, new ScanProgressListener() {

                final String pass1Message = context.getString(R.string.message_ext_inode_pass_1);
                final String pass2Message = context.getString(R.string.message_ext_inode_pass_2);
                final String examineMessage = context.getString(R.string.message_ext_inode_examine);

                private long lastTime = SystemClock.elapsedRealtime();
                private int lastPass = -1;

                @Override
                public void onProgress(long max, long progress, int phase, long extra) {

                    // Updates within 60 ms of the last one are dropped only while the phase stays
                    // the same, so a change of phase is always passed on.
                    if ((lastPass == phase) && (SystemClock.elapsedRealtime() - lastTime < 60L)) return;

                    lastTime = SystemClock.elapsedRealtime();
                    lastPass = phase;

                    // A max of -1 means the total is unknown, so -1 is sent as the percent;
                    // otherwise, for example, 250 of 1000 gives 25.
                    int pr = -1;
                    if(max != -1L) {
                        pr = Math.round(((float)progress / (float)max)  * 100.0f);
                    }

                    // Only phases 1 and 3 send a message; other phases still update lastTime and
                    // lastPass.
                    switch(phase) {
                        case 1:
                            try {
                                listener.onWarning(pr, pass1Message);
                            }
                            catch(RemoteException ex) {
                                Log2.error(TAG, "onProgress()", ex);
                            }
                            break;
                        case 3:
                            try {
                                listener.onWarning(pr, String.format(Locale.getDefault(), "%s %s", examineMessage, extra));
                            }
                            catch(RemoteException ex) {
                                Log2.error(TAG, "onProgress()", ex);
                            }
                            break;
                    }
                }
            });

            // Next, we need to get fragment locations.

            listener.onWarning(0, getContext().getString(R.string.message_reading_blocks));

            int inodesDone = 0;
            // The progress below is computed only inside the loop, so an empty list never divides
            // by zero.
            int inodesTotal = foundEntries.size();

            for(StorageEntry se : foundEntries) {

                // An abort stops the block reading but still falls through to the final log line.
                if(fastAbort.get()) break;

                FragmentedFile file = (FragmentedFile)se;
                if(file.storageType == OperationResult.Success) {

                    final PairList<Long,Long> allocatedBlocks = new PairList<Long, Long>();

                    // The inode comes back from the date-deleted field set in onNodeFound; each
                    // callback adds one block with its offset in the file.
                    fs.enumerateBlocks((int)file.getDateDeleted(), file.getSize(), new BlockCallback() {
                            @Override
                            public void onEnumBlock(long startBlock, long startOffset) {
                                try {
                                    allocatedBlocks.add(new Pair<Long, Long>(startBlock, startOffset));
                                }
                                catch(Throwable ex) {
                                    Log2.error(TAG, "onEnumBlock()", ex);
                                }
                            }
                        });

                    // Sorts the pairs by their second value, the offset within the file, so the
                    // runs follow file order whatever order the callback used.
                    Collections.sort(allocatedBlocks, new Comparator<Pair<Long, Long>>() {
                            @Override
                            public int compare(Pair<Long, Long> a, Pair<Long, Long> b) {
                                return a.second < b.second
                                    ? -1
                                    : (a.second.equals(b.second)
                                    ? 0
                                    : 1);
                            }
                        });

                    // Entries with zero size or no blocks are logged and not reported.
                    if ((allocatedBlocks.size() > 0) && (file.getSize() != 0)) {

                        // Clamps the size to what the blocks can hold: 3 blocks of 4096 bytes cap
                        // a larger recorded size at 12288.
                        if (file.getSize() > allocatedBlocks.size() * blockSize)
                        {
                            file.setSize(allocatedBlocks.size() * blockSize);
                        }

                        file.extents = new FragmentedFile.ExtentList(allocatedBlocks.size());
                        // Keeps only the block numbers, now in file-offset order.
                        for(int i = 0, n = allocatedBlocks.size(); i < n; i++)
                        {
                            file.extents.runs[i] = allocatedBlocks.get(i).first;
                        }

                        file.setFileType(FileType.fromFileName(file.getName()));
                        reportFastScannedFileFound(listener, file);
                    }
                    else {

                        Log2.debug(TAG, "performFastScan(): no blocks for: %s", file.getName());
                    }
                }

                inodesDone++;
                // Progress is sent in hundredths of a percent: 3 of 12 inodes gives 0.25 × 10000 =
                // 2500.
                listener.onWarning(Math.round(((float)inodesDone / (float)inodesTotal)  * 100.0f * 100.0f),
                    getContext().getString(R.string.message_reading_blocks));
            }

        }
        catch(DeadObjectException ex) {
            // The listener's process is gone, so the volume is unmounted and nothing more is sent.
            close();
        }

        Log2.debug(TAG, "performFastScan(): done.");
    }

    /**
     * Sends a file to the listener either whole, through onResult, or as slices of its extent runs
     * through onChunkFound. A file without extents is not reported.
     */
    protected void reportFastScannedFileFound(ScanListener listener, FragmentedFile file)
        throws RemoteException
    {
        if (file.extents != null)
        {
            // One buffer is reused for every slice, so the listener sees new contents in the same
            // array on each call.
            long[] slice = new long[SLICE_SIZE];

            if (file.extents.runs.length > SLICE_SIZE)
            {
                FragmentedFile.ExtentList extents = file.extents;
                // Extents are removed from the file before it is sent, so the runs travel only in
                // the slices.
                file.extents = null;

                // Example with 25000 runs: the first call sends runs 0–9999 with index 25000, then
                // remaining goes 15000, 5000, 0, with calls at index 10000 (10000 runs) and 20000
                // (5000 runs).
                int remaining = extents.runs.length - SLICE_SIZE;
                System.arraycopy(extents.runs, 0, slice, 0, SLICE_SIZE);

                // The first slice's stream index is the number of extents.
                listener.onChunkFound(file, extents.runs.length, slice, SLICE_SIZE);

                while (remaining > 0)
                {
                    final int len = Math.min(SLICE_SIZE, remaining);
                    // extents.runs.length - remaining is the index of the first run not yet sent.
                    System.arraycopy(extents.runs, extents.runs.length
                        - remaining, slice, 0, len);
                    // Later slices are found chunks too; their stream index is where they start.
                    listener.onChunkFound(file,
                        extents.runs.length - remaining, slice, len);
                    remaining -= len;
                }
            }
            else
            {
                listener.onResult(file);
            }
        }
    }

    @Override
    public void performDeepScan(final ScanListener listener, int increment, int[] types)
        throws RemoteException
    {
        long startTime = SystemClock.elapsedRealtime();

        if (deepAbort.getAndSet(false)) {
            return;
        }

        if (!initialize(listener)) {
            return;
        }

        // The buffer holds exactly one block, the same size as blockSize below.
        byte[] buffer = new byte[this.getBlockSize()];

        final int blockSize = (int)fs.getBlockSize();
        long totalBlocks = fs.getBlocksCount();

        // Only analyzers that accept at least one of the requested types take part, keeping their
        // order from mAnalyzers.
        ArrayList<FileAnalyzer> activeAnalyzers = new ArrayList<FileAnalyzer>();
        for(FileAnalyzer a : mAnalyzers) {
            if (a.acceptsTypes(types))
            {
                Log2.debug(TAG,"performDeepScan(): Accepted analyzer: %s: %s",
                    a, Arrays.toString(a.getSupportedTypes()));
                activeAnalyzers.add(a);
            }
        }

        // A zero or negative step means one try per block, at offset 0; a step of 512 in a
        // 4096-byte block tries 8 offsets, 0 to 3584.
        if ((increment == 0) || (increment < 0)) {
            increment = blockSize;
        }

        // One BlockDeviceFile is reused for every offset and reset each time; a copy is made when
        // something is reported.
        BlockDeviceFile file = new BlockDeviceFile(0L, 0);
        file.setVolume(this);

        Log2.debug(TAG, "performDeepScan(): total blocks: %s", totalBlocks);

        int progressPercent = -1;
        long lastTime = 0;

        fs_main:
        for(long fileOffset = 0; fileOffset < totalBlocks; fileOffset++) {

            // An abort ends the scan at the next block and still logs the elapsed time.
            if(deepAbort.get()) break fs_main;

            // Check pause request.

            CountDownLatch latch = pauseLatch.get();
            // Blocks the scan thread until resumeScan, or until pauseScan swaps in a new latch,
            // which then makes the scan wait again at the next block. An interrupt ends the scan.
            if(latch != null) {
                try {
                    latch.await();
                }
                catch (InterruptedException ex) {
                    Log2.error(TAG, "performDeepScan()", ex);
                    return;
                }
            }

            // Allocation is taken per block, so analyzers can tell whether the data lies in
            // allocated space.
            file.setAllocation(fs.getBlockAllocation(fileOffset));
            // A block that cannot be read is skipped, so the last one is not analysed again
            if (!readBlock(fileOffset, buffer)) continue;

            for(int blkOffset = 0; blkOffset < blockSize; blkOffset += increment) {
                file.reset(fileOffset, blkOffset);

                for(int i = 0, n = activeAnalyzers.size(); i < n; i++) {

                    try {
                        FileAnalyzer a = activeAnalyzers.get(i);
                        // Analyzers are tried in order; a detect that fails lets the next one try
                        // the same offset.
                        if (a.detect(file, buffer, blkOffset)) {

                            // A detected type that was not requested ends the search at this
                            // offset; later analyzers are not tried here.
                            if (!a.matchesType(file.getFileType(), types)) {
                                Log2.debug(TAG, "performDeepScan(): Dropped '%s' structure at %s:%s",
                                    file.getFileType(), fileOffset, blkOffset);
                                break;
                            }

                            Log2.debug(TAG, "performDeepScan(): Found '%s' structure at %s:%s",
                                file.getFileType(), fileOffset, blkOffset);

                            // When scanning fails the loop goes on to the next analyzer; when it
                            // succeeds the search at this offset ends, whether or not the type is
                            // reported.
                            if (a.scanWithTimeout(file, buffer, blkOffset)) {

                                // The type is checked again after scanning, and data of an
                                // unrequested type is not reported.
                                if (file.getFileType().matchesTypeOrdinals(types)) {

                                    Log2.debug(TAG, "performDeepScan(): Found '%s' valid data at %s:%s, with size of %s bytes",
                                        file.getFileType(), fileOffset, blkOffset, file.getSize());

                                    // The copy keeps this result apart from the shared file
                                    // object, which is reset for the next offset.
                                    reportFound(new BlockDeviceFile(file), listener);
                                }

                                break;
                            }
                        }
                    }
                    catch(DeadObjectException ex) {
                        close();
                        return;
                    }
                    catch(OutOfMemoryError error) {
                        // Memory errors from an analyzer are logged and the scan moves on to the
                        // next analyzer instead of stopping.
                        Log2.error(TAG, "performDeepScan(): Fatal Error on analyzer!", error);
                    }
                    catch(Throwable ex) {
                        Log2.error(TAG, "performDeepScan(): Error on analyzer!", ex);
                    }
                }
            }

            // Progress in hundredths of a percent, as in the fast scan: block 500 of 2000 gives
            // 2500. It is sent only when it changes and more than 60 ms have passed.
            int pr = Math.round((fileOffset / (float)totalBlocks) * 100.0f * 100.0f);
            long curTime = SystemClock.elapsedRealtime();
            if ((pr != progressPercent) && (curTime - lastTime > 60L)) {
                progressPercent = pr;
                lastTime = curTime;

                try {
                    listener.onWarning(progressPercent, getContext().getString(R.string.message_scanning_for_files));
                }
                catch(DeadObjectException ex) {
                    close();
                    return;
                }
            }
        }

        Log2.debug(TAG, "performDeepScan(): Done, took %s", DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - startTime) / 1000L));
    }

    private void reportFound(BlockDeviceFile file, ScanListener listener)
        throws RemoteException
    {
        if (file != null) {
            listener.onResult(file);
        }
    }

    /**
     * Synchronized so that both scans share a single initialization. The result is cached only on
     * success, so a failed onInitialize is run again on the next call.
     */
    private synchronized boolean initialize(ScanListener listener)
        throws RemoteException
    {
        if(!initialized) {

            try {
                // A dead listener here closes the volume and reports failure before onInitialize
                // runs.
                listener.onWarning(-1,
                    getContext().getString(R.string.message_initializing));
            }
            catch(DeadObjectException ex) {
                close();
                return false;
            }

            Log2.debug(TAG, "Start initialization");

            boolean initializationResult = onInitialize(listener);

            if(initializationResult) {
                initialized = true;
            }

            Log2.debug(TAG, "End initialization %s", initialized);
        }

        return initialized;
    }

    @Override
    public void close()
        throws RemoteException
    {
        // Unmounts the path given to the last mount call, then has the raw file system unmount its
        // volume. lastMountPoint is kept afterwards.
        if(lastMountPoint != null) {
            int code = GenericFileSystem.unmountVolume(lastMountPoint);
            Log2.debug(TAG, "umount exited with result %s", code);
        }

        fs.unmount();
    }

    @Override
    public void abortFastScan()
        throws RemoteException
    {
        fastAbort.set(true);
    }

    @Override
    public void abortDeepScan()
        throws RemoteException
    {
        deepAbort.set(true);
    }

    @Override
    public boolean readBlock(long blockIndex, byte[] anArray)
        throws RemoteException
    {
        return fs.readBlockInto(blockIndex, anArray);
    }

    @Override
    public boolean writeBlock(long blockIndex, byte[] anArray)
        throws RemoteException {
        return fs.writeBlock(blockIndex, anArray);
    }

    @Override
    public boolean isBlockAllocated(long blockIndex)
        throws RemoteException
    {
        // Following the RawFileSystem contract, only a positive allocation value counts as
        // allocated; zero or negative means free.
        return fs.getBlockAllocation(blockIndex) > 0;
    }

    @Override
    public long getBlocksCount()
        throws RemoteException
    {
        return fs.getBlocksCount();
    }

    @Override
    public int getBlockSize()
        throws RemoteException
    {
        return (int)fs.getBlockSize();
    }

    @Override
    public VolumeInfo getVolume()
        throws RemoteException
    {
        return volume;
    }

    @Override
    public void pauseScan() {
        // Installs a new latch for the scan to wait on. Any older latch is counted down, so a
        // thread waiting on it goes on to the next block and then waits on the new one.
        CountDownLatch latch = pauseLatch.getAndSet(new CountDownLatch(1));
        if(latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void resumeScan() {
        // Clears the latch and releases the thread waiting on it; with no latch set this does
        // nothing.
        CountDownLatch latch = pauseLatch.getAndSet(null);
        if(latch != null) {
            latch.countDown();
        }
    }

    @Override
    public boolean isPaused() {
        return pauseLatch.get() != null;
    }

    @Override
    public boolean canPossiblyWrite(String path)
        throws RemoteException
    {
        try
        {
            // Walks up from the path to the nearest folder that exists and returns whether it can
            // be written. For a/b/x.jpg where only a exists, a decides. A null path throws inside
            // the try and gives false.
            File f = new File(path);
            while (f != null)
            {
                if (f.exists())
                {
                    // The nearest existing folder decides
                    return f.canWrite();
                }
                else if (f.canWrite())
                {
                    return true;
                }
                f = f.getParentFile();
            }
        }
        catch (Exception ex)
        {
            Log2.error(TAG, "canPossiblyWrite()", ex);
        }
        return false;
    }

    @Override
    public boolean saveFile(StorageEntry file, String path, SaveListener listener)
        throws RemoteException
    {
        // Kept outside the try so that the finally block can close it on every path.
        OutputStream outputStream = null;
        try
        {
            File outputFile = new File(path);
            File targetDir = outputFile.getParentFile();
            // Creates missing parent folders; if they cannot be created, the save fails before any
            // stream is opened.
            if (!targetDir.exists())
            {
                if(!targetDir.mkdirs()) {
                    return false;
                }
            }

            file.setVolume(this);
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            SeekableInputStream inputStream = file.openStream(this);
            byte[] buffer = new byte[8192];
            int readed = 0;
            long uReaded = 0;
            long lastTime = 0;

            // Copies 8192 bytes at a time until read returns zero or less.
            while ((readed = inputStream.read(buffer)) > 0)
            {
                outputStream.write(buffer, 0, readed);

                uReaded += readed;

                long curTime = SystemClock.elapsedRealtime();

                // The listener is asked at most every 100 ms; when it returns false the copy
                // stops, and the partial file is closed and deleted.
                if (curTime - lastTime > 100L)
                {
                    lastTime = curTime;
                    if (!listener.onProgress(uReaded)) {
                        // Cancelled: drop the partial output
                        try {
                            outputStream.close();
                            // Set to null so that the finally block does not close the stream a
                            // second time.
                            outputStream = null;
                            outputFile.delete();
                        }
                        catch(Exception ex) {
                            // We don't care
                        }
                        return false;
                    }
                }
            }

            // The file and its folder go to the caller alone, who may write the one and traverse the other.
            int caller = Binder.getCallingUid();
            // Binder.getCallingUid is the uid of the process making this binder call; it becomes
            // owner of both the file and its folder.
            FileNativeUtils.setOwner(path, caller, caller);
            NativeUtils.chmodFile(path, 0600);
            FileNativeUtils.setOwner(targetDir.getAbsolutePath(), caller, caller);
            NativeUtils.chmodFile(targetDir.getAbsolutePath(), 0700);
            return true;
        }
        catch (Exception ex)
        {
            Log2.error(TAG, "saveFile()", ex);
        }
        finally
        {
            if (outputStream != null)
            {
                try {
                    outputStream.close();
                }
                catch(Exception ex) {
                    // We don't care
                }
            }
        }

        // Reached only after an exception or a failed folder creation; a successful save returns
        // true inside the try.
        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(String path)
        throws RemoteException {
        ParcelFileDescriptor pfd = null;
        try
        {
            // A null path returns null without an exception; any failure to open is turned into a
            // RemoteException with no message.
            if (path != null)
            {
                Log2.debug(TAG, "Obtaining file descriptor for %s", path);
                pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                Log2.debug(TAG, "Obtained descriptor %s for %s", pfd, path);
            }
        }
        catch(Exception ex)
        {
            Log2.debug(TAG, "openFileDescriptor", ex);
            throw new RemoteException();
        }
        return pfd;
    }

    @Override
    public void mount(final String partName, final String mountPointName,
        final int major, final int minor, final int inode)
        throws RemoteException
    {
        // The mount point is recorded before the thread runs, so getMountPoint and close see it
        // even while mounting is under way or if it fails.
        lastMountPoint = mountPointName;

        // Mounting runs on its own thread, so this call returns at once and the result of fs.mount
        // is not reported.
        Thread mountThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Any earlier mount at this path is removed first, and its exit code is only
                // logged.
                int code = GenericFileSystem.unmountVolume(mountPointName);
                Log2.debug(TAG, "umount exited with result %s", code);

                File mountPoint = new File(mountPointName);
                mountPoint.mkdirs();

                try {
                    // The mount folder is given to uid 0 with mode 0777 before mounting; if this
                    // fails, the error is logged and mounting goes ahead.
                    FileNativeUtils.setOwner(mountPoint, 0, 0);
                    FileNativeUtils.setMode(mountPoint, 0777);
                }
                catch(IOException ex) {
                    Log2.debug("Error", ex);
                }

                Log2.debug(TAG, "Starting mount to %s...", mountPointName);
                fs.mount(partName, mountPointName, major, minor, inode);
                Log2.debug(TAG, "Mound end");
            }
        }, String.format("mountThread-%s-%s", TAG, SystemClock.elapsedRealtime()));

        mountThread.start();
    }

    @Override
    public String getMountPoint() throws RemoteException {
        // Returns the path given to the last mount call, whether or not that mount has finished or
        // succeeded.
        return lastMountPoint;
    }

    @Override
    public boolean isWriteable() throws RemoteException {
        return fs.isWriteable();
    }

    // ----------------------------------------------------------------------
    // Abstract Methods
    // ----------------------------------------------------------------------

    protected abstract boolean onInitialize(ScanListener listener)
        throws RemoteException;
}
