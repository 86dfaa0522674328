@file:JvmName("ViewsKt")

package tiny.lib.support.ext

import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.View
import tiny.lib.support.ActionModeCallback
import tiny.lib.support.ActionModeKt
import tiny.lib.support.ViewKt

/** The view with the given id inside this one, as the type the caller expects. */
fun <T : View> View.findView(id: Int): T = ViewKt.findView(this, id)

/** Starts a support action mode whose callbacks the block sets. */
fun AppCompatActivity.startActionMode(block: ActionModeCallback.() -> Unit): ActionMode? = ActionModeKt.startActionMode(this, block)
