/*
 * Builds two wizard step configurations that show a root-help layout, and logs tap events to
 * Answers. Each builder returns a lambda that the wizard applies to a step. The lambda sets the
 * layout, then on create wires the layout's button to log an event and open a link, and sets
 * titles and buttons. On next and on hide it attaches small reset callbacks. Resource ids come
 * from the implementer's getters, which are read when the lambda runs.
 */
package fennevio.apps.undelete.affiliate;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.ImageScanActivity;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

import tiny.lib.support.IntentKt;

public interface AffiliateSteps {
    int getNoRootLayout();

    Function1<Wizard.Builder, Unit> createEnumerateErrorStep(Wizard wizard);

    Function1<Wizard.Builder, Unit> createRootFailedStep(Wizard wizard, @StringRes int message);

    void trackEvent(String type);

    int getRootFailedTitle();

    int getRootLink();

    int getRootButtonId();

    /**
     * Shared bodies for the create and track methods, each taking the implementing object as its
     * first argument.
     */
    final class DefaultImpls {
        /**
         * Root-failed step: the back button shows the caller's message, and next is enabled and
         * labelled for the image scan.
         */
        public static Function1<Wizard.Builder, Unit> createRootFailedStep(final AffiliateSteps steps, final Wizard wizard, @StringRes final int message) {
            return step -> {
                step.customViewRes(steps.getNoRootLayout());
                step.doOnCreate(shownStep -> {
                    // The button is looked up by id inside the custom view, so the getNoRootLayout
                    // layout must contain getRootButtonId, or findViewById gives null and this
                    // call fails.
                    shownStep.getCustomView().findViewById(steps.getRootButtonId()).setOnClickListener(view -> {
                        steps.trackEvent("OneClickRoot");
                        // The link string is resolved at tap time, parsed as a URI and opened with
                        // ACTION_VIEW; the event is logged first, so it is recorded even if the
                        // launch throws.
                        wizard.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wizard.getContext().getString(steps.getRootLink()))));
                    });
                    shownStep.setProgressIndeterminate(false);
                    shownStep.setTitleRes(steps.getRootFailedTitle());
                    shownStep.setBackTextRes(message);
                    shownStep.setBackVisible(true);
                    shownStep.setNextTextRes(R.string.imageScan);
                    shownStep.setNextEnabled(true);
                    // Moving on opens the image scan instead of the next step
                    shownStep.goNextIf(nextStep -> {
                        wizard.getContext().startActivity(IntentKt.createIntentDefault(ImageScanActivity.class, null, 1, null));
                        return false;
                    });
                    return Unit.INSTANCE;
                });
                // Next only clears the indeterminate progress; hide also puts the next label back
                // to the image scan text.
                step.doOnNext(ClearStepProgress.INSTANCE);
                step.doOnHide(ImageScanReset.INSTANCE);
                return Unit.INSTANCE;
            };
        }

        /**
         * Enumerate-error step: same root button, but the back button is hidden, the body text is
         * emptied and back is labelled close; the next label and enablement are left untouched.
         */
        public static Function1<Wizard.Builder, Unit> createEnumerateErrorStep(final AffiliateSteps steps, final Wizard wizard) {
            return step -> {
                step.customViewRes(steps.getNoRootLayout());
                step.doOnCreate(shownStep -> {
                    // The back button hides here, once the step is on the wizard.
                    shownStep.setBackVisible(false);
                    shownStep.getCustomView().findViewById(steps.getRootButtonId()).setOnClickListener(view -> {
                        steps.trackEvent("OneClickRoot");
                        wizard.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wizard.getContext().getString(steps.getRootLink()))));
                    });
                    shownStep.setTitleRes(steps.getRootFailedTitle());
                    shownStep.setText("");
                    shownStep.setProgressIndeterminate(false);
                    shownStep.setBackTextRes(R.string.close);
                    return Unit.INSTANCE;
                });
                step.doOnNext(ClearStepProgressC.INSTANCE);
                step.doOnHide(ClearStepProgressB.INSTANCE);
                return Unit.INSTANCE;
            };
        }

        /**
         * Any Throwable from Answers is swallowed, so a logging failure never breaks the click
         * that called it.
         */
        public static void trackEvent(AffiliateSteps steps, String type) {
            try {
                Answers.getInstance().logCustom(new CustomEvent("Tapfiliate").putCustomAttribute("Type", type));
            } catch (Throwable e) {
                // Analytics failures are ignored
            }
        }
    }
}
