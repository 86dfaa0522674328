/*
 * Previews an audio entry by playing it with a MediaPlayer and showing its embedded cover art.
 * showPreview hands loadPreview a LoadAction, which sets AudioLoader as the loader and PlayerSetup
 * as the result handler of the PreviewLoader. AudioLoader tries to extract the cover, then opens
 * the file again and returns a prepared, non-looping player. PlayerSetup stores the player,
 * attaches a MediaController and starts playback on the UI thread. The player and file descriptor
 * are fields shared with onDetach and onDestroyView, which each stop, release and close them.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import java.io.Closeable;
import java.io.IOException;

import fennevio.apps.undelete.storage.StorageEntry;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.extensions.android.FragmentKt;
import tiny.lib.support.LogUtils;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView("R.layout.preview_fragment_audio")
public final class AudioPreviewFragment extends PreviewFragment {
    // Property backing the cover view binding.
    static final KProperty[] $$delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(AudioPreviewFragment.class),
                    "coverView", "getCoverView()Landroid/widget/ImageView;"))};
    /**
     * Read by getCoverView; the cover image is shown in it and the media controller is anchored to
     * it.
     */
    private final ReadOnlyProperty coverView$delegate = ViewBinder.bindView(this, null, 1, null);
    /**
     * Descriptor the player reads from; set in AudioLoader and closed during teardown. Only the
     * last one opened is held.
     */
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Assigned by PlayerSetup only when the loader returns a player; teardown checks it for null.
     */
    private MediaPlayer mediaPlayer;

    private final ImageView getCoverView() {
        return (ImageView)this.coverView$delegate.getValue(this, $$delegatedProperties[0]);
    }

    @Override
    protected void showPreview(StorageEntry file) {
        this.loadPreview(file, (Function1)(new LoadAction()));
    }

    /**
     * Each teardown step has its own try block, so a failing stop does not skip release, and a
     * failing release does not leave the descriptor open. onDestroyView repeats the same steps;
     * neither method clears the fields, so the second one to run acts on the same objects and logs
     * any exception.
     */
    @Override
    public void onDetach() {
        try {
            // Stops only a player that is playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        try {
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor = fileDescriptor;
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        try {
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor = fileDescriptor;
            if (parcelFileDescriptor != null) parcelFileDescriptor.close();
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", e);
        }

        super.onDestroyView();
    }

    /**
     * Opens its own descriptor, separate from the player's, and closeFinally closes it whether or
     * not an error occurs. If the file has no embedded picture, the cover view is left unchanged.
     */
    private final void extractCover(StorageEntry file) throws RemoteException, IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Closeable closeable = file.openFile();
        Throwable cause = null;

        try {
            ParcelFileDescriptor pfd = (ParcelFileDescriptor)closeable;
            retriever.setDataSource(pfd.getFileDescriptor());
            byte[] embeddedPicture = retriever.getEmbeddedPicture();
            if (embeddedPicture != null) {
                final Bitmap bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length);
                // The decoded bitmap is applied through runOnUi, the fragment's UI-thread helper.
                FragmentKt.runOnUi(this, (Function0)(new CoverBitmapSetter(bitmap, this, retriever)));
            }

            retriever.release();
            Unit result = Unit.INSTANCE;
        } catch (Throwable e) {
            // The failure is recorded so that closeFinally can add any error from close to it as
            // suppressed, rather than replacing it.
            cause = e;
            throw e;
        } finally {
            CloseableKt.closeFinally(closeable, cause);
        }

    }

    /**
     * Static accessor that lets CoverBitmapSetter reach the private cover view getter.
     */
    public static final ImageView access$getCoverView$p(AudioPreviewFragment $this) {
        return $this.getCoverView();
    }

    /**
     * Static bridge that lets the inner loader call the private cover extraction.
     */
    public static final void prepareAudio(AudioPreviewFragment fragment, StorageEntry file) throws RemoteException, IOException {
        fragment.extractCover(file);
    }

    public  static final  void setFileDescriptor(AudioPreviewFragment fragment, ParcelFileDescriptor parcelFileDescriptor) {
        fragment.fileDescriptor = parcelFileDescriptor;
    }

    /**
     * Produces the prepared player for an entry. The cover step comes first, but its failures are
     * only logged, so a file without readable artwork still plays.
     */
    final class AudioLoader extends Lambda<MediaPlayer> implements Function1<StorageEntry, MediaPlayer> {
        @Override
        public final MediaPlayer invoke(StorageEntry storageEntry) {
            // Checked exceptions pass through to the caller unchanged.
            try {
                try {

                    AudioPreviewFragment.prepareAudio(AudioPreviewFragment.this, storageEntry);

                } catch (Exception e) {
                    LogUtils.logWarning(loader, "Error", e);
                }

                MediaPlayer mediaPlayer = new MediaPlayer();
                // A second descriptor is opened for playback and stored on the fragment, so
                // teardown can close it.
                ParcelFileDescriptor pFd = storageEntry.openFile();
                AudioPreviewFragment.setFileDescriptor(AudioPreviewFragment.this, pFd);
                mediaPlayer.setDataSource(pFd.getFileDescriptor());

                mediaPlayer.setLooping(false);
                // prepare is the synchronous call and returns once the player is ready, so the
                // player returned here can be started right away.
                mediaPlayer.prepare();
                return mediaPlayer;
            } catch (Throwable e) {
                // sneakyThrow itself throws and never returns; the throw keyword here only ends
                // this path of the method.
                throw sneakyThrow(e);
            }
        }

        /**
         * Used only as the logging tag when cover extraction fails.
         */
        final PreviewFragment.PreviewLoader loader;

        AudioLoader(PreviewFragment.PreviewLoader loader) {
            super(1);
            this.loader = loader;
        }
    }

    /**
     * Receives the loader's result; a null player is ignored and leaves the preview as it was.
     */
    final class PlayerSetup extends Lambda implements Function1 {

        public final void invoke(final MediaPlayer mediaPlayer) {
            if (mediaPlayer != null) {
                AudioPreviewFragment.setMediaPlayer(AudioPreviewFragment.this, mediaPlayer);
                final MediaPlayer player = mediaPlayer;
                // Passing false to MediaController hides its fast-forward and rewind buttons.
                final MediaController controller = new MediaController((Context)AudioPreviewFragment.this.getActivity(), false);
                // Player errors are ignored; default values are reported instead.
                controller.setMediaPlayer((MediaController.MediaPlayerControl)(new MediaController.MediaPlayerControl() {
                    @Override
                    public boolean canPause() {
                        // All three capability checks return true, so pausing and seeking both
                        // ways are always offered.
                        return true;
                    }

                    @Override
                    public boolean canSeekBackward() {
                        return true;
                    }

                    @Override
                    public boolean canSeekForward() {
                        return true;
                    }

                    @Override
                    public int getAudioSessionId() {
                        int result = 0;

                        try {
                            result = player.getAudioSessionId();
                        } catch (Throwable e) {
                        }

                        return result;
                    }

                    @Override
                    public int getBufferPercentage() {
                        // Always reports 0, because the player is never asked for a buffer level.
                        return 0;
                    }

                    @Override
                    public int getCurrentPosition() {
                        int result = 0;

                        try {
                            result = player.getCurrentPosition();
                        } catch (Throwable e) {
                        }

                        return result;
                    }

                    @Override
                    public int getDuration() {
                        int result = 0;

                        try {
                            result = player.getDuration();
                        } catch (Throwable e) {
                        }

                        return result;
                    }

                    @Override
                    public boolean isPlaying() {
                        boolean playing = false;

                        try {
                            playing = player.isPlaying();
                        } catch (Throwable e) {
                        }

                        return playing;
                    }

                    @Override
                    public void pause() {
                        try {
                            player.pause();
                        } catch (Throwable e) {
                        }

                    }

                    @Override
                    public void seekTo(int position) {
                        try {
                            player.seekTo(position);
                        } catch (Throwable e) {
                        }

                    }

                    @Override
                    public void start() {
                        try {
                            player.start();
                        } catch (Throwable e) {
                        }

                    }
                }));
                AudioPreviewFragment.this.showError(0);
                AudioPreviewFragment.this.showLoading(false);
                // Anchoring to the cover view places the controller relative to the cover image.
                controller.setAnchorView((View)AudioPreviewFragment.this.getCoverView());
                // Runs on the UI thread: it enables the controller, starts the player and shows
                // the controller with a timeout of 0, which keeps it visible until hidden. Taps on
                // the cover or the preview frame show it again if it has been hidden.
                final class PlaybackStarter extends Lambda implements Function0 {
                    @Override
                    public Object invoke() {
                        startPlayback();
                        return Unit.INSTANCE;
                    }

                    public final void startPlayback() {
                        controller.setEnabled(true);
                        player.start();
                        controller.show(0);
                        AudioPreviewFragment.this.getCoverView().setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                if(!controller.isShowing()) {
                                    controller.show(0);
                                }

                            }
                        }));
                        AudioPreviewFragment.this.getPreviewFrame().setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                if(!controller.isShowing()) {
                                    controller.show(0);
                                }

                            }
                        }));

                    }

                    PlaybackStarter() {
                        super(0);
                    }
                }
                // The player is stored and the controller is configured before this point, so
                // playback starts with the controller fully set up.
                FragmentKt.runOnUi(AudioPreviewFragment.this, (Function0)(new PlaybackStarter()));
            }

        }

        @Override
        public Object invoke(Object player) {
            this.invoke((MediaPlayer)player);
            return Unit.INSTANCE;
        }

        PlayerSetup() {
            super(1);
        }

    }

    /**
     * Static setter that lets PlayerSetup store the player in the private field used by teardown.
     */
    public  static final  void setMediaPlayer(AudioPreviewFragment fragment, MediaPlayer mediaPlayer) {
        fragment.mediaPlayer = mediaPlayer;
    }

    /**
     * Configures the PreviewLoader given by loadPreview: AudioLoader is set as its loader and
     * PlayerSetup as its result handler.
     */
    final class LoadAction extends Lambda implements Function1 {

        public final void invoke(PreviewFragment.PreviewLoader<MediaPlayer> loader) {
            loader.setLoaded(true);
            loader.setLoader((Function1)(new AudioLoader(loader)));
            loader.setOnResult((Function1)(new PlayerSetup()));
        }

        @Override
        public Object invoke(Object loader) {
            invoke((PreviewFragment.PreviewLoader)loader);

            return Unit.INSTANCE;
        }

        LoadAction() {
            super(1);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so this cast has no effect at run time and the original throwable
        // propagates unchanged.
        throw (T) thrown;
    }
}
