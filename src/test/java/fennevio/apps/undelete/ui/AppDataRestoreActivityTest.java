/*
 * Runs the app-data restore flow under Robolectric. The wizard's restore-app-data step lists apps,
 * and a row starts AppDataRestoreActivity. The restore fragment's action mode then selects all
 * rows and saves them. A save goes to an HTML page passed to HtmlPreviewActivity, or into the SMS
 * or call-log provider, whose inserts the shadow content resolver records. Each test first points
 * undelete.dataRoot at the data folder beside the mount table and clears it afterwards.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.wizard.Wizard;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.IntentKeys;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.views.recycler.superrecyclerview.SuperRecyclerView;

@RunWith(RobolectricTestRunner.class)
public class AppDataRestoreActivityTest {
    @Before
    public void deviceData() {
        // The data folder lies beside the mount table named by undelete.mounts, like the images
        // the other tests use.
        System.setProperty("undelete.dataRoot", new File(new File(System.getProperty("undelete.mounts")).getParentFile(), "data").getPath());
        AppSettings.instance.setRootRequested(true);
    }

    @After
    public void systemData() {
        // Removes the property after each test so it does not carry into the next one.
        System.clearProperty("undelete.dataRoot");
    }

    /**
     * Polls up to 600 times. Each round sleeps 50 ms for background threads, then advances the
     * paused main looper by 500 ms so posted UI work runs. That is about 30 s of wall time before
     * the final assert fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Restore app data, then the app at the given row: its screen, as the wizard starts it. */
    private static AppDataRestoreActivity open(int app) throws InterruptedException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The wizard is started from the package's launch intent, as on a phone.
        WizardActivity wizardActivity = Robolectric.buildActivity(WizardActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        wizardActivity.findViewById(R.id.restoreAppData).performClick();
        Wizard wizard = (Wizard) wizardActivity.findViewById(R.id.wizard);
        // Step index 6 holds the app list for this flow, so the lookup depends on the wizard's
        // step order.
        ListView apps = wizard.getSteps().get(6).getContentView().findViewById(R.id.appList);
        // The app list is filled later, so the click waits until the list has an adapter.
        await(() -> apps.getAdapter() != null);
        // The view is null, and the position and id are both the app's row.
        apps.performItemClick(null, app, app);
        // Takes the activity the wizard started, consuming it, and checks that it targets
        // AppDataRestoreActivity before building it.
        Intent intent = shadowOf(wizardActivity).getNextStartedActivity();
        assertEquals(AppDataRestoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppDataRestoreActivity.class, intent).setup().get();
    }

    /** Checks the first row (a conversation's box, or a call), selects all, then presses save. */
    private static void saveAll(AppDataRestoreActivity screen, int count, boolean conversations) throws Exception {
        RecyclerView rows = ((SuperRecyclerView) screen.findViewById(R.id.itemsView)).getRecyclerView();
        // Waits until the adapter holds exactly count items and at least one row view is laid out,
        // so getChildAt(0) exists.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count && rows.getChildCount() > 0);
        android.view.View row = rows.getChildAt(0);
        (conversations ? row.findViewById(R.id.selectCheck) : row).performClick();
        // Runs the click's posted tasks so the first selection is in place before select-all.
        shadowOf(Looper.getMainLooper()).idle();
        actionMode(screen).getMenu().performIdentifierAction(R.id.menu_item_select_all, 0);
        save(screen);
    }

    /** The action mode the restore fragment holds. */
    private static android.support.v7.view.ActionMode actionMode(AppDataRestoreActivity screen) throws Exception {
        // The first fragment the manager holds is taken as the restore fragment.
        android.support.v4.app.Fragment fragment = screen.getSupportFragmentManager().getFragments().get(0);
        Class<?> type = fragment.getClass();
        while (!java.util.Arrays.stream(type.getDeclaredMethods()).anyMatch(m -> m.getName().equals("getActionMode"))) type = type.getSuperclass();
        java.lang.reflect.Method mode = type.getDeclaredMethod("getActionMode");
        // Forces access so a non-public getActionMode can be invoked.
        mode.setAccessible(true);
        return (android.support.v7.view.ActionMode) mode.invoke(fragment);
    }

    /** Presses the open action mode's save. */
    private static void save(AppDataRestoreActivity screen) throws Exception {
        // idle() runs the save's posted work, so the chooser fragment is attached before choose
        // looks it up by tag.
        actionMode(screen).getMenu().performIdentifierAction(R.id.menu_item_save_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks one of the save choices (a file, or the phone's own store). */
    private static void choose(AppDataRestoreActivity screen, String tag, String key) {
        tiny.lib.misc.app.ExPreferenceDialogFragment chooser = (tiny.lib.misc.app.ExPreferenceDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        android.preference.Preference choice = chooser.getPreferenceScreen().findPreference(key);
        // Calls the preference's click listener directly, as a tap on that choice would.
        choice.getOnPreferenceClickListener().onPreferenceClick(choice);
    }

    /** The page the export wrote, which HtmlPreviewActivity opens. */
    private static String savedPage() throws Exception {
        // Waits for any activity start on the application, then consumes it. It must target
        // HtmlPreviewActivity and carry the page's file path, which is read as UTF-8.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HtmlPreviewActivity.class.getName(), page.getComponent().getClassName());
        return new String(Files.readAllBytes(new File(page.getStringExtra(IntentKeys.Extras.getFilePath())).toPath()), "UTF-8");
    }

    /** Selects every row, saves them as a page (through the chooser with the given tag, if the app has one), and gives the page. */
    private static String saveAsPage(AppDataRestoreActivity screen, int rows, boolean conversations, String chooser) throws Exception {
        saveAll(screen, rows, conversations);
        // A null tag means the app has no chooser and its save goes straight to a page.
        if (chooser != null) choose(screen, chooser, "prefItemRestoreToFile");
        return savedPage();
    }

    /** Saves the selection again, into the phone's own store, and gives what went into it. */
    private static java.util.List<android.content.ContentValues> restoreIntoPhone(AppDataRestoreActivity screen, String chooser, int rows,
                                                                                    android.net.Uri store) throws Exception {
        // The rows are still selected after the page export, so save opens the chooser again.
        save(screen);
        choose(screen, chooser, "prefItemRestoreToSystemLog");
        // Waits until exactly rows inserts are recorded. Each must target store, and their values
        // are collected in insert order.
        await(() -> shadowOf(screen.getContentResolver()).getInsertStatements().size() == rows);
        java.util.List<android.content.ContentValues> inserted = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert : shadowOf(screen.getContentResolver()).getInsertStatements()) {
            assertEquals(store, insert.getUri());
            inserted.add(insert.getContentValues());
        }
        return inserted;
    }

    @Test
    public void deletedSmsComeBackAndAreSavedAsAPageOrIntoTheSmsStore() throws Exception {
        // Row 1 of the app list is the SMS app.
        AppDataRestoreActivity screen = open(1);
        // One conversation per number, one of them with only deleted messages.
        String html = saveAsPage(screen, 3, true, "SmsExportSelectFragment");
        // The deleted messages (one with a rowid above 16383) with their numbers, beside the live ones.
        for (String text : new String[]{"The code is 4711", "Delete this one", "See you at noon", "+15550101", "+15550102"})
            assertTrue(text, html.contains(text));
        // The page must show the date of the timestamp 1700000120000 ms, formatted by DateUtils
        // with FORMAT_SHOW_DATE in the test's locale.
        assertTrue(html.contains(android.text.format.DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), 1700000120000L,
                android.text.format.DateUtils.FORMAT_SHOW_DATE)));

        java.util.List<String> bodies = new java.util.ArrayList<>();
        // Five inserts into the SMS provider, one for each selected message. The deleted messages
        // must be among them.
        for (android.content.ContentValues sms : restoreIntoPhone(screen, "SmsExportSelectFragment", 5, android.provider.Telephony.Sms.CONTENT_URI))
            bodies.add(sms.getAsString("body"));
        assertTrue(bodies.toString(), bodies.contains("The code is 4711") && bodies.contains("Delete this one"));
    }

    @Test
    public void deletedCallsComeBackAndAreSavedAsAPageOrIntoTheCallLog() throws Exception {
        // Row 0 of the app list is the call app.
        AppDataRestoreActivity screen = open(0);
        // Without full access the export asks first; the rewarded video opens it.
        saveAll(screen, 4, false);
        // The choice to save to a file is made before the unlock dialog appears, and the positive
        // button then carries the export through to the page.
        choose(screen, "ExportSelectFragment", "prefItemRestoreToFile");
        android.app.AlertDialog unlock = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.message_unlock_app_data_features_restore), shadowOf(unlock).getMessage().toString());
        unlock.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String html = savedPage();
        // The deleted calls (one with a rowid above 16383) beside the others, with their kind and length.
        for (String number : new String[]{"0100", "0101", "0102", "0103"}) assertTrue(html, html.contains(number));
        // The incoming-call label formatted with the length 02:05.
        assertTrue(html.contains(screen.getString(R.string.item_call_incoming, "02:05")));
        // Restoring into the call log expects four inserts, all into CallLog.Calls.CONTENT_URI.
        // Their values are not examined further.
        restoreIntoPhone(screen, "ExportSelectFragment", 4, android.provider.CallLog.Calls.CONTENT_URI);
    }

    @Test
    public void whatsAppAndViberMessagesComeBackDeletedOnesIncluded() throws Exception {
        // deleted[app − 2] is the deleted text expected for the app at that row: the first for row
        // 2 and the second for row 3.
        String[] deleted = {"Secret plan", "Gone message"};
        for (int app = 2; app <= 3; app++) {
            AppDataRestoreActivity screen = open(app);
            // These apps have no chooser and two conversations each. The page must contain that
            // app's deleted message.
            String html = saveAsPage(screen, 2, true, null);
            assertTrue(html, html.contains(deleted[app - 2]));
        }
    }
}
