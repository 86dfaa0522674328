/*
 * Hosts the image-scan screen. On creation it attaches an ImageScanFragment, builds a
 * ProgressTracker over an inflated progress view, and shares the external storage volume, one
 * cancel flag and a busy flag with the fragment through the JobActivity, AdGate, RestoreHost and
 * FileWizard interfaces. Most interface methods null-check their arguments and forward to the
 * interfaces' DefaultImpls or UnlockDialogs helpers, passing this activity as the receiver. The
 * three start*Flow methods each open the unlock dialog with a rewarded-ad option and hand their
 * restore, Dropbox or export action to it as the callback. setRestoreProgress must run, as
 * onCreate does, before getProgressDialog is read.
 */
package fennevio.apps.undelete.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.View;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KProperty;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.StorageEntry;
import fennevio.apps.undelete.storage.VolumeInfo;
import fennevio.apps.undelete.ui.base.AdGate;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.JobFragment;
import fennevio.apps.undelete.ui.base.ProgressTracker;
import fennevio.apps.undelete.ui.base.RestoreHost;
import fennevio.apps.undelete.ui.base.RewardAdActivity;
import fennevio.apps.undelete.ui.base.wizard.AbortableWizard;
import fennevio.apps.undelete.ui.base.wizard.FileWizard;
import fennevio.apps.undelete.ui.fragments.images.ImageScanFragment;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.app.ViewBinder;

/**
 * The layout comes from the ContentView annotation, so onCreate never calls setContentView itself.
 */
@ContentView(layout = "R.layout.activity_image_restore")
public final class ImageScanActivity extends JobActivity implements AdGate, RestoreHost, FileWizard
{
	/**
	 * Read only through getContainer, which passes propertyRefs[0] as the property the delegate
	 * expects.
	 */
	private final ReadOnlyProperty				progressDelegate	= ViewBinder.bindView(this, null);
	/**
	 * Returned by both getAbortRequested and getCancelFlag, so an abort requested through one
	 * interface is seen through the other.
	 */
	private final AtomicBoolean				cancelFlag			= new AtomicBoolean(false);

	/**
	 * Written by setBusy and read back by isActive; nothing else in this class changes it.
	 */
	private boolean				working;
	private ActionMode			actionMode;
	/**
	 * Set by the instance initializer below, which runs before the constructor body, so getStorage
	 * is never null once the activity exists.
	 */
	private VolumeInfo	storage;

	{
		// Storage volume backed by the external storage directory
		File externalStorageDir = Environment.getExternalStorageDirectory();
		// Throws immediately, naming the expression, if getExternalStorageDirectory returns null,
		// so construction fails rather than storing a null path.
		Intrinsics.checkExpressionValueIsNotNull(externalStorageDir, "Environment.getExternalStorageDirectory()");
		String storagePath = externalStorageDir.getAbsolutePath();
		// This volume is what getStorage returns and what startExportFlow passes to restoreToPath.
		storage = new VolumeInfo("/dev/storage", storagePath, "fuse");
	}

