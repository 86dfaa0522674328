/*
 * Drives a progress panel inside a view, made of a progress bar and three text views, and copies
 * the same values into an optional group of notification builders. Each widget is updated through
 * a property created on one shared Bindings dispatcher and paired with a setter lambda for that
 * widget. Notification builders are written directly in the same call. setProgress also estimates
 * the remaining time from the rate of progress since a start timestamp, and formatRemaining and
 * showEta turn that estimate into text. The update methods apply progress, percent text, title,
 * status and visibility in a fixed order, with setProgress first so any ETA they show uses the new
 * estimate.
 */
package fennevio.apps.undelete.ui.base;

import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat.Builder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.undelete.R;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tiny.lib.support.ViewKt;
import tiny.lib.support.ui.binding.Bindings;
import tiny.lib.support.ui.binding.Schedulers;

/**
 * Wraps the application context of the view, so getString calls resolve string resources.
 */
public final class ProgressTracker extends ContextWrapper {

    private final Bindings.Dispatcher.Property<Integer> progressProperty;
    private final Bindings.Dispatcher.Property<Integer> maxProperty;
    private final Bindings.Dispatcher.Property<Boolean> indeterminateProperty;
    private final Bindings.Dispatcher.Property<CharSequence> statusProperty;
    private final Bindings.Dispatcher.Property<CharSequence> progressTextProperty;
    private final Bindings.Dispatcher.Property<CharSequence> etaProperty;
    private final Bindings.Dispatcher.Property<Boolean> visibilityProperty;
    private final Bindings.Dispatcher dispatcher;
    /**
     * May be null, in which case updates reach only the widgets. setBuilders can replace it at any
     * time, and the next update writes to the new builders.
     */
    private Iterable<? extends Builder> builders;
    private final TextView etaText;
    /**
     * Holds the elapsedRealtime at which the current progress run started, not a duration. A value
     * of 0 means no run has started, and the next changed setProgress then starts the clock.
     */
    private long elapsedTotal;
    private final TextView progressText;
    private final ProgressBar progressBar;
    /**
     * Last ETA estimate in milliseconds. It stays -1 until a changed, positive progress arrives
     * after the clock has started.
     */
    private long remainingMillis;
    private final TextView statusText;
    /**
     * Set by markSegmentStart and read only by markSegmentEnd.
     */
    private long startTime;
    /**
     * Reused as the buffer for DateUtils.formatElapsedTime, so each formatRemaining call writes
     * into the same builder.
     */
    private final StringBuilder timeBuilder;
    private final View view;

    public ProgressTracker(View view, Iterable<? extends Builder> iterable) {
        super(view.getContext().getApplicationContext());
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkExpressionValueIsNotNull(view.getContext(), "view.context");
        this.view = view;
        this.builders = iterable;
        // All four widgets are looked up by id once, in the view passed to the constructor.
        this.progressBar = (ProgressBar) ViewKt.findView(getView(), R.id.statusProgress);
        this.statusText = (TextView) ViewKt.findView(getView(), R.id.statusText);
        this.progressText = (TextView) ViewKt.findView(getView(), R.id.progressText);
        this.etaText = (TextView) ViewKt.findView(getView(), R.id.etaText);
        this.timeBuilder = new StringBuilder();
        // Created with the library's default scheduler and no looper. All seven properties below
        // are created on this one dispatcher.
        this.dispatcher = Bindings.dispatcher(Schedulers.INSTANCE.getDefault(), (Looper) null, 1, (Object) null);
        // Each local setter class unboxes its value and writes it into one widget, reaching the
        // widgets through ProgressTracker.this.
        final class ProgressBarSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set(((Number) value).intValue());
                return Unit.INSTANCE;
            }

            public final void set(int value) {
                ProgressTracker.this.getProgressBar().setProgress(value);
            }

