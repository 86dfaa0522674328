/*
 * Full-screen preview screen for one recovered file, with save, share, cloud-upload and shred
 * actions. onCreate reads the volume, the index and an optional whole entry from saved state or
 * the launch intent, picks a preview fragment by file type and loads an interstitial; the other
 * methods work on the currentFile it sets. Save and upload actions first go through the unlock
 * dialog with a rewarded-ad callback. For save, the dialog's completion SaveFileAction opens the
 * destination picker, PathPickCallback starts RestoreAndScanTask in the background, and
 * showSaveResult posts the outcome to the UI thread. onSaveInstanceState writes the keys onCreate
 * reads.
 */
package fennevio.apps.undelete.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.content.FileObjectContentProvider;
import fennevio.apps.undelete.storage.FileEntry;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.ui.base.ActionToast;
import fennevio.apps.undelete.ui.base.AdGate;
import fennevio.apps.undelete.ui.base.ProgressTracker;
import fennevio.apps.undelete.ui.base.RestoreHost;
import fennevio.apps.undelete.ui.base.RewardAdActivity;
import fennevio.apps.undelete.ui.base.wizard.AbortableWizard;
import fennevio.apps.undelete.ui.base.wizard.FileWizard;
import fennevio.apps.undelete.ui.base.wizard.ShredWizard;
import fennevio.apps.undelete.ui.fragments.preview.AudioPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.EpubPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.ImagePreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.PreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.TextPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.VideoPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.ZipPreviewFragment;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame;
import fennevio.apps.undelete.util.AppSettings;
import fennevio.apps.undelete.util.FileRecoveryManager;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

import tiny.lib.ad.AdCallback;
import tiny.lib.ad.AdInjector;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;
import tiny.lib.misc.events.EventBus;
import tiny.lib.support.IntentKt;

