/*
 * A one-argument callback that directs a MediaPlayer's video output to the SurfaceHolder it
 * receives. The video preview installs it as its video view's surface callback, so the player
 * draws into that view.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SurfaceBinder extends Lambda implements Function1 {
    final MediaPlayer player;

    @Override
    public Object invoke(Object obj) {
        setDisplay((SurfaceHolder) obj);
        return Unit.INSTANCE;
    }

    public final void setDisplay(SurfaceHolder surfaceHolder) {
        Intrinsics.checkParameterIsNotNull(surfaceHolder, "it");
        this.player.setDisplay(surfaceHolder);
    }

    SurfaceBinder(MediaPlayer mediaPlayer) {
        super(1);
        this.player = mediaPlayer;
    }
}
