/*
 * Runs the scan screen end to end under Robolectric. Most tests walk WizardActivity from its
 * launch intent through a restore or shred choice, a volume (row 0 the internal ext2 image, row 1
 * the card) and a scan type, then build ScanActivity from the intent the wizard started.
 * FileRecoveryManager's singleton holds the results, and getResultMap().get(category).getFirst()
 * gives a category's sorted list, with 0 for all files. The tests wait on those lists and on the
 * progress panel emptying, then cover tabs, selection, filters, sorting, saving, uploads, leaving
 * mid-scan, previews, sharing and shredding. Settings and test purchases are shared singletons, so
 * tests reset them in finally blocks or in the @After method.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.ui.base.wizard.Wizard;
import fennevio.apps.undelete.ui.fragments.FiltersFragment;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileRecoveryManager;
import fennevio.apps.undelete.util.UndeleteService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /** The folder chooser remembers its folder, which lies in the test's own external storage. */
    @After
    public void forgetTheFolder() {
        // Without this, a folder set by one test, such as the unwritable one, would carry into
        // later tests' saves.
        AppSettings.instance.setSearchQuery(null);
    }

    /**
     * Advances the paused main looper by 500 ms, running the tasks posted for that window, delayed
     * ones included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Up to 600 rounds, each a real 50 ms sleep for worker threads followed by idle(). That is
     * about 30 s of wall time before the final assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Restore files, the internal storage (the ext2 image), then "journal scan" on the scan-type step. */
    private static ScanActivity startJournalScan() throws InterruptedException {
        WizardActivity wizardActivity = scanTypeStep(0);
        // The journal-scan button is on the scan-type step that the volume click led to. Clicking
        // it starts ScanActivity, which is taken next.
        wizardActivity.findViewById(R.id.journalScan).performClick();
        return startScan(wizardActivity);
    }

    private static ScanActivity startScan(WizardActivity wizardActivity) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller reads them.
        return Robolectric.buildActivity(ScanActivity.class, scanIntent(wizardActivity)).setup().get();
    }

    private static Intent scanIntent(WizardActivity wizardActivity) {
        // Consumes the next activity the wizard started and checks that it targets ScanActivity. A
        // second call would see the start after this one.
        Intent intent = shadowOf(wizardActivity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Restore files, then the volume at the given row, which leads to the scan-type step. */
    private static WizardActivity scanTypeStep(int volume) throws InterruptedException {
        // Step index 7 holds the volume list of the restore-files flow. The shred flow uses step
        // 8.
        return volumeChosen(R.id.restoreFiles, 7, volume);
    }

    /** The restore type with the given button, then the volume at the given row of the step at pos. */
    private static WizardActivity volumeChosen(int restoreType, int pos, int volume) throws InterruptedException {
        AppSettings.instance.setRootRequested(true);
        android.content.Context app = RuntimeEnvironment.getApplication();
        WizardActivity wizardActivity = Robolectric.buildActivity(WizardActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Runs the launch's posted tasks before the restore-type button is clicked.
        idle();
        Wizard wizard = (Wizard) wizardActivity.findViewById(R.id.wizard);
        wizardActivity.findViewById(restoreType).performClick();
        // Lets the wizard move to the volume step before its list is read.
        idle();
        ListView volumes = wizard.getSteps().get(pos).getContentView().findViewById(R.id.volumeList);
        // The volume list fills later, so the click waits until at least one volume is in the
        // adapter.
        await(() -> volumes.getAdapter() != null && volumes.getAdapter().getCount() > 0);
        // The view is null, and the position and id are both the volume row.
        volumes.performItemClick(null, volume, volume);
        idle();
        return wizardActivity;
    }

    @Test
    public void theJournalScanListsTheDeletedFilesInTabsByCategory() throws InterruptedException {
        ScanActivity scan = startJournalScan();
        // Waits until category 0 holds six files and the progress panel is empty.
        awaitScanned(scan, 6);

        ViewPager pager = (ViewPager) scan.findViewById(R.id.pager);
        // Each tab shows its category and, once it has files, their count.
        int[] tabs = {R.string.tab_all, R.string.tab_images, R.string.tab_video, R.string.tab_audio, R.string.tab_archives, R.string.tab_documents, R.string.tab_books};
        // The digits expected in each title, in tab order. Books has none, so its title must
        // contain no digit at all.
        String[] counts = {"6", "2", "1", "1", "1", "1", ""};
        assertEquals(tabs.length, pager.getAdapter().getCount());
        for (int i = 0; i < tabs.length; i++) {
            String title = pager.getAdapter().getPageTitle(i).toString();
            assertTrue(title, title.contains(scan.getString(tabs[i])));
            // replaceAll strips every non-digit, so a title carrying the count 2 yields "2", and
            // one with no count yields "".
            assertEquals(title, counts[i], title.replaceAll("\\D", ""));
        }

        // Page 3 is the audio tab, the fourth entry of tabs.
        pager.setCurrentItem(3);
        idle();
        // The current tab's title shows whole, and the others stand beside it without overlapping,
        // also in a row narrower than all the titles together (here text measures a pixel a letter).
        View header = scan.findViewById(R.id.pagerHeader);
        // Sums the titles' lengths. At one pixel per letter, a header this wide fits the letters
        // alone and leaves no room for the gaps between titles.
        int letters = 0;
        for (int i = 0; i < tabs.length; i++) letters += pager.getAdapter().getPageTitle(i).length();
        // Lays the header out at that width, keeping its current height.
        header.layout(0, 0, letters, header.getHeight());
        java.util.List<float[]> titles = new java.util.ArrayList<>();
        // Draws the header onto a Canvas that records each title's start and end x instead of
        // painting. Only this four-argument drawText overload is captured.
        header.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(header.getWidth(), header.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                titles.add(new float[]{x, x + paint.measureText(text)});
            }
        });
        // One drawn title per tab, in drawing order.
        assertEquals(tabs.length, titles.size());
        // The current tab, index 3, must lie wholly inside the header.
        assertTrue(titles.get(3)[0] >= 0 && titles.get(3)[1] <= header.getWidth());
        // Each title must end strictly before the next begins, so they run left to right without
        // touching.
        for (int i = 1; i < titles.size(); i++) assertTrue(titles.get(i - 1)[1] < titles.get(i)[0]);
        RecyclerView rows = null;
        for (android.support.v4.app.Fragment tab : scan.getSupportFragmentManager().getFragments())
            if (tab.getArguments().getInt("category") == 2) rows = (RecyclerView) tab.getView().findViewById(R.id.itemsView);
        // An effectively final copy, so the lambda can use it.
        RecyclerView audio = rows;
        await(() -> audio.getChildCount() == 1);
        View row = audio.getChildAt(0);
        assertEquals("lost_song.mp3", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // The size text must begin with the fileSizePrefix string.
        assertTrue(((TextView) row.findViewById(R.id.size)).getText().toString().startsWith(scan.getString(R.string.fileSizePrefix)));
        // The type's icon shows until the found file's thumbnail loads.
        assertTrue(((android.widget.ImageView) row.findViewById(R.id.image)).getDrawable() != null);
    }

    /** The list of the tab that shows the given category. */
    private static RecyclerView rowsOf(ScanActivity scan, int category) {
        for (android.support.v4.app.Fragment tab : scan.getSupportFragmentManager().getFragments())
            if (tab.getArguments().getInt("category") == category) return (RecyclerView) tab.getView().findViewById(R.id.itemsView);
        throw new AssertionError(category);
    }

    @Test
    public void tappingARowSelectsItAndSelectAllTakesTheSameTypeOrTheWholeList() throws InterruptedException {
        ScanActivity scan = startJournalScan();
        awaitScanned(scan, 6);
        // Category 0 is the tab that lists every file.
        RecyclerView all = rowsOf(scan, 0);
        await(() -> all.getChildCount() > 0);
        View photo = null;
        for (int i = 0; i < all.getChildCount(); i++)
            if (((TextView) all.getChildAt(i).findViewById(R.id.name)).getText().toString().endsWith(".jpg")) photo = all.getChildAt(i);
        // The tap must both check the row and open the action mode.
        Touches.tap(photo);
        idle();
        assertTrue(scan.getActionMode() != null);
        // The row shows that it is checked.
        assertTrue(((android.widget.Checkable) photo).isChecked());
        // The checked background's current state must be a ColorDrawable with row_checked's color.
        // Any other drawable fails the cast.
        assertEquals(scan.getResources().getColor(R.color.row_checked), ((android.graphics.drawable.ColorDrawable) photo.getBackground().getCurrent()).getColor());
        // The action mode's title is cab_selected formatted with the count "1".
        assertEquals(scan.getString(R.string.cab_selected, "1"), scan.getActionMode().getTitle().toString());

        // The same type leaves the PNG, an image too, and everything else; all takes the six.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ShadowAlertDialog.reset();
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_select_all, 0);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            idle();
            assertEquals(scan.getString(R.string.cab_selected, button == DialogInterface.BUTTON_NEGATIVE ? "1" : "6"), scan.getActionMode().getTitle().toString());
        }
    }

    @Test
    public void theSizeFilterHidesSmallerFilesAndIsKept() throws InterruptedException {
        ScanActivity scan = startJournalScan();
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        awaitScanned(scan, 6);
        int large = 0;
        // Counts the results of 1024 bytes or more. The check after the loop needs some but not
        // all of them large, so the filter visibly drops files.
        for (int i = 0; i < 6; i++) if (manager.getResultMap().get(0).getFirst().get(i).getSize() >= 1024) large++;
        assertTrue(large > 0 && large < 6);

        // "1k" is applied first and "abc" second. The second clears the limit, so the list returns
        // to six files.
        for (String limit : new String[]{"1k", "abc"}) {
            android.preference.EditTextPreference size = filterBySize(scan, limit).getPrefSizeFilterLowerLimit();
            // "1k" is 1024 bytes; "abc" holds no digits, so no limit.
            assertEquals(limit.equals("1k") ? 1024 : 0, AppSettings.instance.getSizeLowerLimit());
            // With the 1k limit only the large files remain in category 0.
            assertEquals(limit.equals("1k") ? large : 6, manager.getResultMap().get(0).getFirst().size());
            // The summary must end with "none" exactly for "abc". The first argument names the
            // case in a failure message.
            assertEquals(limit, limit.equals("abc"), size.getSummary().toString().endsWith(scan.getString(R.string.current_size_limit, scan.getString(R.string.none))));
        }
    }

    /** Opens the filters, types the size limit and closes them. */
    private static FiltersFragment filterBySize(ScanActivity scan, String limit) {
        // Opens the filters from the menu. idle() lets the fragment attach before it is found by
        // its tag.
        shadowOf(scan).clickMenuItem(R.id.menu_item_filters);
        idle();
        FiltersFragment filters = (FiltersFragment) scan.getSupportFragmentManager().findFragmentByTag(FiltersFragment.Companion.getTag());
        android.preference.EditTextPreference size = filters.getPrefSizeFilterLowerLimit();
        // Calls the change listener directly with the typed text, as the preference would on OK.
        // The listener's parsing decides the limit that ends up in the settings.
        size.getOnPreferenceChangeListener().onPreferenceChange(size, limit);
        // Closes the filters and runs the posted tasks before callers check the lists.
        filters.dismiss();
        idle();
        return filters;
    }

    @Test
    public void aSizeLimitTypedIntoADeepScansFiltersHidesTheSmallerFiles() throws InterruptedException {
        ScanActivity scan = deepScanOfTheCard(FileType.JPG, FileType.PDF);
        // Two files carved, one JPEG and one PDF.
        awaitScanned(scan, 2);
        android.support.v7.util.SortedList<fennevio.apps.undelete.storage.StorageEntry> all = FileRecoveryManager.getInstance().getResultMap().get(0).getFirst();
        // The larger of the two sizes becomes the limit, so only the larger file stays. For sizes
        // 3000 and 9000 the limit is 9000.
        long larger = Math.max(all.get(0).getSize(), all.get(1).getSize());
        try {
            // A deep scan offers no hide-not-deleted filter.
            FiltersFragment filters = filterBySize(scan, String.valueOf(larger));
            // A deep scan's filter screen has no preference with this key.
            assertTrue(filters.getPreferenceScreen().findPreference("prefHideNotDeletedFiles") == null);
            assertEquals(1, all.size());
            assertEquals(larger, all.get(0).getSize());
        } finally {
            // Resets the shared limit even on failure, since it would hide files in later tests.
            AppSettings.instance.setSizeLowerLimit(0);
        }
    }

    @Test
    public void aDeepScannedSongShowsItsTagsAndItsDurationInSeconds() throws InterruptedException {
        ScanActivity scan = deepScanOfTheCard(FileType.MP3);
        // The MP3 is the only file this deep scan finds.
        awaitScanned(scan, 1);
        // 40 frames of 1152 samples at 44.1 kHz: one second.
        RecyclerView audio = rowsOf(scan, 2);
        // Category 2 is audio, and the row appears once the list lays out.
        await(() -> audio.getChildCount() == 1);
        // 40 × 1152 = 46080 samples, and 46080 / 44100 ≈ 1.04 s, which must show as 00:01.
        assertEquals(scan.getString(R.string.meta_key_duration) + ": 00:01", ((TextView) audio.getChildAt(0).findViewById(R.id.advanced)).getText().toString());
        // The host's media player plays what it is given.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // The MP3's preview writes its tags into the textOverflow view once they are read.
        TextView tags = (TextView) preview(scan, FileType.MP3).findViewById(R.id.textOverflow);
        await(() -> tags.getText().length() > 0);
        for (String line : new String[]{"Title: Lost song", "Artist: The Band", "Duration: 00:01"})
            assertTrue(tags.getText().toString(), tags.getText().toString().contains(line));
    }

    @Test
    public void leavingAFinishedScanWithBackClosesItsVolumeAndASecondScanRuns() throws InterruptedException {
        WizardActivity wizardActivity = scanTypeStep(0);
        wizardActivity.findViewById(R.id.journalScan).performClick();
        // The controller is kept so the first screen can be paused, stopped and destroyed later.
        org.robolectric.android.controller.ActivityController<ScanActivity> first = Robolectric.buildActivity(ScanActivity.class, scanIntent(wizardActivity)).setup();
        awaitScanned(first.get(), 6);
        // Two presses leave; the results go once the volume is closed, and the screen is destroyed.
        first.get().onBackPressed();
        first.get().onBackPressed();
        await(() -> FileRecoveryManager.getInstance().getResultMap().get(0).getFirst().size() == 0);
        // The first screen is torn down before a second journal scan must again find six files.
        first.pause().stop().destroy();
        awaitScanned(startJournalScan(), 6);
    }

    @Test
    public void theMenuOffersPurchaseWithoutFullAccessAndOpensAboutTipsAndSendsTheLog() throws InterruptedException {
        ScanActivity scan = startJournalScan();
        // RoboMenu gives the activity a menu to fill. Its own create and prepare callbacks decide
        // what is visible.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(scan);
        scan.onCreateOptionsMenu(menu);
        scan.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_purchase).isVisible());

        shadowOf(scan).clickMenuItem(R.id.menu_item_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        shadowOf(scan).clickMenuItem(R.id.menu_item_send_logs);
        // The started intent wraps the send intent in EXTRA_INTENT, and that inner intent must be
        // ACTION_SEND.
        Intent send = shadowOf(scan).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        shadowOf(scan).clickMenuItem(R.id.menu_item_tips);
        // Tips shows a dialog whose message is helpScanInterfaceScreen.
        assertEquals(scan.getString(R.string.helpScanInterfaceScreen), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Billing answers unpaid: the purchase item stays.
        shadowOf(scan).clickMenuItem(R.id.menu_item_purchase);
        idle();
        // The menu is prepared again after the purchase attempt, and the item must still be
        // visible.
        scan.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_purchase).isVisible());
        // Waits for the progress panel to empty, so the scan finishes before the test ends.
        await(() -> progressGone(scan));
    }

    /** Waits until the scan has filed count files and taken its progress panel down. */
    private static void awaitScanned(ScanActivity scan, int count) throws InterruptedException {
        // Both must hold at the same time: exactly count files in category 0 and an empty progress
        // panel.
        await(() -> FileRecoveryManager.getInstance().getResultMap().get(0).getFirst().size() == count && progressGone(scan));
    }

    private static boolean progressGone(ScanActivity scan) {
        // Zero children in the progress GrowingLayout means no progress view is shown.
        return ((GrowingLayout) scan.findViewById(R.id.progress)).getChildCount() == 0;
    }

    @Test
    public void savingSelectedFilesAfterTheRewardedVideoRestoresTheirBytesIntoTheChosenFolder() throws Exception {
        ScanActivity scan = startJournalScan();
        pickThreeSmallFiles(scan);
        // No purchase is marked, so save first shows the unlock dialog.
        scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save, 0);
        // The unlock dialog: watching the video unlocks this restore.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button unlocks through the video. The history is then reset so chooseFolder
        // waits for a new dialog, not this one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        // The folder chooser opens at the app's folder on external storage (after the video, whose
        // loading may show a progress dialog first); OK restores there.
        java.io.File folder = chooseFolder();
        // Three restored files and no progress panel mean the restore has finished.
        await(() -> folder.list() != null && folder.list().length == 3 && progressGone(scan));
        for (String name : folder.list()) {
            // Each restored file must equal its source under ext2-root/.
            assertArrayEquals(name, original(name), java.nio.file.Files.readAllBytes(new java.io.File(folder, name).toPath()));
            // The restored file is the app's alone.
            assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(new java.io.File(folder, name).toPath())));
        }
        // The folder's "rwx------" is mode 700: only the owner may list, enter or write it.
        assertEquals("rwx------", java.nio.file.attribute.PosixFilePermissions.toString(java.nio.file.Files.getPosixFilePermissions(folder.toPath())));

        // Tapping the toast opens the folder, where a subfolder opens in place and Back returns.
        toast(scan, R.string.toast_text_restore_success_multiple).performClick();
        Intent browse = shadowOf(scan).getNextStartedActivity();
        assertEquals(FSListActivity.class.getName(), browse.getComponent().getClassName());
        // A subfolder with one file is added before the browser opens, which gives four rows:
        // older plus the three restored files.
        new java.io.File(folder, "older").mkdir();
        java.nio.file.Files.write(new java.io.File(folder, "older/old.txt").toPath(), new byte[1]);
        org.robolectric.android.controller.ActivityController<FSListActivity> browser = Robolectric.buildActivity(FSListActivity.class, browse).setup();
        FSListActivity list = browser.get();
        ListView rows = list.getListView();
        await(() -> rows.getAdapter().getCount() == 4);
        assertEquals("older", ((FSListActivity.FileItem) rows.getAdapter().getItem(0)).getFile().getName());
        // Each row has a stable id of its own.
        java.util.Set<Long> ids = new java.util.HashSet<>();
        // Four rows must give four distinct ids.
        for (int i = 0; i < 4; i++) ids.add(rows.getAdapter().getItemId(i));
        assertEquals(4, ids.size());
        // The restored photo's row shows its thumbnail once loaded.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString().endsWith(".jpg")) {
                android.widget.ImageView thumbnail = (android.widget.ImageView) rows.getChildAt(i).findViewById(R.id.image);
                // Each .jpg row's image view must end up holding a BitmapDrawable, the loaded
                // thumbnail.
                await(() -> thumbnail.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
            }
        // Row 0, older, opens in place: one row, and a directory ending in /older.
        rows.performItemClick(null, 0, 0);
        await(() -> rows.getAdapter().getCount() == 1 && list.getDirectory().endsWith("/older"));
        // Back returns to the four rows without finishing the activity.
        list.onBackPressed();
        await(() -> rows.getAdapter().getCount() == 4);
        assertTrue(!list.isFinishing());

        // A file opens in a viewer, through the FileProvider.
        rows.performItemClick(null, 1, 1);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fennevio.apps.undelete.restored.files.provider", view.getData().getAuthority());

        // A rotation keeps the folder shown.
        FSListActivity rotated = browser.recreate().get();
        assertTrue(!rotated.isFinishing());
        assertEquals(list.getDirectory(), rotated.getDirectory());
    }

    /** Selects three of the journal scan's smaller files (the video is 10 MB) and gives their names. */
    private static java.util.List<String> pickThreeSmallFiles(ScanActivity scan) throws InterruptedException {
        awaitScanned(scan, 6);
        RecyclerView all = rowsOf(scan, 0);
        // The loop below needs at least four rows laid out. With at most one .mp4 among them, that
        // guarantees three others.
        await(() -> all.getChildCount() >= 4);
        java.util.List<String> names = new java.util.ArrayList<>();
        // Walks the laid-out rows from the top and stops after the third pick. The first click
        // opens the action mode, and later ones add to it.
        for (int i = 0; names.size() < 3; i++) {
            View row = all.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            if (name.endsWith(".mp4")) continue;
            row.performClick();
            idle();
            names.add(name);
        }
        idle();
        return names;
    }

    /** Signs in through AuthActivity, as the sync worker asks: the account chooser's pick, or Dropbox's sign-in. */
    private static android.content.ContextWrapper signIn() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Waits for the sync worker to start AuthActivity through the application, then consumes
        // that start.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent auth = shadowOf(app).getNextStartedActivity();
        assertEquals(tiny.lib.sync.AuthActivity.class.getName(), auth.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<tiny.lib.sync.AuthActivity> screen = Robolectric.buildActivity(tiny.lib.sync.AuthActivity.class, auth).setup();
        // Request code 1 is answered with an account name, delivered as the result of the intent
        // carried under "intent". Any other code takes the Dropbox path, where the screen is
        // paused and resumed.
        if (auth.getIntExtra("request_code", 0) == 1)
            shadowOf(screen.get()).receiveResult(auth.<Intent>getParcelableExtra("intent"), android.app.Activity.RESULT_OK,
                    new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        else
            screen.pause().resume();
        return screen.get();
    }

    /** The uploaded file of the given name under the replacement's root, in the folder the app builds for the scanned volume. */
    private static java.io.File uploaded(CloudReplacement cloud, String appFolder, ScanActivity scan, String name) {
        // Under the server root: the app folder prefix ("Undeleter/" for Drive, "" for Dropbox),
        // the device model, the scanned volume's label, then the file name.
        return new java.io.File(cloud.root, appFolder + android.os.Build.MODEL + "/" + scan.getStorage().getLabel() + "/" + name);
    }

    private static byte[] original(String name) throws java.io.IOException {
        // The original bytes of a file in the ext2 image, read from ext2-root/ beside the mount
        // table.
        return java.nio.file.Files.readAllBytes(new java.io.File(new java.io.File(System.getProperty("undelete.mounts")).getParentFile(), "ext2-root/" + name).toPath());
    }

    /** Waits for the upload error and answers it with the given button. */
    private static void answerTheError(int message, int button) throws InterruptedException {
        // Matches only a showing dialog whose message is the given string.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals(RuntimeEnvironment.getApplication().getString(message)));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Resets the history before answering, so the next answerTheError waits for a new dialog.
        ShadowAlertDialog.reset();
        error.getButton(button).performClick();
    }

    @Test
    public void uploadingToGoogleDrivePutsTheFilesInTheAppsFolderAndARefusedOneIsRetriedThenSkipped() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Puts a com.google account on the shadow AccountManager for the sign-in to use.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("user@example.com", "com.google"));
        tiny.lib.billing.v3.BillingProcessor.get().markPurchasedForTest(app.getString(R.string.managedItemFull));
        ScanActivity scan = startJournalScan();
        java.util.List<String> names = pickThreeSmallFiles(scan);
        // The Drive server refuses the second picked file, named with --refuse.
        try (CloudReplacement drive = new CloudReplacement("drive", new java.io.File(app.getCacheDir(), "drive"), "--refuse", names.get(1))) {
            // The local server's base URL, with a scheme and a trailing slash. It is cleared in
            // finally.
            System.setProperty("undelete.drive", "http://127.0.0.1:" + drive.port + "/");
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_upload_gdrive, 0);
            signIn();
            // The first error is answered positive and the refused file fails again. The neutral
            // answer to the second error skips it, and the third file still uploads.
            answerTheError(tiny.lib.sync.ResourceIds.StringIds.errGDriveUploadFail, DialogInterface.BUTTON_POSITIVE);
            answerTheError(tiny.lib.sync.ResourceIds.StringIds.errGDriveUploadFail, DialogInterface.BUTTON_NEUTRAL);
            // The third file's presence marks the end of the uploads.
            await(() -> progressGone(scan) && uploaded(drive, "Undeleter/", scan, names.get(2)).exists());
            assertArrayEquals(original(names.get(0)), java.nio.file.Files.readAllBytes(uploaded(drive, "Undeleter/", scan, names.get(0)).toPath()));
            assertArrayEquals(original(names.get(2)), java.nio.file.Files.readAllBytes(uploaded(drive, "Undeleter/", scan, names.get(2)).toPath()));
            // The refused file must never reach the server's folder.
            assertTrue(!uploaded(drive, "Undeleter/", scan, names.get(1)).exists());
        } finally {
            System.clearProperty("undelete.drive");
            tiny.lib.billing.v3.BillingProcessor.get().clearPurchasesForTest();
        }
    }

    @Test
    public void uploadingToDropboxPutsTheFilesUnderTheDevicesPathAndAbortStopsAtARefusedOne() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        tiny.lib.billing.v3.BillingProcessor.get().markPurchasedForTest(app.getString(R.string.managedItemFull));
        ScanActivity scan = startJournalScan();
        java.util.List<String> names = pickThreeSmallFiles(scan);
        // The replacement keeps the first file and refuses the others.
        try (CloudReplacement dropbox = new CloudReplacement("dropbox", new java.io.File(app.getCacheDir(), "dropbox"), "--refuse-after", "1")) {
            // Host and port only, without a scheme.
            System.setProperty("undelete.dropbox", "127.0.0.1:" + dropbox.port);
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_upload_dropbox, 0);
            signIn();
            // The negative answer aborts the upload at the first refused file.
            answerTheError(tiny.lib.sync.ResourceIds.StringIds.errDropboxServerException, DialogInterface.BUTTON_NEGATIVE);
            await(() -> progressGone(scan));
            java.util.List<String> kept = new java.util.ArrayList<>();
            for (String name : names)
                if (uploaded(dropbox, "", scan, name).exists()) {
                    assertArrayEquals(original(name), java.nio.file.Files.readAllBytes(uploaded(dropbox, "", scan, name).toPath()));
                    kept.add(name);
                }
            // Only the first file was accepted, so exactly one file is kept, and its bytes match.
            assertEquals(1, kept.size());
        } finally {
            System.clearProperty("undelete.dropbox");
            tiny.lib.billing.v3.BillingProcessor.get().clearPurchasesForTest();
        }
    }

    /** Waits for the folder chooser, titled with its folder, and picks that folder. */
    private static java.io.File chooseFolder() throws InterruptedException {
        // The chooser is a showing dialog whose title starts with "/", the path of its folder. Its
        // positive button restores there.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("/"));
        java.io.File folder = new java.io.File(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return folder;
    }

    /** The action toast now shown with the given text. */
    private static View toast(android.app.Activity activity, int text) throws InterruptedException {
        String expected = activity.getString(text);
        // A one-slot array lets the lambda hand back the view it finds.
        View[] found = new View[1];
        await(() -> {
            // Scans the views held by the shadow window manager and keeps the last TextView whose
            // text matches.
            for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager())).getViews())
                if (v instanceof TextView && expected.equals(((TextView) v).getText().toString())) found[0] = v;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void savingFromThePreviewAfterTheRewardedVideoRestoresTheFile() throws Exception {
        ScanActivity scan = startJournalScan();
        awaitScanned(scan, 6);
        // Builds PreviewActivity for the first scanned PDF.
        PreviewActivity preview = preview(scan, FileType.PDF);
        shadowOf(preview).clickMenuItem(R.id.menu_item_save);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Without a purchase, save asks to unlock first. The positive button goes on to the folder
        // chooser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        // The saved file is the chosen folder plus the previewed entry's file name.
        java.io.File saved = new java.io.File(chooseFolder(), PreviewActivity.getCurrentFile(preview).getFileName());
        toast(preview, R.string.toast_text_restore_success);
        assertArrayEquals(original("annual_report.pdf"), java.nio.file.Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void afterAPurchaseSavingAsksOnlyForTheFolderAndOneThatCannotBeWrittenReportsAnError() throws Exception {
        // A plain file named blocker. blocker/folder cannot be created under a file, so the
        // restore must fail.
        java.io.File blocker = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "blocker");
        java.nio.file.Files.write(blocker.toPath(), new byte[1]);
        // Sets blocker/folder as the folder the chooser remembers.
        AppSettings.instance.setSearchQuery(new java.io.File(blocker, "folder").getPath());
        tiny.lib.billing.v3.BillingProcessor.get().markPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull));
        try {
            ScanActivity scan = startJournalScan();
            awaitScanned(scan, 6);
            RecyclerView all = rowsOf(scan, 0);
            await(() -> all.getChildCount() > 0);
            all.getChildAt(0).performClick();
            idle();
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_save, 0);
            // The first dialog is the folder chooser, at the remembered folder.
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // With the purchase no unlock dialog appears. The first dialog is the chooser, opened
            // at blocker/folder.
            assertEquals(blocker.getPath() + "/folder", chooseFolder().getPath());
            // The failure must show the multiple-restore error toast.
            toast(scan, R.string.toast_text_restore_error_multiple);
        } finally {
            tiny.lib.billing.v3.BillingProcessor.get().clearPurchasesForTest();
        }
    }

    @Test
    public void sortingBySizeDescendingIsKeptAndResortsTheLists() throws InterruptedException {
        ScanActivity scan = startJournalScan();
        awaitScanned(scan, 6);
        shadowOf(scan).clickMenuItem(R.id.menu_item_sort);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second sort choice and confirms it. The settings then hold sort group 1.
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, AppSettings.instance.getSortGroup());
        android.support.v7.util.SortedList<fennevio.apps.undelete.storage.StorageEntry> all = FileRecoveryManager.getInstance().getResultMap().get(0).getFirst();
        // The largest file, the video, comes first.
        assertEquals("holiday_video.mp4", all.get(0).getName());
        // Each size is at least the next one, so the list is in descending order.
        for (int i = 1; i < all.size(); i++) assertTrue(all.get(i - 1).getSize() >= all.get(i).getSize());
        // Puts the shared sort group and order back to 0 for later tests.
        AppSettings.instance.setSortGroup(0);
        AppSettings.instance.setSortOrder(0);
    }

    @Test
    public void abortingInMidScanAsksFirstThenStopsTheScanAndKeepsWhatItFound() throws InterruptedException {
        FileRecoveryManager manager = FileRecoveryManager.getInstance();
        ScanActivity scan;
        // The scan waits for the list while the activity starts, then finds the files and waits
        // for the main thread (not idled here) to file them: it is still running.
        synchronized (manager.getScanResultList()) {
            // The scan blocks while the test holds the list's monitor.
            scan = startJournalScan();
        }
        // Polls up to 200 times at 50 ms, about 10 s, for six raw entries. The main looper is not
        // advanced, so they are not yet filed.
        for (int i = 0; i < 200 && manager.getScanResultList().size() < 6; i++) Thread.sleep(50);
        // The progress panel is up while the scan runs (the scan posted it first).
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, ((GrowingLayout) scan.findViewById(R.id.progress)).getChildCount());
        // Back during a running scan asks to abort. The positive button confirms.
        scan.onBackPressed();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.getString(R.string.abortScan), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> progressGone(scan));
        // The six entries are filed after the stop and stay in category 0.
        assertEquals(6, manager.getResultMap().get(0).getFirst().size());
        // Neither retried nor reported as an error, and the results stay on screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == confirm);
        assertTrue(!scan.isFinishing());
    }

    /** Leaves a journal scan while it runs (it waits for the list the test holds), and gives the scan notification. */
    private static android.app.Notification leaveDuringTheScan(org.robolectric.android.controller.ActivityController<ScanActivity>[] screen)
            throws InterruptedException {
        WizardActivity wizardActivity = scanTypeStep(0);
        wizardActivity.findViewById(R.id.journalScan).performClick();
        // Starts and leaves the screen while holding the list's monitor, so the scan is still
        // running when onUserLeaveHint fires.
        synchronized (FileRecoveryManager.getInstance().getScanResultList()) {
            screen[0] = Robolectric.buildActivity(ScanActivity.class, scanIntent(wizardActivity)).setup();
            screen[0].get().onUserLeaveHint();
        }
        // Notification id 2 is the one checked as the scan notification. It must be on
        // ScanActivity's channel.
        android.app.Notification notification = shadowOf((android.app.NotificationManager) screen[0].get()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(ScanActivity.NOTIFY_CHANNEL, notification.getChannelId());
        return notification;
    }

    @Test
    public void leavingDuringAScanPausesItWithoutFullAccessAndItsResumeAsksToUnlockWhileFullAccessKeepsItGoing() throws InterruptedException {
        // A one-slot array lets the helper hand back the controller it built.
        org.robolectric.android.controller.ActivityController<ScanActivity>[] screen = new org.robolectric.android.controller.ActivityController[1];
        android.app.Notification paused = leaveDuringTheScan(screen);
        assertEquals(screen[0].get().getString(R.string.scan_paused), paused.extras.getString(android.app.Notification.EXTRA_TITLE));
        // The paused notification's first action carries a resume intent. Delivered without a
        // purchase, it asks to unlock background scanning.
        Intent resume = shadowOf(paused.actions[0].actionIntent).getSavedIntent();
        assertEquals(UndeleteService.ACTION_RESUME, resume.getAction());
        screen[0].newIntent(resume);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen[0].get().getString(R.string.message_unlock_background), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the full purchase, a second scan that is left keeps running: its first action is
        // pause, with ACTION_PAUSE.
        tiny.lib.billing.v3.BillingProcessor.get().markPurchasedForTest(RuntimeEnvironment.getApplication().getString(R.string.managedItemFull));
        try {
            android.app.Notification going = leaveDuringTheScan(screen);
            assertEquals(screen[0].get().getString(R.string.pause_scan), going.actions[0].title.toString());
            assertEquals(UndeleteService.ACTION_PAUSE, shadowOf(going.actions[0].actionIntent).getSavedIntent().getAction());
            awaitScanned(screen[0].get(), 6);
        } finally {
            tiny.lib.billing.v3.BillingProcessor.get().clearPurchasesForTest();
        }
    }

    @Test
    public void afterTheRewardedVideoLeavingAgainKeepsThisScanRunningWhileCancelChangesNothing() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<ScanActivity>[] screen = new org.robolectric.android.controller.ActivityController[1];
        android.app.NotificationManager notifications = (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // The scan waits for the list the test holds, so it is still running each time it is left.
        synchronized (FileRecoveryManager.getInstance().getScanResultList()) {
            // leaveDuringTheScan takes the same monitor again, which works because Java monitors
            // are reentrant.
            Intent resume = shadowOf(leaveDuringTheScan(screen).actions[0].actionIntent).getSavedIntent();
            // Negative first: leaving again then offers resume_in_background. Positive second: the
            // scan keeps running, and leaving offers pause_scan.
            for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                ShadowAlertDialog.reset();
                // The notification's Resume brings the screen back: the intent, then onResume.
                screen[0].pause().newIntent(resume).resume();
                await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                idle();
                screen[0].get().onUserLeaveHint();
                // The same notification id is posted again each time the screen is left.
                android.app.Notification left = shadowOf(notifications).getNotification(2);
                assertEquals(screen[0].get().getString(button == DialogInterface.BUTTON_NEGATIVE ? R.string.resume_in_background : R.string.pause_scan),
                        left.actions[0].title.toString());
            }
        }
        // The monitor is released once the loop ends, and the scan then files its six entries.
        awaitScanned(screen[0].get(), 6);
    }

    /** A deep scan of the memory card for the given types, started from the wizard. */
    private static ScanActivity deepScanOfTheCard(FileType... types) throws InterruptedException {
        // Row 1 is the card.
        WizardActivity wizardActivity = scanTypeStep(1);
        wizardActivity.findViewById(R.id.deepScan).performClick();
        // Step index 10 is the file-types step of a deep scan.
        return Robolectric.buildActivity(ScanActivity.class, scanFor(wizardActivity, 10, types)).setup().get();
    }

    /** Checks the given types on the file-types step at pos and presses Scan. */
    private static Intent scanFor(WizardActivity wizardActivity, int pos, FileType... chosen) {
        Wizard wizard = (Wizard) wizardActivity.findViewById(R.id.wizard);
        idle();
        // The wizard must already stand on that step.
        assertEquals(pos, wizard.getPos());
        ListView types = wizard.getSteps().get(pos).getContentView().findViewById(R.id.typesList);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            WizardActivity.WizardItem item = (WizardActivity.WizardItem) types.getAdapter().getItem(i);
            // Clicks each non-header row whose type is among chosen.
            if (!item.isHeader() && java.util.Arrays.asList(chosen).contains(item.getFileType())) types.performItemClick(null, i, i);
        }
        // Next starts the scan, whose intent is taken and returned.
        wizard.getNextButton().performClick();
        return scanIntent(wizardActivity);
    }

    @Test
    public void theDeepScanCarvesOnlyTheChosenTypesIntoTheirTabs() throws InterruptedException {
        ScanActivity scan = deepScanOfTheCard(FileType.JPG, FileType.PDF);
        awaitScanned(scan, 2);

        // All, then the two chosen types' categories; the card's PNG, MP3 and ZIP are not looked for.
        ViewPager pager = (ViewPager) scan.findViewById(R.id.pager);
        // Three tabs: all files plus the JPEG's and the PDF's categories.
        assertEquals(3, pager.getAdapter().getCount());
        // Category 1 holds the JPEG, and category 8 holds the PDF.
        assertEquals(FileType.JPG, FileRecoveryManager.getInstance().getResultMap().get(1).getFirst().get(0).getFileType());
        assertEquals(FileType.PDF, FileRecoveryManager.getInstance().getResultMap().get(8).getFirst().get(0).getFileType());
    }

    /** The found file of the given type, previewed as PreviewActivity shows it from its row. */
    private static PreviewActivity preview(ScanActivity scan, FileType type) {
        for (fennevio.apps.undelete.storage.StorageEntry entry : FileRecoveryManager.getInstance().getScanResultList())
            if (entry.getFileType() == type) {
                // Uses the first raw entry of that type. false marks it as not passed whole.
                Intent intent = PreviewActivity.intentFactory.createIntent(entry, scan.getStorage(), false);
                return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
            }
        throw new AssertionError(type);
    }

    @Test
    public void tappingAThumbnailPreviewsTheFoundFileByItsKind() throws InterruptedException {
        ScanActivity scan = deepScanOfTheCard(FileType.JPG, FileType.PDF, FileType.ZIP, FileType.EPUB);
        awaitScanned(scan, 4);

        // The image, from its thumbnail in the images tab.
        ((ViewPager) scan.findViewById(R.id.pager)).setCurrentItem(1, false);
        RecyclerView images = rowsOf(scan, 1);
        await(() -> images.getChildCount() == 1);
        // A tap on the thumbnail panel starts PreviewActivity, whose image view gets a drawable
        // once the image loads.
        Touches.tap(images.getChildAt(0).findViewById(R.id.imagePanel));
        Intent shown = shadowOf(scan).getNextStartedActivity();
        PreviewActivity image = Robolectric.buildActivity(PreviewActivity.class, shown).setup().get();
        android.widget.ImageView picture = (android.widget.ImageView) image.findViewById(R.id.imageView);
        await(() -> picture.getDrawable() != null);

        // The ZIP lists its entries' names; the PDF its first lines.
        ListView entries = (ListView) preview(scan, FileType.ZIP).findViewById(R.id.listView);
        // The ZIP's preview lists two entry names, with readme.txt first.
        await(() -> entries.getAdapter().getCount() == 2);
        assertEquals("readme.txt", entries.getAdapter().getItem(0));
        ListView lines = (ListView) preview(scan, FileType.PDF).findViewById(R.id.textPreview);
        await(() -> lines.getAdapter().getCount() > 0);
        // The PDF preview's first line is its "%PDF-1.4" header.
        assertEquals("%PDF-1.4", lines.getAdapter().getItem(0));

        // The book: its cover, then a page for each chapter.
        ViewPager pages = (ViewPager) preview(scan, FileType.EPUB).findViewById(R.id.viewPager);
        // Three pages: the cover and two chapters.
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3);
    }

    @Test
    public void aPreviewedImageIsSharedThroughTheContentProviderAndOtherKindsAskToUnlock() throws Exception {
        ScanActivity scan = startJournalScan();
        awaitScanned(scan, 6);
        PreviewActivity image = preview(scan, FileType.JPG);
        android.view.Menu menu = shadowOf(image).getOptionsMenu();
        // For a JPEG the real share item shows, and share_fake stays hidden.
        assertTrue(menu.findItem(R.id.menu_item_share_data).isVisible());
        assertTrue(!menu.findItem(R.id.menu_item_share_fake).isVisible());

        fennevio.apps.undelete.storage.StorageEntry photo = PreviewActivity.getCurrentFile(image);
        android.net.Uri uri = fennevio.apps.undelete.content.FileObjectContentProvider.Companion.buildUri(photo);
        // The path is the entry's flags followed by its file name.
        assertEquals("content://fennevio.apps.undelete.fs.content/" + photo.getFlags() + "/" + photo.getFileName(), uri.toString());
        android.content.ContentResolver resolver = scan.getContentResolver();
        // The type follows from the .jpg file name.
        assertEquals("image/jpeg", resolver.getType(uri));
        byte[] original = original("holiday_photo.jpg");
        // Queries first with the two columns named, then with a null projection, which must
        // include them too.
        try (android.database.Cursor row = resolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photo.getFileName(), row.getString(0));
            assertEquals(original.length, row.getLong(1));
        }
        try (android.database.Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(photo.getFileName(), row.getString(row.getColumnIndex("_display_name")));
            assertEquals(original.length, row.getLong(row.getColumnIndex("_size")));
        }
        // Opening the URI must stream exactly the original's bytes.
        try (java.io.InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(original, in.readAllBytes());
        }

        PreviewActivity report = preview(scan, FileType.PDF);
        // For a PDF the share_fake item shows, and it asks with message_unlock_features_restore.
        assertTrue(shadowOf(report).getOptionsMenu().findItem(R.id.menu_item_share_fake).isVisible());
        shadowOf(report).clickMenuItem(R.id.menu_item_share_fake);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(report.getString(R.string.message_unlock_features_restore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hidingFilesNotDeletedLeavesOutTheFilesInUseADeepScanCarves() throws InterruptedException {
        // The internal storage's GIF is in use; its JPEG was deleted.
        AppSettings.instance.setHideNotDeletedFiles(true);
        try {
            WizardActivity wizardActivity = scanTypeStep(0);
            wizardActivity.findViewById(R.id.deepScan).performClick();
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanFor(wizardActivity, 10, FileType.JPG, FileType.GIF)).setup().get();
            // Only the JPEG is filed, because the hide setting drops the GIF that is in use.
            awaitScanned(scan, 1);
            assertEquals(FileType.JPG, FileRecoveryManager.getInstance().getResultMap().get(0).getFirst().get(0).getFileType());
            // The raw scan list still holds both carved files.
            assertEquals(2, FileRecoveryManager.getInstance().getScanResultList().size());
        } finally {
            AppSettings.instance.setHideNotDeletedFiles(false);
        }
    }

    @Test
    public void theGenericScanFindsTheChosenTypesThroughGenericAccess() throws InterruptedException {
        WizardActivity wizardActivity = scanTypeStep(1);
        // A generic scan leads to the file-types step at index 12.
        wizardActivity.findViewById(R.id.genericScan).performClick();
        Intent intent = scanFor(wizardActivity, 12, FileType.PDF, FileType.MP3, FileType.GIF, FileType.WAV);
        // The intent marks a generic scan and not a shred.
        assertTrue(intent.getBooleanExtra(ScanActivity.Companion.getEXTRA_GENERIC_SCAN(), false));
        assertTrue(!intent.getBooleanExtra(ScanActivity.Companion.getEXTRA_SHRED_FILES(), true));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        awaitScanned(scan, 4);
        assertEquals(FileType.PDF, FileRecoveryManager.getInstance().getResultMap().get(8).getFirst().get(0).getFileType());
        // Category 2, audio, holds both the MP3 and the WAV. Category 8 holds the PDF.
        assertEquals(2, FileRecoveryManager.getInstance().getResultMap().get(2).getFirst().size());
    }

    @Test
    public void shreddingOverwritesEveryBlockOfTheChosenFilesOnTheVolume() throws Exception {
        // The test shreds a copy of the internal storage's image, listed alone in its own mount table.
        java.io.File device = new java.io.File(System.getProperty("undelete.mounts")).getParentFile();
        // Works on a copy in the cache folder, so the shared ext2.img keeps its contents for other
        // tests.
        java.io.File image = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "shred.img");
        java.nio.file.Files.copy(new java.io.File(device, "ext2.img").toPath(), image.toPath());
        java.io.File mounts = new java.io.File(image.getParentFile(), "mounts");
        // A one-line mount table that lists the copy read-write at /data as ext2.
        java.nio.file.Files.write(mounts.toPath(), (image.getPath() + " /data ext2 rw,relatime 0 0\n").getBytes());
        String table = System.getProperty("undelete.mounts");
        // The test switches undelete.mounts to the new table and restores it in finally. device
        // was taken from the old table, so the originals are still read from there.
        System.setProperty("undelete.mounts", mounts.getPath());
        try {
            ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                    scanFor(volumeChosen(R.id.shredFiles, 8, 0), 11, FileType.JPG, FileType.PDF)).setup().get();
            awaitScanned(scan, 2);
            RecyclerView all = rowsOf(scan, 0);
            await(() -> all.getChildCount() == 2);
            // Both rows are selected, and the shred item must then be visible for this volume.
            all.getChildAt(0).performClick();
            idle();
            all.getChildAt(1).performClick();
            idle();
            assertTrue(scan.getActionMode().getMenu().findItem(R.id.menu_item_shred).isVisible());
            scan.getActionMode().getMenu().performIdentifierAction(R.id.menu_item_shred, 0);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Confirms the shred, then waits for its completion toast.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> scan.getString(R.string.toast_text_shred_complete).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

            // No block of the image holds a block of either file any more.
            byte[] disk = java.nio.file.Files.readAllBytes(image.toPath());
            for (String name : new String[]{"holiday_photo.jpg", "annual_report.pdf"}) {
                byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(device, "ext2-root/" + name).toPath());
                // Each 1024-byte piece of the file, the last one shorter, is compared with every
                // 1024-aligned slice of the image. No piece may remain. A 2500-byte file gives
                // pieces at 0, 1024 and 2048, the last 452 bytes long.
                for (int at = 0; at < file.length; at += 1024) {
                    int length = Math.min(1024, file.length - at);
                    // block + length ≤ disk.length keeps each slice inside the image.
                    for (int block = 0; block + length <= disk.length; block += 1024)
                        assertTrue(name + " at " + at, !java.util.Arrays.equals(disk, block, block + length, file, at, at + length));
                }
            }
        } finally {
            System.setProperty("undelete.mounts", table);
        }
    }

    @Test
    public void theShredPathsFileTypesStepStartsAShredScanThatOffersNoShredOnACard() throws InterruptedException {
        // The shred flow on row 1, the card, then the file-types step at 11.
        Intent intent = scanFor(volumeChosen(R.id.shredFiles, 8, 1), 11, FileType.JPG);
        // The intent marks a shred scan and not a generic one.
        assertTrue(intent.getBooleanExtra(ScanActivity.Companion.getEXTRA_SHRED_FILES(), false));
        assertTrue(!intent.getBooleanExtra(ScanActivity.Companion.getEXTRA_GENERIC_SCAN(), true));
        // The card's FAT cannot be written here.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        awaitScanned(scan, 1);
        // One category: its tab alone.
        RecyclerView all = rowsOf(scan, 1);
        await(() -> all.getChildCount() == 1);
        all.getChildAt(0).performClick();
        idle();
        // On the card the shred item stays hidden.
        assertTrue(!scan.getActionMode().getMenu().findItem(R.id.menu_item_shred).isVisible());
    }

    @Test
    public void aHeaderTogglesItsCategoryAndMoreThanSixTypesAskOnce() throws InterruptedException {
        WizardActivity wizardActivity = scanTypeStep(1);
        wizardActivity.findViewById(R.id.deepScan).performClick();
        idle();
        Wizard wizard = (Wizard) wizardActivity.findViewById(R.id.wizard);
        // Step 10 is the deep scan's file-types step. Rows are grouped by category in list order,
        // and each group's first row is taken as its header.
        ListView types = wizard.getSteps().get(10).getContentView().findViewById(R.id.typesList);
        java.util.Map<Integer, java.util.List<Integer>> rows = new java.util.LinkedHashMap<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            WizardActivity.WizardItem item = (WizardActivity.WizardItem) types.getAdapter().getItem(i);
            rows.computeIfAbsent(item.getCategory(), c -> new java.util.ArrayList<>()).add(i);
        }
        java.util.function.IntPredicate checked = i -> ((WizardActivity.WizardItem) types.getAdapter().getItem(i)).isChecked();

        // A header checks its category's types (here the first category of two to five), and a
        // second tap unchecks them.
        java.util.List<Integer> audio = null;
        // Picks the first group of three to six rows: a header plus two to five types.
        for (java.util.List<Integer> category : rows.values()) if (audio == null && category.size() > 2 && category.size() <= 6) audio = category;
        types.performItemClick(null, audio.get(0), audio.get(0));
        for (int row : audio.subList(1, audio.size())) assertTrue(checked.test(row));
        types.performItemClick(null, audio.get(0), audio.get(0));
        for (int row : audio) assertTrue(!checked.test(row));

        // Six types one by one; the seventh asks, and once allowed, the limit is gone.
        java.util.List<Integer> all = new java.util.ArrayList<>();
        // All type rows in list order, with each group's header dropped.
        for (java.util.List<Integer> category : rows.values()) all.addAll(category.subList(1, category.size()));
        // Six types checked one by one show no dialog.
        for (int row : all.subList(0, 6)) types.performItemClick(null, row, row);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
        types.performItemClick(null, all.get(6), all.get(6));
        // The seventh stays unchecked until the dialog's positive answer, and after that the
        // eighth is checked without asking.
        assertTrue(!checked.test(all.get(6)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(checked.test(all.get(6)));
        ShadowAlertDialog.reset();
        types.performItemClick(null, all.get(7), all.get(7));
        assertTrue(checked.test(all.get(7)) && ShadowAlertDialog.getLatestAlertDialog() == null);
    }
}
