/*
 * Starts a support action mode on an AppCompatActivity, with a callback built by running the given
 * block on a new ActionModeCallback, whose default handlers the block may replace.
 */
package tiny.lib.support;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActionModeKt {
   public static final ActionMode startActionMode(AppCompatActivity receiver, Function1<? super ActionModeCallback, Unit> mode) {
      Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
      Intrinsics.checkParameterIsNotNull(mode, "mode");
      return receiver.startSupportActionMode((ActionMode.Callback)(new ActionModeCallback(mode)));
   }
}
