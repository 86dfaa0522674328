/*
 * Shows a clickable, toast-like view by adding it to the window manager as an application panel,
 * not as a system Toast, so taps reach the click callback. The factory methods only build an
 * instance. show() posts its work to a shared handler: it hides whichever toast is shown now, adds
 * the view and schedules a timed hide. The companion's instance field tracks the one visible toast
 * across all instances. A tap on the view or on one of its children runs the callback and then
 * hides the toast.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import fennevio.apps.undelete.R
import tiny.lib.log.Log2
import tiny.lib.misc.AppContext
import tiny.lib.misc.view.LayoutParamsBuilder
import tiny.lib.support.LogUtils
import tiny.lib.support.ViewKt

class ActionToast(val context: Context, val text: CharSequence,
                  val duration: Int, val click: () -> Unit) {

    companion object {
        /**
         * Same value as Toast.LENGTH_LONG. Any other duration gets the shorter 2500 ms timeout.
         */
        private const val LONG_DURATION = 1

        fun createFromResource(context: Context, textResId: Int, duration: Int, click: () -> Unit): ActionToast {
            return create(context, context.getString(textResId), duration, click)
        }

        fun create(context: Context, text: CharSequence, duration: Int, click: () -> Unit): ActionToast {
            return ActionToast(context, text, duration, click)
        }

        /**
         * The work inside show() and the timed hide both run on this handler's looper.
         */
        private val handler by lazy {
            Handler(AppContext.getLooper()!!)
        }

        /**
         * The toast currently on screen, shared by all instances, so a new show() replaces the old
         * toast rather than stacking on it.
         */
        private var instance: ActionToast? =  null
    }

    val windowManager: WindowManager by lazy {
        // The activity's own window manager: the toast is a panel of its window.
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private val configuration: Configuration by lazy {
        context.resources!!.configuration
    }

    /**
     * Reuses the view from Toast.makeText. If that is null, a TextView styled with the toast frame
     * takes its place. Either way the view gets the click-then-hide listener.
     */
    val view: View by lazy {
        val tst = Toast.makeText(context, text, duration)
        (tst.view ?: TextView(context).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(1f, 0f, 0f, Color.BLACK)
            this.text = this@ActionToast.text
            setBackgroundResource(android.R.drawable.toast_frame)

            isClickable = true
        }).apply {
            setOnClickListener {
                click()
                hide()
            }

            // Each child also gets the listener, so a tap that lands on a child still runs the
            // action and hides the toast.
            if (this is ViewGroup)
                ViewKt.childIterator(this).forEach {
                    it?.setOnClickListener {
                        click()
                        hide()
                    }
                }
        }
    }

    /**
     * No lazy locking is needed: this is only read inside show()'s posted block, on the handler's
     * thread.
     */
    val layoutParams: WindowManager.LayoutParams by lazy(LazyThreadSafetyMode.NONE) {
        WindowManager.LayoutParams().apply {
            height = LayoutParamsBuilder.WRAP_CONTENT
            width = LayoutParamsBuilder.WRAP_CONTENT
            format = PixelFormat.TRANSLUCENT
            windowAnimations = R.style.ToastAnimation
            // An application panel is attached to the context's window. FLAG_NOT_FOCUSABLE leaves
            // input focus with that window, and FLAG_NOT_TOUCH_MODAL lets touches outside the
            // toast pass through to it.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
            setTitle("Toast")
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        }
    }

    /**
     * Guards removeView, so a second hide (a click and then the timer) does not try to remove the
     * view again.
     */
    var isViewAdded = false

    fun show() {
        handler.post {
            // Hides a different visible toast first. Showing the same instance again skips this
            // step.
            if (instance != null && instance != this)
                instance?.hide()

            instance = this

            isViewAdded = true

            // Resolves the start or end bits against the view's layout direction. Take
            // BOTTOM|CENTER_HORIZONTAL: the horizontal bits give 0x01, not the FILL mask 0x07, and
            // the vertical bits give 0x50, not 0x70. So neither weight below is set.
            layoutParams.gravity = GravityCompat.getAbsoluteGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, ViewCompat.getLayoutDirection(view))

            if (layoutParams.gravity and 0x07 == 0x07)
                layoutParams.horizontalWeight = 1f

            if (layoutParams.gravity and 0x70 == 0x70)
                layoutParams.verticalWeight = 1f

            // Because the gravity is bottom, this offset lifts the toast up from the bottom edge.
            layoutParams.y = context.resources!!.getDimensionPixelSize(R.dimen.toast_y_offset)

            try {
                windowManager.addView(view, layoutParams)
                // A long toast stays for 3500 ms, any other for 2500 ms.
                handler.postDelayed({ hide() }, if (duration == LONG_DURATION) 3500L else 2500L)
            }
            catch (ex: Exception) {
                // If addView fails, the error is logged and no timed hide is scheduled.
                LogUtils.logDebug(this, "Error", ex)
            }
        }
    }

    /**
     * Clears the shared slot only if it still points here, so an old timer cannot clear a newer
     * toast's entry.
     */
    private fun hide() {
        if (instance == this) instance = null
        if (isViewAdded) {
            try {
                isViewAdded = false
                windowManager.removeView(view)
            } catch (ex: Exception) {
                Log2.error("safeCall", ex)
            }
        }
    }

}
