package tiny.lib.kotlin.android.app.dialogs

import android.app.ProgressDialog
import android.content.DialogInterface
import tiny.lib.misc.app.DialogUtils

/** What a task dialog shows and runs. */
class TaskDialogBuilder {
    var titleRes = 0
    var messageRes = 0
    /** 1: a horizontal bar that shows max and progress; otherwise a spinner. */
    var style = 0
    var cancelable = true
    /** Whether the bar's numbers (count and percent) show. */
    var showProgress = true
    var onDismiss: (DialogInterface) -> Unit = {}
    var task: (DialogUtils.ProgressHandle) -> Unit = {}

    fun setTitle(titleRes: Int) {
        this.titleRes = titleRes
    }

    fun setMessage(messageRes: Int) {
        this.messageRes = messageRes
    }

    fun doInBackground(task: (DialogUtils.ProgressHandle) -> Unit) {
        this.task = task
    }
}

/** A progress dialog over the current activity while the builder's task runs in the background. */
class TaskDialog(private val builder: TaskDialogBuilder) {
    fun show() = DialogUtils.showProgress(builder.titleRes, builder.messageRes, builder.style != 1, object : DialogUtils.ProgressTask() {
        private var dialog: ProgressDialog? = null

        override fun doWork(controller: DialogUtils.ProgressHandle) = builder.task(controller)

        override fun onDialogShown(dialog: ProgressDialog) {
            this.dialog = dialog
            if (!builder.showProgress) {
                dialog.setProgressNumberFormat(null)
                dialog.setProgressPercentFormat(null)
            }
        }

        override fun onFinish(controller: DialogUtils.ProgressHandle, success: Boolean) {
            dialog?.let { builder.onDismiss(it) }
        }
    }, 0, builder.cancelable)
}
