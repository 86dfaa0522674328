@file:JvmName("FragmentKt")

package tiny.lib.extensions.android

import android.support.v4.app.Fragment
import java.util.concurrent.Future
import tiny.lib.ktx.support.async.TaskRunner

/** Runs block on the main thread (at once when already there) while the fragment is added; the future yields its result. */
fun Fragment.runOnUi(block: () -> Any?): Future<Any?> = TaskRunner.default.submit { if (isAdded) block() else null }
