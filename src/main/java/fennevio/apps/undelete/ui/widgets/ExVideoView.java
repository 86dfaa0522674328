/*
 * A SurfaceView that hands its surface to a callback once the surface exists and measures itself
 * to the video's shape. setSurfaceCallback may come before or after the surface is created: it
 * fires at once if the surface is already valid, and otherwise surfaceCreated fires it. setup
 * reads the player's video size and asks for a new layout.
 */
package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The surface a MediaPlayer draws its video on: the surface callback gets the holder once the
 * surface exists, and the view keeps the video's aspect ratio inside the room it is given.
 */
public class ExVideoView extends SurfaceView implements SurfaceHolder.Callback {
    private Function1<? super SurfaceHolder, Unit> surfaceCallback;
    private int videoWidth;
    private int videoHeight;

    public ExVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSurfaceCallback(Function1<? super SurfaceHolder, Unit> callback) {
        surfaceCallback = callback;
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            callback.invoke(getHolder());
        }
    }

    public void setup(MediaPlayer player) {
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until setup supplies a size, both video dimensions are zero, so the view takes the sizes
        // its measure specs allow, or zero when a spec is unspecified.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the two aspect ratios without dividing. For a 1920x1080
            // video in a 1000x1000 box, 1920*1000 > 1000*1080, so the width is kept and the height
            // becomes 1000*1080/1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceCallback != null) {
            surfaceCallback.invoke(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