@ContentView("R.layout.preview_activity")
public final class PreviewActivity extends RewardAdActivity implements AdGate, RestoreHost, FileWizard, ShredWizard,
        EventBus.Listener {
  /**
   * View bindings read through propertyDelegates entries 0 to 2; getContainer, getNoPreviewText
   * and getMainFrame each pass their matching entry.
   */
  private final ReadOnlyProperty progressLayoutRef = ViewBinder.bindView(this, null, 1, null);
  private final ReadOnlyProperty noPreviewTextRef = ViewBinder.bindView(this, null, 1, null);
  private final ReadOnlyProperty mainFrameRef = ViewBinder.bindView(this, null, 1, null);
  /**
   * Returned by getCancelFlag; RestoreAndScanTask passes it to restoreFile together with the
   * restore tracker.
   */
  private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
  private boolean backEnabled = true;
  private StorageEntry currentFile;
  private final AtomicBoolean pendingFlag = new AtomicBoolean(false);
  private boolean restorePending;
  /**
   * Set true by PathPickCallback when a restore starts, and set back to false by
   * RestoreAndScanTask on the background thread when it ends.
   */
  private boolean restoring;
  /**
   * Kotlin not-null delegates: reading one before its setter has run throws IllegalStateException.
   * onCreate always sets both trackers but sets the volume only when the extras hold one.
   */
  private final ReadWriteProperty volumeRef = Delegates.INSTANCE.notNull();
  private final ReadWriteProperty restoreProgressRef = Delegates.INSTANCE.notNull();
  private final ReadWriteProperty shredProgressRef = Delegates.INSTANCE.notNull();
  /**
   * Read from the extras in onCreate and written back in onSaveInstanceState; it decides whether
   * the shred menu item is visible.
   */
  private boolean shredEnabled;
  /**
   * Backs isActive and setBusy; shredCurrentFile does nothing while it is true.
   */
  private boolean shredPending;
  private ActionMode actionMode;
  /** The first interstitial that loads is kept for a later preview; ads never change the purchase state. */
  private static boolean interstitialSeen;

  /**
   * Static accessor that the interstitial callback in onCreate uses to reach the ad injector.
   */
  public static final AdInjector getRewardController(PreviewActivity activity) {
    return activity.getInterstitialsAdInjector();
  }

  private final TextView getNoPreviewText() {
    return (TextView) this.noPreviewTextRef.getValue(this, propertyDelegates[1]);
  }

  private final SmartUpdateFrame getMainFrame() {
    return (SmartUpdateFrame) this.mainFrameRef.getValue(this, propertyDelegates[2]);
  }

  /**
   * Static accessor through which SaveFileAction and PathPickCallback read the previewed file; it
   * stays null when onCreate found no entry.
   */
  public static final StorageEntry getCurrentFile(PreviewActivity activity) {
    return activity.currentFile;
  }

  @Override
  public void showUnlockDialog(Activity activity, boolean fileUpload, int selectionSize, int noSrcLimitResId, int actionLabelResId, int requestDescriptionResId, Function1<? super Function0<Unit>, Unit> rewardCallback, boolean checkCancelFlag, boolean showReason, Function0<Unit> onPurchased) {
    AdGate.UnlockDialogs.showUnlockDialog(this, activity, fileUpload, selectionSize, noSrcLimitResId, actionLabelResId, requestDescriptionResId, rewardCallback, checkCancelFlag, showReason, onPurchased);
  }

  /**
   * Called with true by PathPickCallback before a restore and with false by RestoreAndScanTask
   * after it.
   */
  public static final void setRestoring(PreviewActivity activity, boolean restoring) {
    activity.restoring = restoring;
  }

  public void setVolume(VolumeInfo volume) {
    this.volumeRef.setValue(this, propertyDelegates[3], volume);
  }

  @Override
  public void showRestoreResult(Context context, boolean success, File dir) {
    FileWizard.DefaultImpls.showRestoreResult(this, context, success, dir);
  }

  @Override
  public void uploadNextToGDrive(ScanActivity.PeekingIterator<StorageEntry> files, String folderId, Function1<? super StorageEntry, Unit> start, Function1<? super Boolean, Unit> end) {
    FileWizard.DefaultImpls.uploadNextToGDrive(this, files, folderId, start, end);
  }

  public void setRestoreProgress(ProgressTracker progress) {
    this.restoreProgressRef.setValue(this, propertyDelegates[4], progress);
  }

  @Override
  public GrowingLayout getContainer() {
    return (GrowingLayout) this.progressLayoutRef.getValue(this, propertyDelegates[0]);
  }

  public void setShredProgress(ProgressTracker progress) {
    this.shredProgressRef.setValue(this, propertyDelegates[5], progress);
  }

  /**
   * SaveFileAction calls this with the current file, the volume and a PathPickCallback as the
   * restore function.
   */
  public void pickSaveDestination(RewardAdActivity activity, StorageEntry entry, VolumeInfo storage, Function1<? super String, Unit> restore) {
    RestoreHost.DefaultImpls.pickSaveDestination(this, activity, entry, storage, restore);
  }

  @Override
  public void restoreToPath(RewardAdActivity activity, StorageEntry entry, VolumeInfo storage, String defaultPath, Function1<? super String, Unit> restore) {
    RestoreHost.DefaultImpls.restoreToPath(this, activity, entry, storage, defaultPath, restore);
  }

  /**
   * Routes to the shred confirmation helper; shredCurrentFile calls it with a one-element list.
   */
  public void confirmDelete(Collection<? extends StorageEntry> files, Function0<Unit> complete) {
    ShredWizard.Helper.confirmShred(this, files, complete);
  }

  @Override
  public void restoreFilesToDropbox(List<? extends StorageEntry> files) {
    FileWizard.DefaultImpls.restoreFilesToDropbox(this, files);
  }

  @Override
  public void uploadToDropbox(List<? extends StorageEntry> files, String path, ProgressTracker progressHolder) {
    FileWizard.DefaultImpls.uploadToDropbox(this, files, path, progressHolder);
  }

  @Override
  public void uploadToGDrive(List<? extends StorageEntry> files, String folder, String path, ProgressTracker progressHolder) {
    FileWizard.DefaultImpls.uploadToGDrive(this, files, folder, path, progressHolder);
  }

  @Override
  public void uploadNextToDropbox(ScanActivity.PeekingIterator<StorageEntry> files, String path, Function1<? super StorageEntry, Unit> start, Function1<? super Boolean, Unit> end) {
    FileWizard.DefaultImpls.uploadNextToDropbox(this, files, path, start, end);
  }

  @Override
  public void shredFiles(Collection<? extends StorageEntry> entries, Function0<Unit> complete) {
    ShredWizard.Helper.performShred(this, entries, complete);
  }

  @Override
  public void restoreFiles(List<? extends StorageEntry> files) {
    FileWizard.DefaultImpls.restoreFiles(this, files);
  }

  @Override
  public void retryGDriveUpload(List<? extends StorageEntry> files) {
    // A Google Drive retry reruns restoreFiles on the same list.
    restoreFiles(files);
  }

  public boolean checkWizard() {
    return AbortableWizard.Helper.confirmAbort(this);
  }

  public boolean checkDialog() {
    return ShredWizard.Helper.handleAbort(this);
  }

  @Override
  public ActionMode getActionMode() {
    return this.actionMode;
  }

  @Override
  public AtomicBoolean getCancelFlag() {
    return this.cancelFlag;
  }

  public void setRestorePending(boolean restorePending) {
    this.restorePending = restorePending;
  }

  public boolean isRestorePending() {
    return this.restorePending;
  }

  /**
   * isActive and setBusy share the shredPending flag; onCreate clears it and shredCurrentFile
   * checks it.
   */
  @Override
  public boolean isActive() {
    return this.shredPending;
  }

  @Override
  public void setBusy(boolean busy) {
    this.shredPending = busy;
  }

  @Override
  public AtomicBoolean getAbortRequested() {
    return this.pendingFlag;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Window window = this.getWindow();
    if (window != null) {
      // Full-screen window
      window.addFlags(1024);
    }
    super.onCreate(savedInstanceState);
    // Two separate views are inflated from the same layout without being attached, so each tracker
    // owns its own view. The restore view enters the container only when PathPickCallback adds it.
    View restoreView = this.getLayoutInflater().inflate(R.layout.progress_scan_progress, this.getContainer(), false);
    this.setRestoreProgress(new ProgressTracker(restoreView, null, 2, null));
    View shredView = this.getLayoutInflater().inflate(R.layout.progress_scan_progress, this.getContainer(), false);
    this.setShredProgress(new ProgressTracker(shredView, null, 2, null));
    // Restore, shred-busy and back state are reset on every creation, including recreation from
    // saved state.
    this.restoring = false;
    this.setBusy(false);
    this.backEnabled = true;
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.app_name_ab);
    }

    // The progress container is linked to the main frame. The no-preview text starts hidden (GONE)
    // until a case below finds nothing to show.
    this.getContainer().setNeighbourView(this.getMainFrame());
    this.getNoPreviewText().setVisibility(8);

    // Saved state, when present, replaces the intent extras entirely; onSaveInstanceState writes
    // the same keys, so both sources are read alike.
    Bundle extras = savedInstanceState;
    if (extras == null) {
      Intent intent = this.getIntent();
      if (intent != null) {
        extras = intent.getExtras();
      } else {
        extras = null;
      }
    }

    if (extras != null) {
      this.shredEnabled = extras.getBoolean(ScanActivity.Companion.getEXTRA_SHRED_FILES());
    }

    VolumeInfo volume;
    if (extras != null) {
      volume = (VolumeInfo) extras.getParcelable(ScanActivity.Companion.getEXTRA_VOLUME());
    } else {
      volume = null;
    }

    // Without a volume the activity finishes at once, and nothing below runs, including the ad
    // load.
    if (volume == null) {
      this.finish();
    } else {
      this.setVolume(volume);
      // A missing index key gives -1, which shows the no-preview text; the interstitial still
      // loads in that case.
      int index = extras.getInt(FileRecoveryManager.Companion.getIndexFileName(), -1);
      if (index == -1) {
        this.getNoPreviewText().setVisibility(0);
      } else {
        StorageEntry entry;
        // Files outside the recovery index are passed in whole
        if (extras.containsKey("generic_fo")) {
          entry = (FileEntry) extras.getParcelable("generic_fo");
        } else {
          // Otherwise the entry is looked up by index in the recovery manager; a null result falls
          // through to the no-preview text.
          entry = FileRecoveryManager.Companion.getInstance().getFileAt(index);
        }

        if (entry != null) {
          this.currentFile = entry;

          // Analytics logging is wrapped in a catch-all, so a failure there cannot stop the
          // preview from opening. Root is reported as No for a FileEntry and Yes for any other
          // entry.
          try {
            Answers.getInstance().logCustom(new CustomEvent("File Preview")
                    .putCustomAttribute("Type", entry.getFileType().name())
                    .putCustomAttribute("Category", FileType.FileCategories.categoryName(entry.getFileType().category))
                    .putCustomAttribute("Root", entry instanceof FileEntry ? "No" : "Yes"));
          } catch (Throwable ignored) {
          }

          ActionBar subtitleBar = this.getSupportActionBar();
          if (subtitleBar != null) {
            subtitleBar.setSubtitle(entry.computeDisplayName());
          }

          // The fragment receives the same index and, for a FileEntry, the entry itself, matching
          // the extras this activity received.
          Bundle arguments = new Bundle();
          arguments.putInt(FileRecoveryManager.Companion.getIndexFileName(), index);
          if (entry instanceof FileEntry) {
            arguments.putParcelable("generic_fo", (Parcelable) entry);
          }

          // The order of tests matters: category 1 is checked first, then the EPUB type, then
          // category 0 or 8 goes to text, and 16, 2 and 4 go to zip, audio and video. For example,
          // an EPUB whose category is 0 gets the EPUB fragment because that test comes first,
          // while any other category, such as 32, gets no fragment.
          PreviewFragment fragment;
          if (entry.getFileType().category == 1) {
            fragment = new ImagePreviewFragment();
          } else if (entry.getFileType() == FileType.EPUB) {
            fragment = new EpubPreviewFragment();
          } else if (entry.getFileType().category != 0 && entry.getFileType().category != 8) {
            if (entry.getFileType().category == 16) {
              fragment = new ZipPreviewFragment();
            } else if (entry.getFileType().category == 2) {
              fragment = new AudioPreviewFragment();
            } else if (entry.getFileType().category == 4) {
              fragment = new VideoPreviewFragment();
            } else {
              fragment = null;
            }
          } else {
            fragment = new TextPreviewFragment();
          }

          // Invalidating the menu after the commit makes onPrepareOptionsMenu recompute the share
          // items for the loaded file.
          if (fragment != null) {
            fragment.setArguments(arguments);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.previewFrame, (Fragment) fragment);
            transaction.commit();
            this.supportInvalidateOptionsMenu();
          } else {
            this.getNoPreviewText().setVisibility(0);
          }
        } else {
          this.getNoPreviewText().setVisibility(0);
        }
      }

      // The flag is static, so it spans every preview in the process. Example: the first load
      // anywhere only sets the flag and shows nothing, and each later onAdLoaded, such as the next
      // preview's, shows the interstitial.
      this.getInterstitialsAdInjector().loadInterstitial(this, new AdCallback() {
        @Override
        public void onAdFailed() {
        }

        @Override
        public void onAdDismissed() {
        }

        @Override
        public void onAdLoaded() {
          if (interstitialSeen) {
            PreviewActivity.getRewardController(PreviewActivity.this).showInterstitial(PreviewActivity.this, null);
          }

          interstitialSeen = true;
        }
      });
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putParcelable(ScanActivity.Companion.getEXTRA_VOLUME(), (Parcelable) this.getStorage());
    }

    if (outState != null) {
      String key = FileRecoveryManager.Companion.getIndexFileName();
      StorageEntry file = this.currentFile;
      // The index key gets file.getFlags(), the same value IntentFactory puts there. When no file
      // was loaded it gets -1, which makes the recreated screen show the no-preview text.
      outState.putInt(key, file != null ? file.getFlags() : -1);
      // onCreate reads the same extras as the launch intent's: the shred choice and a file passed whole.
      outState.putBoolean(ScanActivity.Companion.getEXTRA_SHRED_FILES(), this.shredEnabled);
      if (file instanceof FileEntry) {
        outState.putParcelable("generic_fo", (Parcelable) file);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.preview_activity, menu);
    if (menu != null) {
      MenuItem shredItem = menu.findItem(R.id.menu_item_shred);
      if (shredItem != null) {
        // The shred item appears only when the launch asked for shredding.
        shredItem.setVisible(this.shredEnabled);
      }
    }

    if (menu != null) {
      MenuItem shareItem = menu.findItem(R.id.menu_item_share_data);
      if (shareItem != null) {
        StorageEntry file = this.currentFile;
        if (file != null) {
          // The share intent points at a content URI for the file, carries its MIME type, grants
          // read permission on the URI (flag 1) and sends the URI as EXTRA_STREAM. It is installed
          // only when the item's provider is a ShareActionProvider.
          Uri uri = FileObjectContentProvider.Companion.buildUri(file);
          ActionProvider actionProvider = MenuItemCompat.getActionProvider(shareItem);
          Intent intent = new Intent("android.intent.action.SEND");
          if (actionProvider instanceof ShareActionProvider) {
            ((ShareActionProvider) actionProvider).setShareHistoryFileName("share_history.xml");
            ((ShareActionProvider) actionProvider).setShareIntent(intent.setType(file.getMimeType()).addFlags(1).putExtra("android.intent.extra.STREAM", (Parcelable) uri));
          }
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // For an entry passed whole (a FileEntry) both share items are hidden; otherwise exactly one
    // of the real item and the placeholder item is visible.
    if (!(this.currentFile instanceof FileEntry)) {
      StorageEntry file = this.currentFile;
      FileType type;
      boolean shareData;
      // Real sharing is offered for images or with full access; otherwise the placeholder item
      if ((file == null || (type = file.getFileType()) == null || type.category != 1) && !AppSettings.instance.isPremium()) {
        // Example: a non-image file without premium gives false, so the placeholder shows. A null
        // file behaves the same as a non-image file.
        shareData = false;
      } else {
        shareData = true;
      }

      if (menu != null) {
        MenuItem shareItem = menu.findItem(R.id.menu_item_share_data);
        if (shareItem != null) {
          shareItem.setVisible(shareData);
        }
      }

      if (menu != null) {
        MenuItem fakeShareItem = menu.findItem(R.id.menu_item_share_fake);
        if (fakeShareItem != null) {
          fakeShareItem.setVisible(!shareData);
        }
      }
    } else {
      if (menu != null) {
        MenuItem shareItem = menu.findItem(R.id.menu_item_share_data);
        if (shareItem != null) {
          shareItem.setVisible(false);
        }
      }

      if (menu != null) {
        MenuItem fakeShareItem = menu.findItem(R.id.menu_item_share_fake);
        if (fakeShareItem != null) {
          fakeShareItem.setVisible(false);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    Integer itemId;
    // A null item gives a null id and falls through to the superclass handler.
    if (item != null) {
      itemId = item.getItemId();
    } else {
      itemId = null;
    }

    if (itemId != null && itemId.intValue() == R.id.menu_item_save) {
      this.saveFile();
    } else if (itemId != null && itemId.intValue() == R.id.menu_item_share_fake) {
      // Kotlin function reference bound to this activity. Invoking it forwards the given callback
      // to showRewardedAd, and getOwner, getName and getSignature describe the reference for
      // Kotlin reflection. The save and upload actions build the same kind of object.
      final class ShareRewardCallback extends FunctionReference implements Function1 {
        ShareRewardCallback(PreviewActivity activity) {
          super(1, activity);
        }

        @Override
        public Object invoke(Object callback) {
          this.invoke((Function0) callback);
          return Unit.INSTANCE;
        }

        public final void invoke(Function0<Unit> p1) {
          ((PreviewActivity) this.receiver).showRewardedAd(p1);
        }

        @Override
        public final KDeclarationContainer getOwner() {
          return Reflection.getOrCreateKotlinClass(PreviewActivity.class);
        }

        @Override
        public final String getName() {
          return "rewardCallback";
        }

        @Override
        public final String getSignature() {
          return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
        }
      }

      // Unlike save and the uploads, no completion object is built here; the dialog gets null in
      // that place.
      AdGate.UnlockDialogs.showUnlockDialog$default(this, this, false, 0, 0, 0, 0, new ShareRewardCallback(this), true, false, null, 830, null);
    } else if (itemId != null && itemId.intValue() == R.id.menu_item_upload_gdrive) {
      this.uploadToGoogleDrive();
    } else if (itemId != null && itemId.intValue() == R.id.menu_item_upload_dropbox) {
      this.uploadCurrentToDropbox();
    } else if (itemId != null && itemId.intValue() == R.id.menu_item_shred) {
      this.shredCurrentFile();
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private final void shredCurrentFile() {
    // Ignored while a shred is marked busy.
    if (!this.isActive()) {
      StorageEntry file = this.currentFile;

      // On completion the activity returns RESULT_OK (-1) to its caller and closes.
      final class ShredFinishCallback extends Lambda implements Function0 {
        @Override
        public Object invoke() {
          this.finishWithResult();
          return Unit.INSTANCE;
        }

        public final void finishWithResult() {
          PreviewActivity.this.setResult(-1);
          PreviewActivity.this.finish();
        }

        ShredFinishCallback() {
          super(0);
        }
      }

      this.confirmDelete((Collection) CollectionsKt.listOf(file), new ShredFinishCallback());
    }
  }

  public final void uploadToGoogleDrive() {
    final StorageEntry file = this.currentFile;
    // Nothing happens without a loaded file. The file is captured in a final local, so the
    // completion uses the same entry the dialog was opened for.
    if (file != null) {
      final class GdriveRewardCallback extends FunctionReference implements Function1 {
        GdriveRewardCallback(PreviewActivity activity) {
          super(1, activity);
        }

        @Override
        public Object invoke(Object callback) {
          this.invoke((Function0) callback);
          return Unit.INSTANCE;
        }

        public final void invoke(Function0<Unit> p1) {
          ((PreviewActivity) this.receiver).showRewardedAd(p1);
        }

        @Override
        public final KDeclarationContainer getOwner() {
          return Reflection.getOrCreateKotlinClass(PreviewActivity.class);
        }

        @Override
        public final String getName() {
          return "rewardCallback";
        }

        @Override
        public final String getSignature() {
          return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
        }
      }

      // The completion hands a one-element list holding the file to restoreFiles.
      final class GdriveUploadCompletion extends Lambda implements Function0 {
        @Override
        public Object invoke() {
          this.startUpload();
          return Unit.INSTANCE;
        }

        public final void startUpload() {
          PreviewActivity.this.restoreFiles(ArraysKt.asList(new StorageEntry[]{file}));
        }

        GdriveUploadCompletion() {
          super(0);
        }
      }

      AdGate.UnlockDialogs.showUnlockDialog$default(this, this, false, 0, 0, 0, 0, new GdriveRewardCallback(this), true, false, new GdriveUploadCompletion(), 318, null);
    }
  }

  public final void uploadCurrentToDropbox() {
    final StorageEntry file = this.currentFile;
    if (file != null) {
      final class DropboxRewardCallback extends FunctionReference implements Function1 {
        DropboxRewardCallback(PreviewActivity activity) {
          super(1, activity);
        }

        @Override
        public Object invoke(Object callback) {
          this.invoke((Function0) callback);
          return Unit.INSTANCE;
        }

        public final void invoke(Function0<Unit> p1) {
          ((PreviewActivity) this.receiver).showRewardedAd(p1);
        }

        @Override
        public final KDeclarationContainer getOwner() {
          return Reflection.getOrCreateKotlinClass(PreviewActivity.class);
        }

        @Override
        public final String getName() {
          return "rewardCallback";
        }

        @Override
        public final String getSignature() {
          return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
        }
      }

      // The completion hands a one-element list holding the file to restoreFilesToDropbox.
      final class DropboxUploadCompletion extends Lambda implements Function0 {
        @Override
        public Object invoke() {
          this.startUpload();
          return Unit.INSTANCE;
        }

        public final void startUpload() {
          PreviewActivity.this.restoreFilesToDropbox(ArraysKt.asList(new StorageEntry[]{file}));
        }

        DropboxUploadCompletion() {
          super(0);
        }
      }

      AdGate.UnlockDialogs.showUnlockDialog$default(this, this, false, 0, 0, 0, 0, new DropboxRewardCallback(this), true, false, new DropboxUploadCompletion(), 318, null);
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // The up arrow goes through onBackPressed, so it meets the same abort checks.
    this.onBackPressed();
    return true;
  }

  /**
   * Unlike the uploads, there is no null check here; PathPickCallback skips the restore when no
   * file is loaded.
   */
  public final void saveFile() {
    final class SaveRewardCallback extends FunctionReference implements Function1 {
      SaveRewardCallback(PreviewActivity activity) {
        super(1, activity);
      }

      @Override
      public Object invoke(Object callback) {
        this.invoke((Function0) callback);
        return Unit.INSTANCE;
      }

      public final void invoke(Function0<Unit> p1) {
        ((PreviewActivity) this.receiver).showRewardedAd(p1);
      }

      @Override
      public final KDeclarationContainer getOwner() {
        return Reflection.getOrCreateKotlinClass(PreviewActivity.class);
      }

      @Override
      public final String getName() {
        return "rewardCallback";
      }

      @Override
      public final String getSignature() {
        return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
      }
    }

    // SaveFileAction is the completion and opens the destination picker.
    AdGate.UnlockDialogs.showUnlockDialog$default(this, this, false, 0, 0, 0, 0, new SaveRewardCallback(this), true, false, new SaveFileAction(this), 318, null);
  }

  /**
   * Called from the background restore thread, so the path is read there and the toast is posted
   * to the UI thread. success picks the success or error text, and the toast's action opens the
   * restored folder in FSListActivity.
   */
  public final void showSaveResult(final boolean success, File dir) {
    final String absolutePath = dir.getAbsolutePath();
    this.runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        final class OpenFolderAction extends Lambda implements Function0 {
          OpenFolderAction() {
            super(0);
          }

          @Override
          public Object invoke() {
            this.openFolder();
            return Unit.INSTANCE;
          }

          public final void openFolder() {
            PreviewActivity.this.startActivity(FSListActivity.Companion.createIntent(absolutePath));
          }
        }

        ActionToast.Companion.createFromResource(PreviewActivity.this, success ? R.string.toast_text_restore_success : R.string.toast_text_restore_error, 1, new OpenFolderAction()).show();
      }
    });
  }

  @Override
  public void onBackPressed() {
    this.backEnabled = false;
    // Because of &&, checkDialog runs only when checkWizard returned true, and the activity leaves
    // only when both return true.
    if (this.checkWizard() && this.checkDialog()) {
      super.onBackPressed();
    }
  }

  @Override
  public void onEvent(String verb, Object[] data) throws RemoteException {
    super.onEvent(verb, data);
    // Rebuilding the menu reruns onPrepareOptionsMenu, whose share choice depends on the premium
    // setting.
    if ("ADS_RE_ENABLE_EVENT".equals(verb)) {
      this.invalidateOptionsMenu();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Builds launch intents whose extras match what onCreate reads.
   */
  public static final IntentFactory intentFactory = new IntentFactory(null);
  /**
   * The order must match the getters: 0 progress container, 1 no-preview text, 2 main frame, 3
   * volume, 4 restore tracker, 5 shred tracker.
   */
  static final KProperty[] propertyDelegates = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "progress", "getProgress()Lfennevio/apps/undelete/ui/widgets/GrowingLayout;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "noPreviewText", "getNoPreviewText()Landroid/widget/TextView;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "mainFrame", "getMainFrame()Lfennevio/apps/undelete/ui/widgets/SmartUpdateFrame;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "volume", "getVolume()Lfennevio/apps/undelete/storage/VolumeInfo;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "restoreProgress", "getRestoreProgress()Lfennevio/apps/undelete/ui/base/ProgressTracker;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "shredProgress", "getShredProgress()Lfennevio/apps/undelete/ui/base/ProgressTracker;"))};

  @Override
  public VolumeInfo getStorage() {
    return (VolumeInfo) this.volumeRef.getValue(this, propertyDelegates[3]);
  }

  public ProgressTracker getRestoreProgress() {
    return (ProgressTracker) this.restoreProgressRef.getValue(this, propertyDelegates[4]);
  }

  @Override
  public ProgressTracker getProgressDialog() {
    // The shred tracker is exposed as the progress dialog.
    return (ProgressTracker) this.shredProgressRef.getValue(this, propertyDelegates[5]);
  }

  public static final class IntentFactory {
    private IntentFactory() {
    }

    public IntentFactory(DefaultConstructorMarker marker) {
      this();
    }

    public final Intent createIntent(StorageEntry file, VolumeInfo storage, boolean shredEnabled) {
      // file.getFlags() goes under the index key. Even for a FileEntry, which onCreate takes from
      // generic_fo, a value of -1 there shows the no-preview text instead.
      Intent intent = IntentKt.createIntentDefault(PreviewActivity.class, null, 1, null).putExtra(FileRecoveryManager.Companion.getIndexFileName(), file.getFlags()).putExtra(ScanActivity.Companion.getEXTRA_VOLUME(), (Parcelable) storage).putExtra(ScanActivity.Companion.getEXTRA_SHRED_FILES(), shredEnabled);
      if (file instanceof FileEntry) {
        intent.putExtra("generic_fo", (Parcelable) file);
      }

      return intent;
    }

    public static Intent createIntent$default(PreviewActivity.IntentFactory factory, StorageEntry file, VolumeInfo storage, boolean shredEnabled, int mask, Object unused) {
      // Bit 4 of the mask marks shredEnabled as omitted and makes it false. For example, mask 4
      // gives false whatever was passed, and mask 0 passes the argument through.
      return factory.createIntent(file, storage, (mask & 4) != 0 ? false : shredEnabled);
    }
  }
}