	/**
	 * Index 0 describes the progress container and index 1 the restore progress tracker; the two
	 * delegates receive these as their KProperty argument on every get and set.
	 */
	static final KProperty[] propertyRefs = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanActivity.class), "progress",
					"getProgress()Lfennevio/apps/undelete/ui/widgets/GrowingLayout;")), (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImageScanActivity.class), "restoreProgress",
					"getRestoreProgress()Lfennevio/apps/undelete/ui/base/ProgressTracker;"))};

	/**
	 * Rejects a null activity, rewardCallback or callback, then delegates to the shared unlock
	 * dialog with this activity acting as the AdGate.
	 */
	@Override
	public void showUnlockDialog(Activity activity, boolean unlockOnly, int image, int message, int positive, int i, Function1<? super Function0<Unit>, Unit> rewardCallback, boolean
					enableAds, boolean forceAd, Function0<Unit> callback)
	{
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		Intrinsics.checkParameterIsNotNull(rewardCallback, "rewardCallback");
		Intrinsics.checkParameterIsNotNull(callback, "onPurchased");
		AdGate.UnlockDialogs.showUnlockDialog(this, activity, unlockOnly, image, message, positive, i, rewardCallback, enableAds, forceAd, callback);
	}

	/**
	 * This method and the restore and upload overrides below follow one pattern: check the
	 * non-null parameters, then call the matching DefaultImpls helper with this activity as the
	 * receiver.
	 */
	@Override
	public void restoreToDirectory(Context context, File outPath, List<? extends StorageEntry> restorePreview)
	{
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(outPath, "outPath");
		FileWizard.DefaultImpls.restoreToDirectory(this, context, outPath, restorePreview);
	}

	@Override
	public void showRestoreResult(Context context, boolean fromPrefs, File dir)
	{
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(dir, "dir");
		FileWizard.DefaultImpls.showRestoreResult(this, context, fromPrefs, dir);
	}

	@Override
	public void uploadNextToGDrive(ScanActivity.PeekingIterator<StorageEntry> files, String folderId, Function1<? super StorageEntry, Unit> start, Function1<? super
					Boolean, Unit> end)
	{
		Intrinsics.checkParameterIsNotNull(files, "files");
		Intrinsics.checkParameterIsNotNull(folderId, "folderId");
		Intrinsics.checkParameterIsNotNull(start, "start");
		Intrinsics.checkParameterIsNotNull(end, "end");
		FileWizard.DefaultImpls.uploadNextToGDrive(this, files, folderId, start, end);
	}

	@Override
	public void restoreToPath(RewardAdActivity activity, StorageEntry recoverTo, VolumeInfo volume, String defaultPath, Function1<? super String, Unit> restore)
	{
		Intrinsics.checkParameterIsNotNull(activity, "activity");
		Intrinsics.checkParameterIsNotNull(defaultPath, "defaultPath");
		Intrinsics.checkParameterIsNotNull(restore, "restore");
		RestoreHost.DefaultImpls.restoreToPath(this, activity, recoverTo, volume, defaultPath, restore);
	}

	@Override
	public void uploadToDropbox(List<? extends StorageEntry> uploadTo, String path, ProgressTracker progressHolder)
	{
		Intrinsics.checkParameterIsNotNull(path, "path");
		Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");
		FileWizard.DefaultImpls.uploadToDropbox(this, uploadTo, path, progressHolder);
	}

	@Override
	public void uploadToGDrive(List<? extends StorageEntry> uploadTo, String folder, String path, ProgressTracker progressHolder)
	{
		Intrinsics.checkParameterIsNotNull(folder, "folder");
		Intrinsics.checkParameterIsNotNull(path, "path");
		Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");
		FileWizard.DefaultImpls.uploadToGDrive(this, uploadTo, folder, path, progressHolder);
	}

	@Override
	public void uploadNextToDropbox(ScanActivity.PeekingIterator<StorageEntry> files, String path, Function1<? super StorageEntry, Unit> start, Function1<? super
					Boolean, Unit> end)
	{
		Intrinsics.checkParameterIsNotNull(files, "files");
		Intrinsics.checkParameterIsNotNull(path, "path");
		Intrinsics.checkParameterIsNotNull(start, "start");
		Intrinsics.checkParameterIsNotNull(end, "end");
		FileWizard.DefaultImpls.uploadNextToDropbox(this, files, path, start, end);
	}

	@Override
	public void restoreFiles(List<? extends StorageEntry> entries)
	{
		FileWizard.DefaultImpls.restoreFiles(this, entries);
	}

	@Override
	public void restoreFilesToDropbox(List<? extends StorageEntry> entries)
	{
		FileWizard.DefaultImpls.restoreFilesToDropbox(this, entries);
	}

	/**
	 * Retries hand the same list to restoreFiles.
	 */
	@Override
	public void retryGDriveUpload(List<? extends StorageEntry> files)
	{
		restoreFiles(files);
	}

	@Override
	public AtomicBoolean getAbortRequested()
	{
		return cancelFlag;
	}

	/**
	 * The result comes from AbortableWizard.Helper.confirmAbort; onBackPressed continues only when
	 * it is true.
	 */
	public boolean canNavigateBack()
	{
		return AbortableWizard.Helper.confirmAbort(this);
	}

	public ImageScanActivity()
	{
		super();
	}

	@Override
	public AtomicBoolean getCancelFlag()
	{
		return cancelFlag;
	}

	@Override
	public void setBusy(boolean working)
	{
		this.working = working;
	}

	@Override
	public boolean isActive()
	{
		return this.working;
	}

	@Override
	public ActionMode getActionMode()
	{
		// The mode the fragment started through JobActivity.startActionMode.
		return getActionModeCallback() != null ? getActionModeCallback().getActionMode() : null;
	}

	@Override
	public VolumeInfo getStorage()
	{
		return this.storage;
	}

	/**
	 * The order matters: getContainer must already resolve when the progress view is inflated, and
	 * the tracker must be stored before the fragment or anything else reads getProgressDialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// attachToRoot is false, so the container only provides layout parameters and the view is
		// not added to it here.
		View view = this.getLayoutInflater().inflate(R.layout.progress_scan_progress, this.getContainer(), false);
		if (view == null)
		{
			// Guards the inflate result, because the tracker is built around this view.
			Intrinsics.throwNpe();
		}

		// Stores into the notNull delegate; until this runs, getProgressDialog throws
		// IllegalStateException.
		this.setRestoreProgress(new ProgressTracker(view, null, 2, null));
		this.attachFragment((JobFragment) (new ImageScanFragment()));
		try
		{
			// Analytics failures are swallowed, so logging can never stop the screen from opening.
			Answers.getInstance().logCustom(new CustomEvent("Image Scan"));
		}
		catch (Throwable ignored)
		{
		}
	}

	/*
	 * Shows the unlock prompt, then passes the files to restoreFiles
	 */
	public final void startDeleteFlow(final List<? extends StorageEntry> files)
	{
		// Function reference that turns the unlock dialog's reward request into showRewardedAd on
		// the receiving activity, passing along the continuation the dialog supplies.
		final class PromptDeleteReward extends FunctionReference implements Function1
		{
			@Override
			public Unit invoke(Object p1)
			{
				rewardCallback((Function0<Unit>) p1);
				return Unit.INSTANCE;
			}

			public final void rewardCallback(Function0<Unit> p1)
			{
				Intrinsics.checkParameterIsNotNull(p1, "p1");
				((ImageScanActivity) this.receiver).showRewardedAd(p1);
			}

			@Override
			public final KDeclarationContainer getOwner()
			{
				return (KDeclarationContainer) Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
			}

			@Override
			public final String getName()
			{
				return "rewardCallback";
			}

			@Override
			public final String getSignature()
			{
				return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
			}

			PromptDeleteReward(ImageScanActivity activity)
			{
				super(1, activity);
			}
		}

		// Passed in the dialog's callback slot; when invoked it calls restoreFiles with the list
		// captured from startDeleteFlow.
		final class DeleteAction extends Lambda<Unit> implements Function0<Unit>
		{
			@Override
			public Unit invoke()
			{
				onConfirmed();
				return Unit.INSTANCE;
			}

			public final void onConfirmed()
			{
				ImageScanActivity.this.restoreFiles(files);
			}

			DeleteAction()
			{
				super(0);
			}
		}

		// This activity is both the gate and the host Activity; unlockOnly is false, ads are
		// enabled and not forced.
		AdGate.UnlockDialogs.showUnlockDialog$default(this, (Activity) this, false, 0, 0, 0, 0, (Function1) (new PromptDeleteReward((ImageScanActivity) this)), true, false, (Function0) (new DeleteAction()), 318, (Object) null);
	}

	@Override
	public void onBackPressed()
	{
		if (this.canNavigateBack())
		{
			super.onBackPressed();
		}
	}

	/**
	 * Up navigation goes through onBackPressed so the same abort confirmation applies. If that
	 * throws, the activity is finished directly, any error from finish is ignored, and the up
	 * event is always reported as handled.
	 */
	@Override
	public boolean onSupportNavigateUp()
	{
		try
		{
			onBackPressed();
		}
		catch (Throwable e)
		{
			try
			{
				this.finish();
			}
			catch (Throwable ignored)
			{
			}
		}
		return true;
	}

	/**
	 * Same unlock-then-act sequence as startDeleteFlow, but the confirmed action sends the entries
	 * to restoreFilesToDropbox.
	 */
	public final void startRestoreFlow(final List<? extends StorageEntry> entries)
	{
		final class PromptRestoreReward extends FunctionReference implements Function1
		{
			@Override
			public Unit invoke(Object p1)
			{
				rewardCallback((Function0<Unit>) p1);
				return Unit.INSTANCE;
			}

			public final void rewardCallback(Function0<Unit> p1)
			{
				Intrinsics.checkParameterIsNotNull(p1, "p1");
				((ImageScanActivity) this.receiver).showRewardedAd(p1);
			}

			@Override
			public final KDeclarationContainer getOwner()
			{
				return (KDeclarationContainer) Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
			}

			@Override
			public final String getName()
			{
				return "rewardCallback";
			}

			@Override
			public final String getSignature()
			{
				return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
			}

			PromptRestoreReward(ImageScanActivity activity)
			{
				super(1, activity);
			}
		}

		final class RestoreAction extends Lambda<Unit> implements Function0<Unit>
		{
			@Override
			public Unit invoke()
			{
				onConfirmed();
				return Unit.INSTANCE;
			}

			public final void onConfirmed()
			{
				ImageScanActivity.this.restoreFilesToDropbox(entries);
			}

			RestoreAction()
			{
				super(0);
			}
		}

		AdGate.UnlockDialogs.showUnlockDialog$default(this, (Activity) this, false, 0, 0, 0, 0, (Function1) (new PromptRestoreReward((ImageScanActivity) this)), true, false, (Function0) (new RestoreAction()), 318, (Object) null);
	}

	/**
	 * Gated like the other flows; once confirmed, the user picks a destination path and the files
	 * are restored into that directory.
	 */
	public final void startExportFlow(final List<? extends StorageEntry> files)
	{
		Intrinsics.checkParameterIsNotNull(files, "files");

		final class ExportReward extends FunctionReference implements Function1
		{
			@Override
			public Unit invoke(Object p1)
			{
				rewardCallback((Function0<Unit>) p1);
				return Unit.INSTANCE;
			}

			public final void rewardCallback(Function0<Unit> p1)
			{
				Intrinsics.checkParameterIsNotNull(p1, "p1");
				((ImageScanActivity) this.receiver).showRewardedAd(p1);
			}

			@Override
			public final KDeclarationContainer getOwner()
			{
				return (KDeclarationContainer) Reflection.getOrCreateKotlinClass(ImageScanActivity.class);
			}

			@Override
			public final String getName()
			{
				return "rewardCallback";
			}

			@Override
			public final String getSignature()
			{
				return "rewardCallback(Lkotlin/jvm/functions/Function0;)V";
			}

			ExportReward(ImageScanActivity activity)
			{
				super(1, activity);
			}
		}

		final class ExportAction extends Lambda<Unit> implements Function0<Unit>
		{
			@Override
			public Unit invoke()
			{
				export();
				return Unit.INSTANCE;
			}

			public final void export()
			{
				StringBuilder sb = new StringBuilder();
				File externalStorageDir = Environment.getExternalStorageDirectory();
				String storagePath;
				// Falls back to the fixed path when either the directory or its absolute path is
				// null. For example, a storage path of /storage/emulated/0 gives the default
				// target /storage/emulated/0/Undeleter.
				if (externalStorageDir == null || (storagePath = externalStorageDir.getAbsolutePath()) == null)
				{
					storagePath = "/mnt/sdcard";
				}
				String restoreTarget = sb.append(storagePath).append("/Undeleter")
						.toString();

				// Receives the path chosen in the restoreToPath prompt and restores the captured
				// files into it as a directory.
				final class ExportTarget extends Lambda<Unit> implements Function1<String, Unit>
				{
					@Override
					public Unit invoke(String target)
					{
						target(target);
						return Unit.INSTANCE;
					}

					public final void target(String it)
					{
						Intrinsics.checkParameterIsNotNull(it, "it");
						ImageScanActivity.this.restoreToDirectory((Context) ImageScanActivity.this, new File(it), files);
					}

					ExportTarget()
					{
						super(1);
					}
				}

				// recoverTo is null, so the prompt is given no single entry, only the storage
				// volume and the default target path.
				ImageScanActivity.this.restoreToPath((RewardAdActivity) ImageScanActivity.this, null, ImageScanActivity.this.getStorage(), restoreTarget, (Function1) (new ExportTarget()));
			}

			ExportAction()
			{
				super(0);
			}
		}

		AdGate.UnlockDialogs.showUnlockDialog$default(this, (Activity) this, false, 0, 0, 0, 0, (Function1) (new ExportReward((ImageScanActivity) this)), true, false, (Function0) (new ExportAction()), 318, (Object) null);
	}

	/**
	 * Rejects null before storing, because the notNull delegate holds the only reference to the
	 * tracker.
	 */
	public void setRestoreProgress(ProgressTracker progressHolder)
	{
		Intrinsics.checkParameterIsNotNull(progressHolder, "<set-?>");
		this.restoreProgressDelegate.setValue(this, propertyRefs[1], progressHolder);
	}

	@Override
	public GrowingLayout getContainer()
	{
		return (GrowingLayout) this.progressDelegate.getValue(this, propertyRefs[0]);
	}

	/**
	 * Instance field initializers run before onCreate, so this delegate exists when
	 * setRestoreProgress is first called; reads before that call throw.
	 */
	private final ReadWriteProperty restoreProgressDelegate = Delegates.INSTANCE.notNull();

	@Override
	public ProgressTracker getProgressDialog()
	{
		return (ProgressTracker) this.restoreProgressDelegate.getValue(this, propertyRefs[1]);
	}
}
