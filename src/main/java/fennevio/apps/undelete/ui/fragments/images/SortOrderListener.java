/*
 * Handles a button press in the sort dialog. It saves a sort order and the group checked in the
 * dialog to AppSettings, then dispatches a resort so the list is rebuilt with the comparator those
 * settings now give. It keeps the dialog builder so the checked item is read when a button is
 * pressed, not when the dialog opens.
 */
package fennevio.apps.undelete.ui.fragments.images;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.util.AppSettings;

import tiny.lib.ui.dialogs.alert.Alert;

final class SortOrderListener extends Lambda implements Function2 {
    final Alert.Builder builder;
    final ImageScanFragment fragment;

    @Override
    public Object invoke(Object dialog, Object which) {
        this.onSortChosen((DialogInterface) dialog, ((Number) which).intValue());
        return Unit.INSTANCE;
    }

    public final void onSortChosen(DialogInterface $receiver, int which) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        // The positive button stores getDefaultSortDirection, and any other button stores
        // getDefaultSortOrder.
        AppSettings.instance.setSortOrder(which == DialogInterface.BUTTON_POSITIVE ? AppSettings.instance.getDefaultSortDirection() : AppSettings.instance.getDefaultSortOrder());
        AppSettings.instance.setSortGroup(this.builder.getCheckedItem());
        // The settings are written before this dispatch because the resort reads
        // AppSettings.getComparator when it builds the new list.
        ImageScanFragment.access$getResortRefilterDispatcherOf(this.fragment).dispatch(Unit.INSTANCE);
    }

    SortOrderListener(Alert.Builder builder, ImageScanFragment fragment) {
        super(2);
        this.builder = builder;
        this.fragment = fragment;
    }

}
