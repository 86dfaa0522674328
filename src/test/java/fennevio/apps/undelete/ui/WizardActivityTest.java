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

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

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
    public void opensAtTheWelcomeStepAndNextGoesToTheRootTest() {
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
}
