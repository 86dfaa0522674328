/*
 * Base activity that hosts one JobFragment in mainFrame. It forwards visibility changes and back
 * presses to that fragment, controls a shared partial wake lock and runs one support action mode
 * at a time. onUserLeaveHint switches state to Background and onResume switches it back to Active.
 * The fragment is notified only when the value actually changes. Action modes are built through a
 * small DSL whose callback stays registered until the mode is destroyed.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.os.Bundle
import android.os.PowerManager
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import fennevio.apps.undelete.R
import tiny.lib.log.Log2
import tiny.lib.misc.annotations.ContentView
import tiny.lib.support.LogUtils
import tiny.lib.misc.AppContext

@ContentView("R.layout.activity_job")
abstract class JobActivity : RewardAdActivity() {
    companion object {
        /**
         * One lock is shared by every JobActivity. A partial wake lock keeps the CPU running while
         * the screen may be off. The value is null if the power service is missing.
         */
        private val wakeLock by lazy(LazyThreadSafetyMode.NONE) {
            (AppContext.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager?)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "restore_lock")
        }
    }

    enum class VisibilityState {Background, Active}

    /**
     * Repeated values are ignored. For example, onResume while already Active does not notify the
     * fragment.
     */
    var state: VisibilityState = VisibilityState.Active
        set(v) {
            if (field != v) {
                field = v
                jobFragment?.onStateChanged(v)
            }
        }

    /**
     * Set by attachFragment. While it is null, back presses go straight to the default handling.
     */
    private var jobFragment: JobFragment? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
    }

    /**
     * Only the most recently attached fragment receives state and back-press calls.
     */
    protected fun attachFragment(fragment: JobFragment) {
        jobFragment = fragment

        supportFragmentManager.beginTransaction().apply {
            add(R.id.mainFrame, fragment)
            commit()
        }
    }

    /**
     * The isHeld checks keep calls balanced, because wake locks are reference-counted by default.
     */
    fun acquireWakeLock() { wakeLock?.let { if (!it.isHeld) it.acquire() } }

    fun releaseWakeLock() { wakeLock?.let { if (it.isHeld) it.release() } }

    override fun onBackPressed() {
        // With no fragment, the default back handling always runs. Otherwise it runs only when
        // canGoBack() returns true.
        if (if (jobFragment == null) true else jobFragment!!.canGoBack())
            super.onBackPressed()
    }

    /**
     * Only a user-initiated departure, such as pressing Home, marks the activity Background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        state = VisibilityState.Background
    }

    override fun onResume() {
        super.onResume()
        state = VisibilityState.Active
    }

    //region Action Mode Callback

    protected var actionModeCallback: ActionModeCallback? = null

    /**
     * Does nothing while a callback already exists, that is, while an action mode is active. The
     * block sets handlers through the on*Action setters.
     */
    fun startActionMode(callback: ActionModeCallback.() -> Unit) {
        if (actionModeCallback == null)
            startSupportActionMode(ActionModeCallback(callback).also { actionModeCallback = it })
    }

    /**
     * Does nothing if no action mode is active.
     */
    fun finishActionMode() { actionModeCallback?.actionMode?.finish() }

    /**
     * The defaults return true or do nothing. They are initialized before the init block runs, so
     * handlers set by the block replace them.
     */
    inner class ActionModeCallback(init: ActionModeCallback.() -> Unit) : ActionMode.Callback {
        var actionMode: ActionMode? = null

        private var actionItemClicked: (ActionMode, MenuItem) -> Boolean = { _, _ -> true }
        private var createAction: (ActionMode, Menu) -> Boolean = { _, _ -> true }
        private var destroyAction: (ActionMode) -> Unit = { }
        private var prepareAction: (ActionMode, Menu) -> Boolean = { _, _ -> true }

        init {
            if (Log2.enabled)
                LogUtils.logInfo(this, "Created", null)

            init(this)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = actionItemClicked.invoke(mode, item)

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean =
            createAction.let {
                // Stores the mode so that finishActionMode can reach it.
                actionMode = mode

                it.invoke(mode, menu)
            }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the activity's reference, so the next startActionMode can create a new mode.
            actionModeCallback = null
            destroyAction.invoke(mode)
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = prepareAction.invoke(mode, menu)

        fun onActionItemClicked(block: (ActionMode, MenuItem) -> Boolean) { actionItemClicked = block }

        fun onCreateAction(block: (ActionMode, Menu) -> Boolean) { createAction = block }

        fun onDestroyAction(block: (ActionMode) -> Unit) { destroyAction = block }

        fun onPrepareAction(block: (ActionMode, Menu) -> Boolean) { prepareAction = block }
    }

    //endregion Action Mode Callback
}
