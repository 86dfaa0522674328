/*
 * Builds intents and pending intents and launches activities. Each method ending in Default fills
 * in the parameters whose bit is set in mask and then delegates to the full method.
 * createIntentDefault clears the action with bit 1, and the pending-intent variants use bits 1, 2
 * and 4 for request code, flags and context. The full pending-intent methods check the receiver
 * and context for null and turn a null platform result into a NullPointerException.
 */
package tiny.lib.support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import tiny.lib.misc.AppContext;
import tiny.lib.misc.utils.IntentUtils;

public final class IntentKt {
      public static Intent createIntentDefault(Class type, String action, int mask, Object marker) {
            // With bit 1 set the given action is dropped, so mask 1 yields an intent with no
            // action.
            if((mask & 1) != 0) {
                  action = (String)null;
            }

            return createIntent(type, action);
      }

      /** Starts type from ctx with each pair as an extra (Parcelable or Serializable values). */
      public static void launchActivity(Context ctx, Bundle options, Class<?> type, Pair<String, ?>[] extras) {
            // Explicit intent targeting type.
            Intent intent = new Intent(ctx, type);
            for (Pair<String, ?> extra : extras) {
                  // A null value fails the Parcelable check and is stored as a null Serializable;
                  // any other value that is neither Parcelable nor Serializable throws
                  // ClassCastException.
                  if (extra.getSecond() instanceof Parcelable) intent.putExtra(extra.getFirst(), (Parcelable) extra.getSecond());
                  else intent.putExtra(extra.getFirst(), (Serializable) extra.getSecond());
            }
            ctx.startActivity(intent, options);
      }

      public static final <T extends Context> Intent createIntent(Class<T> receiver, String action) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            // setAction replaces the action on the intent from IntentUtils.getIntent, and a null
            // action leaves it with none.
            Intent intent = IntentUtils.getIntent(receiver).setAction(action);
            Intrinsics.checkExpressionValueIsNotNull(intent, "IntentUtils.getIntent(this).setAction(action)");
            return intent;
      }

      /**
       * Mask bits select defaults: 1 gives requestCode 0, 2 gives FLAG_UPDATE_CURRENT (immutable), 4 gives the
       * static context. For example, mask 6 keeps the given requestCode and uses defaults for the
       * rest.
       */
      public static PendingIntent getActivityPendingIntentDefault(Intent intent, int requestCode, int flags, Context context, int mask, Object marker) {
            if((mask & 1) != 0) {
                  requestCode = 0;
            }

            if((mask & 2) != 0) {
                  flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

            // Falls back to the application-wide context and checks that it is non-null.
            if((mask & 4) != 0) {
                  context = AppContext.getContext();
                  Intrinsics.checkExpressionValueIsNotNull(context, "AppContext.getContext()");
            }

            return getActivityPendingIntent(intent, requestCode, flags, context);
      }

      public static final PendingIntent getActivityPendingIntent(Intent receiver, int requestCode, int flags, Context ctx) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            // PendingIntent.getActivity returns null only when flags include FLAG_NO_CREATE and no
            // matching intent exists; that case becomes a NullPointerException below.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, requestCode, receiver, flags);
            if(pendingIntent == null) {
                  Intrinsics.throwNpe();
            }

            return pendingIntent;
      }

      /**
       * Same mask bits as the activity variant: mask 7 gives request code 0, FLAG_UPDATE_CURRENT
       * with FLAG_IMMUTABLE, and the application context.
       */
      public static PendingIntent getServicePendingIntentDefault(Intent intent, int requestCode, int flags, Context context, int mask, Object marker) {
            if((mask & 1) != 0) {
                  requestCode = 0;
            }

            if((mask & 2) != 0) {
                  flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

            if((mask & 4) != 0) {
                  context = AppContext.getContext();
                  Intrinsics.checkExpressionValueIsNotNull(context, "AppContext.getContext()");
            }

            return getServicePendingIntent(intent, requestCode, flags, context);
      }

      public static final PendingIntent getServicePendingIntent(Intent receiver, int requestCode, int flags, Context ctx) {
            Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
            Intrinsics.checkParameterIsNotNull(ctx, "ctx");
            // As with getActivity, a null result is possible only with FLAG_NO_CREATE and is
            // turned into a NullPointerException.
            PendingIntent pendingIntent = PendingIntent.getService(ctx, requestCode, receiver, flags);
            if(pendingIntent == null) {
                  Intrinsics.throwNpe();
            }

            return pendingIntent;
      }
}
