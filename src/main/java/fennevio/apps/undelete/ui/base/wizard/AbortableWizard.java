/*
 * Describes a screen that runs a long operation with a progress view inside a growing container
 * and can be stopped partway through. The worker polls the shared AtomicBoolean from
 * getAbortRequested, and Helper.confirmAbort sets it to true once the user confirms in a dialog.
 * While isActive is true, the helper returns false so the caller stays where it is, and the dialog
 * decides the rest.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;
import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.ProgressTracker;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import tiny.lib.support.android.app.Ex;
import tiny.lib.ui.dialogs.alert.Alert;

public interface AbortableWizard {

    final class Helper {
        // Returns true when nothing is running; otherwise asks the user to confirm the abort and returns false.
        public static boolean confirmAbort(final AbortableWizard wizard) {
            if (wizard.isActive()) {
                Ex.app.ensureReady();
                Alert.Builder dialogBuilder = new Alert.Builder();
                dialogBuilder.setTitle(R.string.confirmAbort);
                dialogBuilder.setMessage(R.string.abortShred);
                dialogBuilder.setPositiveButton(R.string.abort, new Function1<DialogInterface, Unit>() {
                    public void onAbort(DialogInterface $receiver) {
                        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                        // A flag that is already true means an abort was confirmed before, so this
                        // repeat confirmation clears busy and removes the progress view itself
                        // instead of leaving that to the worker's final step.
                        if (wizard.getAbortRequested().get()) {
                            wizard.setBusy(false);
                            wizard.getContainer().removeView(wizard.getProgressDialog().getView());
                        }
                        // On every confirmation the title switches to aborting and the flag is
                        // raised; the shred loop checks it before each file.
                        wizard.getProgressDialog().setTitleRes(R.string.message_aborting);
                        wizard.getAbortRequested().set(true);
                    }

                    @Override
                    public Unit invoke(DialogInterface dialogInterface) {
                        onAbort(dialogInterface);
                        return Unit.INSTANCE;
                    }
                });
                dialogBuilder.setNegativeButton(R.string.no);
                dialogBuilder.build().show();
                return false;
            }
            return true;
        }
    }


    GrowingLayout getContainer();

    void setBusy(boolean busy);

    ActionMode getActionMode();

    boolean isActive();

    AtomicBoolean getAbortRequested();

    ProgressTracker getProgressDialog();
}
