/*
 * Runs a block on the default TaskRunner against a weakly held referent, and skips it when the
 * referent has been collected or WeakOwner.ContextLiveness no longer considers it alive.
 */
package tiny.lib.support;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import lombok.Getter;

import tiny.lib.ktx.support.async.TaskRunner;

public final class WeakTask<T> implements WeakOwner<T> {
  @Getter
  private final WeakReference<T> ref;

  public WeakTask(WeakReference<T> ctx) {
    Intrinsics.checkParameterIsNotNull(ctx, "ctx");
    ref = ctx;
  }

  public boolean isAlive() {
    return WeakOwner.ContextLiveness.isAlive(this);
  }

  public final Future<Object> submit(final Function1<? super T, ?> block) {
    Intrinsics.checkParameterIsNotNull(block, "block");
    // Runs the block only while the referent is still alive
    final class BlockCall extends Lambda<Object> implements Function0<Object> {
      @Override
      public final Object invoke() {
        // Liveness is checked when the task runs, not at submit. The referent is read again,
        // because it may be cleared between the check and the read, and the result is null
        // whenever the block is skipped.
        if (WeakTask.this.isAlive()) {
          T referent = getRef().get();
          return referent != null ? (Object)block.invoke(referent) : null;
        }
        return null;
      }

      BlockCall() {
        super(0);
      }
    }
    // The returned Future yields the block's result, or null when it was skipped.
    return TaskRunner.Companion.getDefault().submit((Function0) new BlockCall());
  }

}
