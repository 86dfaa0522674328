/*
 * Video preview. showPreview configures a loader whose background step opens the file and prepares
 * a MediaPlayer on its descriptor. Its result step binds that player to the video view, builds a
 * MediaController over a MediaControl, and starts playback on the UI thread. The player and
 * descriptor are kept in fields so onDestroyView and onDetach can stop and release the player and
 * close the descriptor.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.MediaController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.ui.widgets.ExVideoView;

import tiny.lib.extensions.android.FragmentKt;
import tiny.lib.support.LogUtils;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

@ContentView(value = "R.layout.preview_fragment_video")
public final class VideoPreviewFragment extends PreviewFragment {
    static final KProperty[] viewProperties = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(VideoPreviewFragment.class),
                    "coverView", "getCoverView()Lfennevio/apps/undelete/ui/widgets/ExVideoView;"))
    };
    /**
     * Read only through getCoverView, which pairs it with the single entry of viewProperties.
     */
    private final ReadOnlyProperty coverViewProp = ViewBinder.bindView(this, null, 1, null);
    /**
     * Set by PlayerAttacher once the result arrives. It is null until then, and the teardown
     * methods skip it while null.
     */
    private MediaPlayer player;
    /**
     * Assigned in the background step as soon as the file is opened, before preparing. Teardown
     * can therefore close it even when no player was attached.
     */
    private ParcelFileDescriptor playerDescriptor;

    private final ExVideoView getCoverView() {
        return (ExVideoView) this.coverViewProp.getValue(this, viewProperties[0]);
    }

    @Override
    protected void showPreview(StorageEntry file) {
        Intrinsics.checkParameterIsNotNull(file, "file");
        loadPreview(file, new PlayerLoader());
    }

    /** Sets up the preview loader to open the file in a MediaPlayer and start playback once ready. */
    private final class PlayerLoader extends Lambda implements Function1 {
        PlayerLoader() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            configure((PreviewLoader<MediaPlayer>) obj);
            return Unit.INSTANCE;
        }

        public final void configure(PreviewLoader<MediaPlayer> loader) {
            Intrinsics.checkParameterIsNotNull(loader, "$receiver");
            // Marking the loader loaded makes ShowPreviewResult also show the file's metadata
            // after PlayerAttacher runs.
            loader.setLoaded(true);
            loader.setLoader(new PlayerFactory());
            loader.setOnResult(new PlayerAttacher());
        }
    }

    /** Opens the file and prepares a MediaPlayer for it; runs in the background. */
    private final class PlayerFactory extends Lambda implements Function1 {
        PlayerFactory() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            return create((StorageEntry) obj);
        }

        public final MediaPlayer create(StorageEntry it) {
            MediaPlayer mediaPlayer = null;
            try {
                Intrinsics.checkParameterIsNotNull(it, "it");
                mediaPlayer = new MediaPlayer();
                // The descriptor is stored before the null check below. A null from openFile fails
                // that check, and the new player is released in the catch.
                ParcelFileDescriptor descriptor = it.openFile();
                playerDescriptor = descriptor;
                Intrinsics.checkExpressionValueIsNotNull(descriptor, "pFd");
                mediaPlayer.setDataSource(descriptor.getFileDescriptor());
                mediaPlayer.setLooping(false);
                // MediaPlayer.prepare is synchronous, so the load task waits here until the file
                // can be played or an exception ends the load.
                mediaPlayer.prepare();
                return mediaPlayer;
            } catch (Throwable undeclared) {
                // The player that could not be prepared is released. Never returns normally:
                // rethrow always throws the original throwable.
                if (mediaPlayer != null) mediaPlayer.release();
                throw this.<RuntimeException>rethrow(undeclared);
            }
        }

        // Passes checked exceptions through unchanged so the loader's error handling receives them.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** Binds the prepared player to the video view and media controls. */
    private final class PlayerAttacher extends Lambda implements Function1 {
        PlayerAttacher() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            attach((MediaPlayer) obj);
            return Unit.INSTANCE;
        }

        public final void attach(MediaPlayer mediaPlayer) {
            // A null result is ignored here; ShowPreviewResult still leaves the loading state
            // afterwards.
            if (mediaPlayer != null) {
                // Stored before binding so the teardown methods release this player.
                player = mediaPlayer;
                // The surface callback hands the view's surface to the player, and setup passes
                // the player to the view.
                getCoverView().setSurfaceCallback(new SurfaceBinder(mediaPlayer));
                getCoverView().setup(mediaPlayer);
                // The false argument turns off the controller's fast-forward and rewind buttons.
                MediaController controller = new MediaController((Context) getActivity(), false);
                controller.setMediaPlayer(new MediaControl(mediaPlayer));
                // The error text is cleared and the frame shown before the controller is anchored
                // to that frame.
                showError(0);
                showLoading(false);
                controller.setAnchorView(getPreviewFrame());
                // Enabling the controls and starting playback are posted through runOnUi rather
                // than done inline.
                FragmentKt.runOnUi(VideoPreviewFragment.this, new PlaybackStarter(controller, mediaPlayer));
            }
        }
    }

    /** Starts playback and shows the controls again whenever the video area is tapped. */
    private final class PlaybackStarter extends Lambda implements Function0 {
        private final MediaController controller;
        private final MediaPlayer mediaPlayer;

        PlaybackStarter(MediaController controller, MediaPlayer mediaPlayer) {
            super(0);
            this.controller = controller;
            this.mediaPlayer = mediaPlayer;
        }

        @Override
        public Object invoke() {
            start();
            return Unit.INSTANCE;
        }

        public final void start() {
            controller.setEnabled(true);
            mediaPlayer.start();
            // show(0) keeps the controls visible with no timeout. The click listeners on the video
            // view and the frame bring the controls back whenever they are tapped while hidden.
            controller.show(0);
            getCoverView().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (!controller.isShowing()) {
                        controller.show(0);
                    }
                }
            });
            getPreviewFrame().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    if (!controller.isShowing()) {
                        controller.show(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The player is stopped only when it reports playing, then it is released and the
        // descriptor closed. Any exception in these steps is logged, and super is still called.
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                MediaPlayer mediaPlayer2 = this.player;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                }
            }
            MediaPlayer mediaPlayer3 = this.player;
            if (mediaPlayer3 != null) {
                mediaPlayer3.release();
            }
            ParcelFileDescriptor parcelFileDescriptor = this.playerDescriptor;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", (Throwable) e);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Repeats the teardown of onDestroyView on the same player and descriptor fields, again
        // logging any exception before calling super.
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                MediaPlayer mediaPlayer2 = this.player;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                }
            }
            MediaPlayer mediaPlayer3 = this.player;
            if (mediaPlayer3 != null) {
                mediaPlayer3.release();
            }
            ParcelFileDescriptor parcelFileDescriptor = this.playerDescriptor;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Exception e) {
            LogUtils.logWarning(this, "Error", (Throwable) e);
        }
        super.onDetach();
    }
}
