package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame that holds a screen's main content. */
public class SmartUpdateFrame extends FrameLayout {
    public SmartUpdateFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
