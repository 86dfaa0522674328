/*
 * Gates an action behind an unlock prompt. When the user is neither unlocked nor premium, a dialog
 * offers buying, a rewarded ad, or both; otherwise the action runs at once. Buying parks the
 * action in PendingActions, whose bus listener runs the parked actions when the purchase-state
 * event arrives and the app reports premium. The ad path hands the action to the caller's reward
 * callback instead. The $default helper fills in stock texts and do-nothing callbacks.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Activity;
import android.content.DialogInterface;

import org.jetbrains.annotations.NotNull;

import java.util.HashSet;

import fennevio.apps.undelete.util.AppSettings;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.log.Log2;
import tiny.lib.misc.events.EventBus;
import tiny.lib.ui.dialogs.alert.Alert;
import tiny.lib.ui.dialogs.alert.AlertDialogs;

public interface AdGate {
    void showUnlockDialog(@NotNull Activity activity, boolean unlocked, int titleRes, int messageRes, int buyRes, int cancelRes, @NotNull Function1<? super Function0<Unit>, Unit> rewardCallback, boolean allowReward, boolean allowPurchase, @NotNull Function0<Unit> onPurchased);

    /** Actions waiting for a purchase; they run once the purchase event arrives. */
    final class PendingActions implements EventBus.Listener {
        /**
         * The static block registers this instance on the EventBus for the purchase-state action
         * when the class loads, so touching INSTANCE is enough to start listening.
         */
        public static final PendingActions INSTANCE = new PendingActions();
        @NotNull
        private static final HashSet<Function0<Unit>> pendingActions;

        static {
            EventBus.getInstance().addListener(INSTANCE, true, AppSettings.instance.getPurchaseStateChangedAction());
            pendingActions = new HashSet<>();
        }

        private PendingActions() {
        }

        @NotNull
        public final HashSet<Function0<Unit>> getPendingActions() {
            return pendingActions;
        }

        @Override
        public void onEvent(@NotNull String event, @NotNull Object... data) {
            if (Intrinsics.areEqual(event, AppSettings.instance.getPurchaseStateChangedAction())) {
                for (Function0<Unit> action : pendingActions) {
                    try {
                        // Premium is checked per action at event time. If the event comes while
                        // the app is still not premium, the actions are skipped and then dropped
                        // by the clear below.
                        if (AppSettings.instance.isPremium()) {
                            action.invoke();
                        }
                    } catch (Exception e) {
                        // A failing action is logged and the loop goes on, so the rest still run
                        // and the set is still cleared.
                        Log2.error("safeCall", (Throwable) e, new Object[0]);
                    }
                }

                pendingActions.clear();
            }

        }
    }

    final class UnlockDialogs {
        /**
         * Substitutes a default for each argument whose bit is set in mask, then forwards to the
         * gate: 0x2 unlocked=false, 0x4 title, 0x8 message, 0x10 buy label, 0x20 cancel label,
         * 0x40 ignoring reward callback, 0x100 allowPurchase=true, 0x200 no-op onPurchased.
         * allowReward is passed through as given. For example, mask 0x240 keeps the caller's texts
         * but uses the ignoring reward callback and a no-op onPurchased. A non-null marker throws.
         */
        public static void showUnlockDialog$default(AdGate gate, Activity activity, boolean unlocked, int titleRes, int messageRes, int buyRes, int cancelRes, Function1 rewardCallback,
                boolean allowReward, boolean allowPurchase, Function0 onPurchased, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: consumerAction");
            }
            gate.showUnlockDialog(activity, (mask & 2) != 0 ? false : unlocked, (mask & 4) != 0 ? fennevio.apps.undelete.R.string.restoreFiles : titleRes,
                    (mask & 8) != 0 ? fennevio.apps.undelete.R.string.message_unlock_features_restore : messageRes,
                    (mask & 0x10) != 0 ? fennevio.apps.undelete.R.string.buy : buyRes,
                    (mask & 0x20) != 0 ? android.R.string.cancel : cancelRes, (mask & 0x40) != 0 ? (Function1) IgnoreUnlockCallback.INSTANCE : rewardCallback,
                    allowReward, (mask & 0x100) != 0 ? true : allowPurchase, (mask & 0x200) != 0 ? (Function0) NoOpAction.INSTANCE : onPurchased);
        }

        /**
         * If unlocked is true or the app is premium, onPurchased runs straight away with no
         * dialog. With allowReward, the positive button watches an ad, and buying moves to the
         * neutral button only if allowPurchase is set. Without allowReward, the positive button
         * buys and allowPurchase is not consulted. Cancel has no handler, so the action does not
         * run.
         */
        public static void showUnlockDialog(AdGate gate, Activity activity, boolean unlocked, int titleRes, int messageRes, int buyRes, int cancelRes,
                final Function1<? super Function0<Unit>, Unit> rewardCallback, boolean allowReward, boolean allowPurchase, final Function0<Unit> onPurchased) {
            if (!unlocked && !AppSettings.instance.isPremium()) {
                AlertDialogs.INSTANCE.prepare();
                Alert.Builder builder = new Alert.Builder();
                builder.setTitle(titleRes);
                builder.setMessage(messageRes);
                if (allowReward) {
                    if (allowPurchase) {
                        builder.setNeutralButton(buyRes, new Function1<DialogInterface, Unit>() {
                            @Override
                            public Unit invoke(DialogInterface dialog) {
                                // Parked before the purchase starts, so the purchase-state event
                                // finds the action however soon it fires.
                                PendingActions.INSTANCE.getPendingActions().add(onPurchased);
                                AppSettings.instance.purchase(fennevio.apps.undelete.R.string.managedItemFull);
                                return Unit.INSTANCE;
                            }
                        });
                    }
                    builder.setPositiveButton(fennevio.apps.undelete.R.string.watch_ads, new Function1<DialogInterface, Unit>() {
                        @Override
                        public Unit invoke(DialogInterface dialog) {
                            rewardCallback.invoke(onPurchased);
                            return Unit.INSTANCE;
                        }
                    });
                } else {
                    builder.setPositiveButton(buyRes, new Function1<DialogInterface, Unit>() {
                        @Override
                        public Unit invoke(DialogInterface dialog) {
                            PendingActions.INSTANCE.getPendingActions().add(onPurchased);
                            AppSettings.instance.purchase(fennevio.apps.undelete.R.string.managedItemFull);
                            return Unit.INSTANCE;
                        }
                    });
                }
                builder.setNegativeButton(cancelRes);
                builder.create().show();
            } else {
                onPurchased.invoke();
            }
        }
    }
}
