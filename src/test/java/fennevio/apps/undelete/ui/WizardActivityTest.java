/*
 * Drives WizardActivity under Robolectric through its steps, checking the position the Wizard view
 * reports, the title and text each step shows, and the screens it starts. Tests share the static
 * AppSettings.instance and RootChecker.suCommand, so @Before clears the root grant and @After puts
 * su back. The system properties undelete.mounts and undelete.dataRoot are changed per test and
 * reset in finally blocks. launch starts the activity from the launch intent, and await alternates
 * sleeps with looper idles so results posted by background work reach the views before assertions
 * run.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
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
    /**
     * Saved when the instance is built, so restoreSu can put back whatever a test assigns. JUnit
     * builds a new instance for each test.
     */
    private final String su = RootChecker.suCommand;

    @Before
    public void noGrantYet() {
        // The grant persists in AppSettings, so a test that stored it would make later launches
        // skip the welcome and root steps and open at 5, as the relaunch check below shows.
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
        // Advances the looper clock by one second, so posts delayed within that span also run, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static CharSequence shown(TextSwitcher switcher) {
        // A TextSwitcher holds two TextViews; the current one carries the text after the latest
        // switch.
        return ((TextView) switcher.getCurrentView()).getText();
    }

    @Test
    public void opensAtTheWelcomeStepAndNextGoesToTheRootTest() throws InterruptedException {
        WizardActivity activity = launch();
        Wizard wizard = (Wizard) activity.findViewById(R.id.wizard);
        // Step 0 is the welcome; its back button is still visible and Next carries the Next label.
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
        // getViewsCreated proves step 1 was built and shown, even when the probe has already moved
        // past it.
        assertTrue(rootTest.getViewsCreated());
        assertEquals(app.getString(R.string.wizardRootTestTitle), shown(rootTest.getTitleTextView()));
        assertEquals(app.getString(R.string.wizardRootTestText), shown(rootTest.getTextView()));
        // Lets the probe's result land within this test instead of during a later one.
        awaitProbe(wizard);
    }

    @Test
    public void leavingAsksToConfirmAndExitFinishes() {
        WizardActivity activity = launch();
        // Back brings up a confirm dialog instead of finishing: the negative button keeps the
        // activity, and the positive one finishes it.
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
        // Position 1 is the root-test step; any other position means the probe's result was
        // applied.
        await(() -> wizard.getPos() != 1);
    }

    /** Idles the main looper while background work runs, until done holds or 10 s have passed. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 200 rounds of a 50 ms sleep, each followed by a one-second idle, bound the wait at about
        // 10 s of real time. It returns without failing, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private void assertRootFailedStep(Wizard wizard) {
        // Reads the step at the current position. Missing su and refused su end on different
        // positions, 4 and 3, with the same title, text and Next label.
        Wizard.Builder step = wizard.getSteps().get(wizard.getPos());
        assertEquals(app.getString(R.string.wizardRootFailedTitle), shown(step.getTitleTextView()));
        assertEquals(app.getString(R.string.wizardRootFailedNoRootExistsText), shown(step.getTextView()));
        assertEquals(app.getString(R.string.imageScan), wizard.getNextButton().getText().toString());
    }

    @Test
    public void withRootTheGrantIsStoredAndLeadsToTheRestoreTypeChoice() throws InterruptedException {
        Wizard wizard = probeRoot();
        // Step 2 is the success step. Its Next jumps to 5, the restore-type choice, passing over
        // the root-failed steps 3 and 4.
        assertEquals(2, wizard.getPos());
        assertEquals(app.getString(R.string.wizardSuccessTitle), shown(wizard.getSteps().get(2).getTitleTextView()));
        assertTrue(AppSettings.instance.getRootRequested());

        wizard.getNextButton().performClick();
        idle();
        assertEquals(5, wizard.getPos());
        assertEquals(app.getString(R.string.wizardTitleRestoreType), shown(wizard.getSteps().get(5).getTitleTextView()));

        // A fresh launch with the stored grant opens straight at step 5.
        Wizard next = (Wizard) launch().findViewById(R.id.wizard);
        assertEquals(5, next.getPos());
    }

    @Test
    public void withoutSuOrWhenSuRefusesTheRootFailedStepShows() throws InterruptedException {
        // With su at a path that does not exist, the probe lands on step 4 and stores no grant.
        RootChecker.suCommand = "/nonexistent/su";
        Wizard missing = probeRoot();
        assertEquals(4, missing.getPos());
        assertRootFailedStep(missing);
        assertTrue(!AppSettings.instance.getRootRequested());

        // The standard false command runs but exits with a failure status, which lands on step 3.
        // No grant was stored above, so probeRoot starts again from the welcome step.
        RootChecker.suCommand = "false";
        Wizard refused = probeRoot();
        assertEquals(3, refused.getPos());
        assertRootFailedStep(refused);

        // Next opens the root help, whose button opens the rooting link and whose Next the image scan.
        SupportRootActivity root = next(refused, SupportRootActivity.class);
        Wizard affiliate = (Wizard) root.findViewById(R.id.wizard);
        assertEquals(app.getString(R.string.affiliateRootFailedTitle), shown(affiliate.getSteps().get(0).getTitleTextView()));
        // "Exit" labels the bottom-left button, not the step's text.
        assertEquals(app.getString(R.string.wizardExit), affiliate.getBackButton().getText().toString());
        assertTrue(!app.getString(R.string.wizardExit).contentEquals(shown(affiliate.getSteps().get(0).getTextView())));
        root.findViewById(R.id.affiliateButton).performClick();
        // The affiliate button's started intent must carry the rooting link from resources as its
        // data.
        assertEquals(Uri.parse(app.getString(R.string.affiliateRootLink)), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        ImageScanActivity opened = next(affiliate, ImageScanActivity.class);
        assertTrue(opened.findViewById(R.id.itemsView).isShown());
    }

    /** Presses the wizard's Next and opens the screen it starts, which must be of the given class. */
    private static <T extends android.app.Activity> T next(Wizard wizard, Class<T> screen) {
        wizard.getNextButton().performClick();
        idle();
        // Robolectric records started intents instead of launching them, so the target activity is
        // built here from the recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        return opened;
    }

    /** Opens the restore-type choice (root granted before) and picks "restore files". */
    private Wizard volumeStep() {
        // A stored grant makes the launch skip the probe and open at step 5; restoreFiles then
        // leads to the volume step at 7.
        AppSettings.instance.setRootRequested(true);
        WizardActivity activity = launch();
        Wizard wizard = (Wizard) activity.findViewById(R.id.wizard);
        assertEquals(5, wizard.getPos());
        activity.findViewById(R.id.restoreFiles).performClick();
        idle();
        assertEquals(7, wizard.getPos());
        return wizard;
    }

    private static ListView volumeList(Wizard wizard) throws InterruptedException {
        ListView list = wizard.getSteps().get(7).getContentView().findViewById(R.id.volumeList);
        // A missing adapter is taken to mean the volume listing has not finished yet.
        await(() -> list.getAdapter() != null);
        return list;
    }

    private static String title(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row view for position from the adapter and reads its title, so the row
        // need not be on screen.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void volumesListTheInternalStorageTheCardAndMoreThatExpandsToTheOthers() throws InterruptedException {
        Wizard wizard = volumeStep();
        ListView list = volumeList(wizard);
        // Three rows: internal storage, the card and More. Clicking More keeps three rows but
        // turns the third into further entries, here one ending in cache.img. Back then restores
        // the More row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.internalStorage), title(list, 0));
        assertEquals(app.getString(R.string.externalStorage), title(list, 1));
        assertEquals(app.getString(R.string.list_more), title(list, 2));

        list.performItemClick(null, 2, 2);
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(title(list, 2).endsWith("cache.img"));

        wizard.getBackButton().performClick();
        idle();
        assertEquals(app.getString(R.string.list_more), title(list, 2));

        // Picking internal storage moves on to step 9, the scan-type choice.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(9, wizard.getPos());
        assertEquals(app.getString(R.string.wizardTitleScanType), shown(wizard.getSteps().get(9).getTitleTextView()));
    }

    @Test
    public void withNoVolumeOrAnUnreadableMountTableTheStorageErrorStepShows() throws InterruptedException {
        String mounts = System.getProperty("undelete.mounts");
        // Two tables are tried: a no-images file next to the configured one, and a path that does
        // not exist. Both must end on step 13, and the assert message names the table that failed.
        for (String table : new String[]{new java.io.File(mounts).getParent() + "/no-images", "/nonexistent/mounts"}) {
            System.setProperty("undelete.mounts", table);
            try {
                Wizard wizard = volumeStep();
                // The listing reports the error, so the test waits until the wizard leaves the
                // volume step.
                await(() -> wizard.getPos() != 7);
                assertEquals(table, 13, wizard.getPos());
                CharSequence text = shown(wizard.getSteps().get(13).getTextView());
                assertTrue(text.toString().startsWith(app.getString(R.string.wizardStorageErrorText)));
                // The error text carries an ErrorLinkSpan. Clicking it starts a chooser whose
                // wrapped send intent has the error code as its subject.
                ErrorLinkSpan[] report = ((android.text.Spanned) text).getSpans(0, text.length(), ErrorLinkSpan.class);
                report[0].onClick(wizard);
                Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("ERROR_ON_ENUMERATE", send.getStringExtra(Intent.EXTRA_SUBJECT));
                // The last step's Finish closes the wizard.
                assertEquals(app.getString(R.string.wizardFinish), wizard.getNextButton().getText().toString());
                // Touches.tap sends down and up through the root view, so the button's own touch
                // handling decides whether the click happens.
                Touches.tap(wizard.getNextButton());
                assertTrue(((WizardActivity) wizard.getContext()).isFinishing());
            } finally {
                // Reset even when an assertion fails, since later tests read the same property.
                System.setProperty("undelete.mounts", mounts);
            }
        }
    }

    @Test
    public void eachStepShowsItsTitleAndTextAlsoAfterBack() throws InterruptedException {
        Wizard wizard = volumeStep();
        ListView list = volumeList(wizard);
        idle();
        assertEquals(app.getString(R.string.wizardStorageSelectText), shown(wizard.getSteps().get(7).getTextView()));
        // Tapping the first volume row and then deepScan reaches step 10. Back must return to 9
        // with both its title and its text shown.
        Touches.tap(list.getChildAt(0));
        idle();
        Touches.tap(wizard.findViewById(R.id.deepScan));
        idle();
        assertEquals(10, wizard.getPos());
        Touches.tap(wizard.getBackButton());
        idle();
        assertEquals(9, wizard.getPos());
        assertEquals(app.getString(R.string.wizardTitleScanType), shown(wizard.getSteps().get(9).getTitleTextView()));
        assertEquals(app.getString(R.string.wizardScanType), shown(wizard.getSteps().get(9).getTextView()));
    }

    @Test
    public void restoreAppDataListsTheSupportedAppsWithTheirDataUnderTheDataRoot() throws InterruptedException {
        // Sets the root that app data directories are resolved under; clearProperty in finally
        // removes it for other tests.
        System.setProperty("undelete.dataRoot", "/device/data");
        try {
            AppSettings.instance.setRootRequested(true);
            WizardActivity activity = launch();
            Wizard wizard = (Wizard) activity.findViewById(R.id.wizard);
            activity.findViewById(R.id.restoreAppData).performClick();
            idle();
            assertEquals(6, wizard.getPos());
            ListView apps = wizard.getSteps().get(6).getContentView().findViewById(R.id.appList);
            await(() -> apps.getAdapter() != null);
            // Four supported apps are listed. Row 1 is SMS, whose data dir is the telephony
            // provider's package name under the data root.
            assertEquals(4, apps.getAdapter().getCount());
            assertEquals(app.getString(R.string.appSms), title(apps, 1));
            assertEquals("/device/data/com.android.providers.telephony",
                    ((fennevio.apps.undelete.storage.apps.data.AppDataItem) apps.getAdapter().getItem(1)).getDataDir());
        } finally {
            System.clearProperty("undelete.dataRoot");
        }
    }
}
