package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Shows one view at a time and slides the next one in over it: from the right, or from the left
 * when reversed. Without a laid-out width, or without animation, it swaps at once.
 */
class SlidePresenter(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var animating = 0

    fun isAnimating() = animating > 0

    /** Ends any slide in progress, leaving only the last presented view. */
    fun prepare() {
        for (i in 0 until childCount) getChildAt(i).animate().cancel()
        while (childCount > 1) removeViewAt(0)
        animating = 0
    }

    @JvmOverloads
    fun present(view: View, onDone: () -> Unit, reverse: Boolean, animate: Boolean = true) {
        val old = if (childCount > 0) getChildAt(childCount - 1) else null
        if (view.parent == null) addView(view)
        view.visibility = View.VISIBLE
        val w = width.toFloat()
        if (!animate || w == 0f || old == null || old === view) {
            if (old != null && old !== view) removeView(old)
            onDone()
            return
        }
        animating++
        view.translationX = if (reverse) -w else w
        old.animate().translationX(if (reverse) w else -w).setDuration(DURATION)
        view.animate().translationX(0f).setDuration(DURATION).withEndAction {
            removeView(old)
            old.translationX = 0f
            animating--
            onDone()
        }
    }

    /** Reveals the children a caller hid while their content loaded. */
    fun show() {
        for (i in 0 until childCount) getChildAt(i).visibility = View.VISIBLE
    }

    private companion object {
        const val DURATION = 250L
    }
}