            ProgressBarSetter() {
                super(1);
            }
        }
        Function1 setter = new ProgressBarSetter();
        this.progressProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class MaxSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set(((Number) value).intValue());
                return Unit.INSTANCE;
            }

            public final void set(int value) {
                ProgressTracker.this.getProgressBar().setMax(value);
            }

            MaxSetter() {
                super(1);
            }
        }
        setter = new MaxSetter();
        this.maxProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class IndeterminateSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set(((Boolean) value).booleanValue());
                return Unit.INSTANCE;
            }

            public final void set(boolean value) {
                ProgressTracker.this.getProgressBar().setIndeterminate(value);
            }

            IndeterminateSetter() {
                super(1);
            }
        }
        setter = new IndeterminateSetter();
        this.indeterminateProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class StatusTextSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set((CharSequence) value);
                return Unit.INSTANCE;
            }

            public final void set(CharSequence text) {
                ProgressTracker.this.getStatusText().setText(text);
            }

            StatusTextSetter() {
                super(1);
            }
        }
        setter = new StatusTextSetter();
        this.statusProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class ProgressTextSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set((CharSequence) value);
                return Unit.INSTANCE;
            }

            public final void set(CharSequence text) {
                ProgressTracker.this.getProgressText().setText(text);
            }

            ProgressTextSetter() {
                super(1);
            }
        }
        setter = new ProgressTextSetter();
        this.progressTextProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class EtaTextSetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set((CharSequence) value);
                return Unit.INSTANCE;
            }

            public final void set(CharSequence text) {
                ProgressTracker.this.getEtaText().setText(text);
            }

            EtaTextSetter() {
                super(1);
            }
        }
        setter = new EtaTextSetter();
        this.etaProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        final class VisibilitySetter extends Lambda implements Function1 {
            @Override
            public Object invoke(Object value) {
                set(((Boolean) value).booleanValue());
                return Unit.INSTANCE;
            }

            public final void set(boolean value) {
                // Visibility changes only when the value differs from the current state. It uses 0
                // (View.VISIBLE) and 8 (View.GONE), so a hidden panel takes no layout space.
                if (ProgressTracker.this.isVisible() != value) {
                    ProgressTracker.this.getView().setVisibility(value ? 0 : 8);
                }
            }

            VisibilitySetter() {
                super(1);
            }
        }
        setter = new VisibilitySetter();
        this.visibilityProperty = Bindings.Dispatcher.property(this.dispatcher, 0, setter, 1, null);
        // Starting at -1 makes formatRemaining show the calculating text until a real estimate
        // exists.
        this.remainingMillis = -1;
    }

    // Default-argument constructor: bit 2 of the mask leaves the builders unset.
    public ProgressTracker(View view, Iterable iterable, int mask, DefaultConstructorMarker marker) {
        this(view, (mask & 2) != 0 ? (Iterable) null : iterable);
    }

    public View getView() {
        return this.view;
    }

    public final void setBuilders(Iterable<? extends Builder> builders) {
        this.builders = builders;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public final TextView getStatusText() {
        return this.statusText;
    }

    public final TextView getProgressText() {
        return this.progressText;
    }

    public final TextView getEtaText() {
        return this.etaText;
    }

    public final void setStatus(CharSequence text) {
        // The status text goes to the ETA text view through etaProperty and to each builder's
        // content text. The statusText view is driven by setTitle instead.
        this.etaProperty.set(text);
        Iterable<? extends Builder> iterable = this.builders;
        if (iterable != null) {
            for (Builder builder : iterable) {
                builder.setContentText(text);
            }
        }
    }

    public final void setStatusRes(int resId) {
        setStatus((CharSequence) getString(resId));
    }

    public final void setTitle(CharSequence text) {
        // The title goes to the statusText view and to each builder's content title.
        this.statusProperty.set(text);
        Iterable<? extends Builder> iterable = this.builders;
        if (iterable != null) {
            for (Builder builder : iterable) {
                builder.setContentTitle(text);
            }
        }
    }

    public final void setTitleRes(int resId) {
        setTitle((CharSequence) getString(resId));
    }

    public final void setPercent(int percent) {
        // The int is treated as a percentage only when max is 100. Otherwise it is scaled by
        // setPercentFloat; for example, max 200 and percent 50 show 50 / 200 × 100 = 25.
        if (getMax() == 100) {
            // Any negative value shows 0 percent. The text goes to the progress text view and to
            // each builder's content info.
            if (percent < 0) {
                String text = getString(R.string.status_percents_int, Integer.valueOf(0));
                this.progressTextProperty.set(text);
                Iterable<? extends Builder> iterable = this.builders;
                if (iterable != null) {
                    for (Builder builder : iterable) {
                        builder.setContentInfo((CharSequence) text);
                    }
                }
            } else {
                String text = getString(R.string.status_percents_int, Integer.valueOf(percent));
                this.progressTextProperty.set(text);
                Iterable<? extends Builder> iterable = this.builders;
                if (iterable != null) {
                    for (Builder builder : iterable) {
                        builder.setContentInfo((CharSequence) text);
                    }
                }
            }
        } else {
            setPercentFloat((float) percent);
        }
    }

    public final void setPercentFloat(float percent) {
        // Negative values show 0.0 percent instead of a scaled negative number.
        if (percent < 0) {
            String text = getString(R.string.status_percents_float, Float.valueOf(0.0F));
            this.progressTextProperty.set(text);
            Iterable<? extends Builder> iterable = this.builders;
            if (iterable != null) {
                for (Builder builder : iterable) {
                    builder.setContentInfo((CharSequence) text);
                }
            }
        } else {
            // The value is scaled against the bar's max; for example, 30 with max 60 gives 50.0.
            // With max 100, the value is shown unchanged.
            String text = getString(R.string.status_percents_float, Float.valueOf((percent / ((float) getMax())) * 100.0F));
            this.progressTextProperty.set(text);
            Iterable<? extends Builder> iterable = this.builders;
            if (iterable != null) {
                for (Builder builder : iterable) {
                    builder.setContentInfo((CharSequence) text);
                }
            }
        }
    }

    public final boolean isVisible() {
        // 0 is View.VISIBLE, the same value VisibilitySetter uses when showing the panel.
        return getView().getVisibility() == 0;
    }

    public final void setVisible(boolean visible) {
        this.visibilityProperty.set(Boolean.valueOf(visible));
    }

    public final boolean isIndeterminate() {
        return this.progressBar.isIndeterminate();
    }

    public final void setIndeterminate(boolean indeterminate) {
        this.indeterminateProperty.set(Boolean.valueOf(indeterminate));
    }

    public final void setSecondaryProgress(int progress) {
        // Secondary progress goes straight to the bar, skipping the dispatcher and the
        // notification builders.
        this.progressBar.setSecondaryProgress(progress);
    }

    public final int getMax() {
        // Reads the bar directly, not the value last passed to setMax. setPercent, setPercentFloat
        // and the ETA formula all depend on it.
        return this.progressBar.getMax();
    }

    public final void setMax(int max) {
        this.maxProperty.set(Integer.valueOf(max));
    }

    public final long getRemainingMillis() {
        // Zero and negative estimates both become -1, which formatRemaining treats as not known
        // yet.
        return this.remainingMillis <= 0 ? -1 : this.remainingMillis;
    }

    public final void markSegmentStart() {
        // Marks the start of a segment that markSegmentEnd later measures against the same clock.
        this.startTime = SystemClock.elapsedRealtime();
    }

    // Shifts the progress start time by the time passed since markSegmentStart().
    public final void markSegmentEnd() {
        // The shift applies only while a run is active (elapsedTotal not 0). Moving the start
        // later keeps the segment's time out of the rate that setProgress uses. Example: a start
        // of 10,000 ms and a 3,000 ms segment give a new start of 13,000 ms.
        if (this.elapsedTotal != 0) {
            this.elapsedTotal += android.os.SystemClock.elapsedRealtime() - this.startTime;
        }
    }

    public final CharSequence formatRemaining() {
        CharSequence result;
        if (getRemainingMillis() >= 0) {
            // The estimate is passed in whole seconds; for example, 60,000 ms becomes 60 and
            // formats as "01:00".
            String formatElapsedTime = DateUtils.formatElapsedTime(this.timeBuilder, getRemainingMillis() / 1000L);
            Intrinsics.checkExpressionValueIsNotNull(formatElapsedTime, "DateUtils.formatElapsedT\u2026ilder, remaining / 1000L)");
            result = (CharSequence) formatElapsedTime;
        } else {
            String string = getString(R.string.calculating);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.calculating)");
            result = (CharSequence) string;
        }
        return result;
    }

    public final void setStatusFormat(int resId, Object... args) {
        Intrinsics.checkParameterIsNotNull(args, "args");
        // The arguments are copied into a new array and passed to getString as the format
        // arguments for resId.
        setStatus((CharSequence) getString(resId, Arrays.copyOf(args, args.length)));
    }

    public final void showEta() {
        // The ETA string replaces the status line. Before any estimate exists, it wraps the
        // calculating text.
        setStatus((CharSequence) getString(R.string.eta, formatRemaining()));
    }

    public final int getProgress() {
        // Returns -1 while the bar is indeterminate, so setProgress treats any non-negative value
        // as a change in that state.
        return this.progressBar.isIndeterminate() ? -1 : this.progressBar.getProgress();
    }

    public final void setProgress(int progress) {
        // Any negative value makes the bar indeterminate.
        setIndeterminate(progress < 0);
        // -1 is a reset. The bar goes to 0, the builders get (max, 0, indeterminate flag), and
        // both the clock and the estimate are cleared.
        if (progress == -1) {
            this.progressProperty.set(Integer.valueOf(0));
            Iterable<? extends Builder> iterable = this.builders;
            if (iterable != null) {
                for (Builder builder : iterable) {
                    builder.setProgress(this.progressBar.getMax(), 0, isIndeterminate());
                }
            }
            this.elapsedTotal = 0;
            this.remainingMillis = -1;
        } else if (progress != getProgress()) {
            // Progress 0, or no active run, restarts the clock and clears the estimate. This case
            // also keeps the division below from ever using a zero progress.
            if (this.elapsedTotal == 0 || progress == 0) {
                this.elapsedTotal = android.os.SystemClock.elapsedRealtime();
                this.remainingMillis = -1;
            } else {
                // Remaining = (max − progress) × time since start ÷ progress. Example: max 100,
                // progress 25 and 20,000 ms since start give 75 × 20,000 / 25 = 60,000 ms.
                this.remainingMillis = Math.round(((double) (getMax() - progress)) * (android.os.SystemClock.elapsedRealtime() - this.elapsedTotal) / progress);
            }
            this.progressProperty.set(Integer.valueOf(progress));
            Iterable<? extends Builder> iterable = this.builders;
            if (iterable != null) {
                for (Builder builder : iterable) {
                    builder.setProgress(this.progressBar.getMax(), progress, isIndeterminate());
                }
            }
        }
    }

    public final void updateProgress(int progress, boolean showEta) {
        // setProgress must run before showEta, because showEta formats the estimate that
        // setProgress has just updated.
        setProgress(progress);
        // The raw progress goes to setPercent, which shows it directly only when max is 100 and
        // scales it otherwise.
        setPercent(progress);
        if (showEta) {
            showEta();
        }
        setVisible(true);
    }

    public final void updateProgressStatus(int progress, CharSequence status, boolean showEta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        setProgress(progress);
        setPercent(progress);
        setTitle(status);
        if (showEta) {
            showEta();
        }
        setVisible(true);
    }

    public final void updateProgressTitle(int progress, int titleRes, boolean showEta) {
        setProgress(progress);
        setPercent(progress);
        setTitleRes(titleRes);
        if (showEta) {
            showEta();
        }
        setVisible(true);
    }

    public final void updateProgressEta(int progress, int titleRes, CharSequence eta) {
        Intrinsics.checkParameterIsNotNull(eta, "eta");
        setProgress(progress);
        setPercent(progress);
        setTitleRes(titleRes);
        // The caller's ETA text replaces the status line as given, and no estimate is formatted
        // here.
        setStatus(eta);
        setVisible(true);
    }

    public final void updateProgressStatusEta(int progress, CharSequence status, CharSequence eta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        Intrinsics.checkParameterIsNotNull(eta, "eta");
        setProgress(progress);
        setPercent(progress);
        setTitle(status);
        setStatus(eta);
        setVisible(true);
    }

    public final void updateProgressTitleRes(int progress, int titleRes, int statusRes) {
        setProgress(progress);
        setPercent(progress);
        setTitleRes(titleRes);
        setStatusRes(statusRes);
        setVisible(true);
    }

    public final void updatePercent(float percent, boolean showEta) {
        // The cast truncates toward zero. For example, 42.7 sets the bar to 42 while the text
        // shows the unrounded value scaled by max, and -0.5 becomes 0, so the bar stays
        // determinate.
        setProgress((int) percent);
        setPercentFloat(percent);
        if (showEta) {
            showEta();
        }
        setVisible(true);
    }

    public final void updatePercentStatus(float percent, CharSequence status, boolean showEta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        setProgress((int) percent);
        setPercentFloat(percent);
        setTitle(status);
        if (showEta) {
            showEta();
        }
        setVisible(true);
    }

    public final void updatePercentStatusEta(float percent, CharSequence status, CharSequence eta) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        Intrinsics.checkParameterIsNotNull(eta, "eta");
        setProgress((int) percent);
        setPercentFloat(percent);
        setTitle(status);
        setStatus(eta);
        setVisible(true);
    }
}
