/*
 * Holds one notification builder for each task phase (paused, running, finished), picks the one
 * that applies to a TaskState, and says whether that state shows a notification. The constructor
 * installs no-op init blocks and the Never display mode, hands itself to the caller's initClosure
 * so it can replace them, then runs applyInits once and only afterwards fills the builders list.
 * Each builder also carries a configure block: applyInits runs it right after the builder's init,
 * and updateBuilder reruns it on demand. Pending shares the running builder, and Cancelled uses
 * the finished one.
 */
package fennevio.apps.undelete.ui.base;

import android.content.Context;
import android.support.v7.app.NotificationCompat;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationBuilders {

    private final ConfigurableBuilder runningBuilder;
    private final ConfigurableBuilder pausedBuilder;
    private final ConfigurableBuilder finishedBuilder;
    /**
     * Empty while initClosure runs; the constructor fills it last, in the order paused, running,
     * finished.
     */
    private final ArrayList<ConfigurableBuilder> builders;

    /**
     * These flags start false and become true only when the matching setXInit is called. Nothing
     * in this class sets them back to false.
     */
    private boolean runningEnabled;
    private boolean pausedEnabled;
    private boolean finishedEnabled;

    /**
     * Each starts as a no-op singleton. applyInits calls each one once, and the constructor is the
     * only caller shown.
     */
    private Function1<? super ConfigurableBuilder, Unit> pausedInit;
    private Function1<? super ConfigurableBuilder, Unit> runningInit;
    private Function1<? super ConfigurableBuilder, Unit> finishedInit;

    /**
     * Starts as Never in the constructor. It changes only through setWhenToShow and its two
     * shortcuts below.
     */
    private ScanMode whenToShow;
    private final Context context;

    public final ArrayList<ConfigurableBuilder> getBuilders() {
        return builders;
    }

    public final ScanMode getWhenToShow() {
        return whenToShow;
    }

    public final boolean isStateEnabled(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        boolean enabled;
        // Pending uses the running flag. Cancelled returns false whatever the flags hold.
        switch (state) {
            case Paused: {
                enabled = this.pausedEnabled;
                break;
            }
            case Running: {
                enabled = this.runningEnabled;
                break;
            }
            case Finished: {
                enabled = this.finishedEnabled;
                break;
            }
            case Pending: {
                enabled = this.runningEnabled;
                break;
            }
            case Cancelled:
                enabled = false;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return enabled;
    }

    /**
     * Each init runs before its builder's configure, so an init block can install a configure
     * block with setConfigure and have it applied at once. An init set after construction takes
     * effect only if applyInits is called again, and a second call runs every init and configure
     * block again.
     */
    public final void applyInits() {
        this.pausedInit.invoke(pausedBuilder);
        Function1 pausedConfigure = pausedBuilder.getConfigure();
        ConfigurableBuilder receiver = pausedBuilder;
        pausedConfigure.invoke(receiver);
        this.runningInit.invoke(runningBuilder);
        Function1 runningConfigure = runningBuilder.getConfigure();
        receiver = runningBuilder;
        runningConfigure.invoke(receiver);
        this.finishedInit.invoke(finishedBuilder);
        Function1 finishedConfigure = finishedBuilder.getConfigure();
        receiver = finishedBuilder;
        finishedConfigure.invoke(receiver);
    }

    public final ConfigurableBuilder builderFor(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        ConfigurableBuilder builder;
        // Cancelled reuses the finished builder, and Pending reuses the running one.
        switch (state) {
            case Paused: {
                builder = this.pausedBuilder;
                break;
            }
            case Running:
            case Pending:
                builder = this.runningBuilder;
                break;
            case Finished:
            case Cancelled:
                builder = this.finishedBuilder;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return builder;
    }

    public final void updateBuilder(TaskState state) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        // Only the configure block runs again here; init blocks are not repeated. Cancelled has no
        // case, so nothing runs for it.
        switch (state) {
            case Paused: {
                Function1 pausedConfigure = pausedBuilder.getConfigure();
                ConfigurableBuilder receiver = pausedBuilder;
                pausedConfigure.invoke(receiver);
                break;
            }
            case Running:
            case Pending: {
                Function1 runningConfigure = runningBuilder.getConfigure();
                ConfigurableBuilder receiver = runningBuilder;
                runningConfigure.invoke(receiver);
                break;
            }
            case Finished: {
                Function1 finishedConfigure = finishedBuilder.getConfigure();
                ConfigurableBuilder receiver = finishedBuilder;
                finishedConfigure.invoke(receiver);
                break;
            }
        }
    }

    public final void setPausedInit(Function1<? super ConfigurableBuilder, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.pausedInit = block;
        // Assigning a block is what enables the paused state. A state that keeps its default init
        // stays disabled in isStateEnabled.
        this.pausedEnabled = true;
    }

    public final void setRunningInit(Function1<? super ConfigurableBuilder, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.runningInit = block;
        this.runningEnabled = true;
    }

    public final void setFinishedInit(Function1<? super ConfigurableBuilder, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.finishedInit = block;
        this.finishedEnabled = true;
    }

    /**
     * showInBackground and hideNotification are shortcuts that pass Background and Never to this
     * setter.
     */
    public final void setWhenToShow(ScanMode wh) {
        Intrinsics.checkParameterIsNotNull(wh, "wh");
        this.whenToShow = wh;
    }

    public final void showInBackground() {
        setWhenToShow(ScanMode.Background);
    }

    public final void hideNotification() {
        setWhenToShow(ScanMode.Never);
    }

    public static final class ConfigurableBuilder extends NotificationCompat.Builder {

        /**
         * Starts as the shared no-op block until setConfigure replaces it.
         */
        private Function1<? super NotificationCompat.Builder, Unit> configure = ((Function1) ConfigurableBuilderDefault.INSTANCE);

        public ConfigurableBuilder(Context context) {
            super(context);
            Intrinsics.checkParameterIsNotNull(context, "context");
        }

        public final Function1<NotificationCompat.Builder, Unit> getConfigure() {
            // The stored block accepts any supertype of NotificationCompat.Builder and is handed
            // out under the narrower type through an unchecked cast.
            return (Function1<NotificationCompat.Builder, Unit>) this.configure;
        }

        public final void setConfigure(Function1<? super NotificationCompat.Builder, Unit> block) {
            Intrinsics.checkParameterIsNotNull(block, "block");
            this.configure = block;
        }
    }

    public NotificationBuilders(Context context, Function1<? super NotificationBuilders, Unit> initClosure) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(initClosure, "initClosure");
        this.context = context;
        this.runningBuilder = new ConfigurableBuilder(context);
        this.pausedBuilder = new ConfigurableBuilder(context);
        this.finishedBuilder = new ConfigurableBuilder(context);
        this.builders = new ArrayList();
        // These defaults must be in place before initClosure runs, because applyInits calls all
        // three inits whether or not the closure replaced them.
        this.pausedInit = (Function1) PausedBuilderInit.INSTANCE;
        this.runningInit = (Function1) RunningBuilderInit.INSTANCE;
        this.finishedInit = (Function1) FinishedBuilderInit.INSTANCE;
        this.whenToShow = ScanMode.Never;
        // The closure runs on a partly built object: the builders exist, but the builders list is
        // still empty and no init or configure block has run yet.
        initClosure.invoke(this);
        applyInits();
        // The list is filled only after applyInits, so code reading getBuilders sees builders that
        // are already configured.
        this.builders.add(this.pausedBuilder);
        this.builders.add(this.runningBuilder);
        this.builders.add(this.finishedBuilder);
    }
}
