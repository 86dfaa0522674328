package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.wizard.Wizard;
import fennevio.apps.undelete.util.AppSettings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tiny.lib.misc.su.RootChecker;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final String su = RootChecker.suCommand;

    @Before
    public void noGrantYet() {
        AppSettings.instance.setRootRequested(false);
    }

    @After
    public void restoreSu() {
        RootChecker.suCommand = su;
    }

    /** Starts the launcher activity from the launch intent, as the home screen does. */
    private WizardActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static CharSequence shown(TextSwitcher switcher) {
        return ((TextView) switcher.getCurrentView()).getText();
    }

    @Test
    public void opensAtTheWelcomeStepAndNextGoesToTheRootTest() throws InterruptedException {
        WizardActivity activity = launch();
        Wizard wizard = (Wizard) activity.findViewById(R.id.wizard);
        assertEquals(0, wizard.getPos());
        Wizard.Builder welcome = wizard.getSteps().get(0);
        assertEquals(app.getString(R.string.wizardWelcomeTitle), shown(welcome.getTitleTextView()));
        assertEquals(app.getString(R.string.wizardWelcomeText), shown(welcome.getTextView()));
        assertEquals(View.VISIBLE, wizard.getBackButton().getVisibility());
        assertEquals(app.getString(R.string.wizardNext), wizard.getNextButton().getText().toString());

        wizard.getNextButton().performClick();
        idle();
        // The root probe may already have moved the wizard on; the root-test step was shown first.
        Wizard.Builder rootTest = wizard.getSteps().get(1);
        assertTrue(rootTest.getViewsCreated());
        assertEquals(app.getString(R.string.wizardRootTestTitle), shown(rootTest.getTitleTextView()));
        assertEquals(app.getString(R.string.wizardRootTestText), shown(rootTest.getTextView()));
        awaitProbe(wizard);
    }

    @Test
    public void leavingAsksToConfirmAndExitFinishes() {
        WizardActivity activity = launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wizardConfirmExit), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(!activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** From the welcome step through the root test, until the probe has moved the wizard on. */
    private Wizard probeRoot() throws InterruptedException {
        Wizard wizard = (Wizard) launch().findViewById(R.id.wizard);
        wizard.getNextButton().performClick();
        idle();
        awaitProbe(wizard);
        return wizard;
    }

    /** Waits until the su probe has moved the wizard on from the root test (it stores the grant). */
    private static void awaitProbe(Wizard wizard) throws InterruptedException {
        for (int i = 0; i < 200 && wizard.getPos() == 1; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void assertRootFailedStep(Wizard wizard) {
        Wizard.Builder step = wizard.getSteps().get(wizard.getPos());
        assertEquals(app.getString(R.string.wizardRootFailedTitle), shown(step.getTitleTextView()));
        assertEquals(app.getString(R.string.wizardRootFailedNoRootExistsText), shown(step.getTextView()));
        assertEquals(app.getString(R.string.imageScan), wizard.getNextButton().getText().toString());
    }

    @Test
    public void withRootTheGrantIsStoredAndLeadsToTheRestoreTypeChoice() throws InterruptedException {
        Wizard wizard = probeRoot();
        assertEquals(2, wizard.getPos());
        assertEquals(app.getString(R.string.wizardSuccessTitle), shown(wizard.getSteps().get(2).getTitleTextView()));
        assertTrue(AppSettings.instance.getRootRequested());

        wizard.getNextButton().performClick();
        idle();
        assertEquals(5, wizard.getPos());
        assertEquals(app.getString(R.string.wizardTitleRestoreType), shown(wizard.getSteps().get(5).getTitleTextView()));

        Wizard next = (Wizard) launch().findViewById(R.id.wizard);
        assertEquals(5, next.getPos());
    }

    @Test
    public void withoutSuOrWhenSuRefusesTheRootFailedStepShows() throws InterruptedException {
        RootChecker.suCommand = "/nonexistent/su";
        Wizard missing = probeRoot();
        assertEquals(4, missing.getPos());
        assertRootFailedStep(missing);
        assertTrue(!AppSettings.instance.getRootRequested());

        RootChecker.suCommand = "false";
        Wizard refused = probeRoot();
        assertEquals(3, refused.getPos());
        assertRootFailedStep(refused);
    }
}
