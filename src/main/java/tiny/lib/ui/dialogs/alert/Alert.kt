/*
 * Builder only stores settings in its fields; create() turns them into a platform AlertDialog on
 * whatever activity AppContext reports in front at that moment, not when the builder was set up.
 * create() and build() can be called more than once, each time making a new dialog from the same
 * settings. The dialog's selection listener writes back into the builder's checkedItem, so the
 * caller reads the user's choice from the builder after a tap. AlertDialogs.prepare only logs an
 * error when no activity is in front; it neither waits nor throws.
 */
package tiny.lib.ui.dialogs.alert

import android.app.AlertDialog
import android.content.DialogInterface
import tiny.lib.log.Log2
import tiny.lib.misc.AppContext

/** Alert dialogs built on the activity in front, with no context to pass. */
class Alert {
    class Builder {
        /**
         * A value of 0 means unset, and create() then skips the title or message.
         */
        private var title = 0
        private var message = 0
        private var content: CharSequence? = null
        private var items = IntArray(0)
        var checkedItem = -1
            private set
        private var cancelable = true
        /**
         * Keyed by the DialogInterface button constant, so setting the same button twice keeps
         * only the later label and action.
         */
        private val buttons = HashMap<Int, Pair<Int, ((DialogInterface) -> Unit)?>>()

        fun setTitle(res: Int) = apply { title = res }
        fun title(res: Int) = setTitle(res)
        fun setMessage(res: Int) = apply { message = res }
        fun message(res: Int) = setMessage(res)
        fun content(text: CharSequence?) = apply { content = text }
        fun setCancelable(value: Boolean) = apply { cancelable = value }

        @JvmOverloads
        fun setPositiveButton(res: Int, action: ((DialogInterface) -> Unit)? = null) = button(DialogInterface.BUTTON_POSITIVE, res, action)

        @JvmOverloads
        fun positiveButton(res: Int, action: ((DialogInterface) -> Unit)? = null) = setPositiveButton(res, action)

        @JvmOverloads
        fun setNegativeButton(res: Int, action: ((DialogInterface) -> Unit)? = null) = button(DialogInterface.BUTTON_NEGATIVE, res, action)

        @JvmOverloads
        fun negativeButton(res: Int, action: ((DialogInterface) -> Unit)? = null) = setNegativeButton(res, action)

        @JvmOverloads
        fun setNeutralButton(res: Int, action: ((DialogInterface) -> Unit)? = null) = button(DialogInterface.BUTTON_NEUTRAL, res, action)

        /** One choice among string resources; checkedItem follows the user's taps. */
        fun setItems(vararg res: Int) = apply { items = res }
        /**
         * An index into items; -1 starts with nothing checked.
         */
        fun setCheckedItem(which: Int) = apply { checkedItem = which }

        /** Two buttons whose action hears which of them was pressed. */
        fun setButtons(positive: Int, negative: Int, action: (DialogInterface, Int) -> Unit) =
                setPositiveButton(positive) { action(it, DialogInterface.BUTTON_POSITIVE) }.setNegativeButton(negative) { action(it, DialogInterface.BUTTON_NEGATIVE) }

        /** A single button that only closes the dialog. */
        fun setButton(res: Int) = setNeutralButton(res)

        private fun button(which: Int, res: Int, action: ((DialogInterface) -> Unit)?) = apply { buttons[which] = res to action }

        fun create(): AlertDialog {
            val builder = AlertDialog.Builder(AppContext.currentActivity()).setCancelable(cancelable)
            if (title != 0) builder.setTitle(title)
            // A message resource wins over content: with setMessage(R) and content("x") both set,
            // only R is shown.
            if (message != 0) builder.setMessage(message) else if (content != null) builder.setMessage(content)
            val activity = AppContext.currentActivity()
            // Labels are resolved as strings on the activity; a tap on the third item sets
            // checkedItem to 2.
            if (items.isNotEmpty()) builder.setSingleChoiceItems(items.map { activity.getString(it) }.toTypedArray(), checkedItem) { _, which -> checkedItem = which }
            for ((which, button) in buttons) {
                // A null action still leaves the button in place, and a click on it only closes
                // the dialog.
                val listener = DialogInterface.OnClickListener { dialog, _ -> button.second?.invoke(dialog) }
                // Any key other than positive or negative is placed on the neutral slot.
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(button.first, listener)
                    DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(button.first, listener)
                    else -> builder.setNeutralButton(button.first, listener)
                }
            }
            return builder.create()
        }

        fun build() = create()
    }
}

/** Readies the dialog host: dialogs need an activity in front. */
object AlertDialogs {
    fun prepare() {
        // A dialog shown later with no activity in front has no window to attach to; this call
        // only reports that.
        if (AppContext.currentActivity() == null) Log2.error("AlertDialogs", "No activity to show a dialog on")
    }
}
