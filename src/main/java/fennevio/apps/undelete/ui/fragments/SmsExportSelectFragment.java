/*
 * Shows a dialog of preferences built from the sms_restore_preferences XML, offering two SMS
 * restore targets. A click on either entry runs the matching callback field and then dismisses the
 * dialog. Both callbacks start as shared no-op functions and are replaced through their setters.
 * The two Preference objects come from read-only delegates, looked up by the property references
 * held in propertyRefs. The tag used to find the fragment is exposed both statically and through
 * the companion.
 */
package fennevio.apps.undelete.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.R;

import tiny.lib.misc.annotations.PreferenceXml;
import tiny.lib.misc.app.ExPreferenceDialogFragment;
import tiny.lib.support.extensions.async.PrefDelegates;
import tiny.lib.support.android.app.Ex;

@PreferenceXml(value = "R.xml.sms_restore_preferences")
public final class SmsExportSelectFragment extends ExPreferenceDialogFragment {

    /**
     * The no-op defaults let a click call the callback without any null check, even when no caller
     * has set one.
     */
    private Function0<Unit> onRestoreToFile = (Function0) DefaultRestoreToFileAction.INSTANCE;
    private Function0<Unit> onRestoreToSystemLog = (Function0) DefaultRestoreToSystemLogAction.INSTANCE;
    private final ReadOnlyProperty prefItemRestoreToFileDelegate = PrefDelegates.INSTANCE.preference(true);
    private final ReadOnlyProperty prefItemRestoreToSystemLogDelegate = PrefDelegates.INSTANCE.preference(true);
    /**
     * Index 0 describes prefItemRestoreToFile and index 1 prefItemRestoreToSystemLog; the getters
     * pass these entries to their delegates, so the order must match.
     */
    static final KProperty[] propertyRefs = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmsExportSelectFragment.class), "prefItemRestoreToFile", "getPrefItemRestoreToFile()Landroid/preference/Preference;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SmsExportSelectFragment.class), "prefItemRestoreToSystemLog", "getPrefItemRestoreToSystemLog()Landroid/preference/Preference;"))};
    public static final Companion companion = new Companion(null);

    public static final class Companion {

        private Companion() {
        }

        public final String getTag() {
            return SmsExportSelectFragment.getFragmentTag();
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    /**
     * Fragment tag returned both by getFragmentTag and by Companion.getTag.
     */
    private static String tag = "SmsExportSelectFragment";

    public static final String getFragmentTag() {
        return tag;
    }

    public final Function0<Unit> getOnRestoreToFile() {
        return this.onRestoreToFile;
    }

    /**
     * Null is rejected here, so the field always holds a callable function.
     */
    public final void setOnRestoreToFile(Function0<Unit> function0) {
        Intrinsics.checkParameterIsNotNull(function0, "<set-?>");
        this.onRestoreToFile = function0;
    }

    public final Function0<Unit> getOnRestoreToSystemLog() {
        return this.onRestoreToSystemLog;
    }

    public final void setOnRestoreToSystemLog(Function0<Unit> function0) {
        Intrinsics.checkParameterIsNotNull(function0, "<set-?>");
        this.onRestoreToSystemLog = function0;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle viewSavedInstanceState) {
        super.onViewCreated(view, viewSavedInstanceState);
        // The listener reads the callback through the getter when the click happens, so a setter
        // call made after the view is created still takes effect.
        getPrefItemRestoreToFile().setOnPreferenceClickListener((Preference.OnPreferenceClickListener) new Preference.OnPreferenceClickListener() {
            @Override

            public final boolean onPreferenceClick(Preference it) {
                SmsExportSelectFragment.this.getOnRestoreToFile().invoke();
                // Returning true marks the click as handled once the callback has run and the
                // dialog is dismissed.
                SmsExportSelectFragment.this.dismiss();
                return true;
            }
        });
        getPrefItemRestoreToSystemLog().setOnPreferenceClickListener((Preference.OnPreferenceClickListener) new Preference.OnPreferenceClickListener() {
            @Override

            public final boolean onPreferenceClick(Preference it) {
                // Same sequence for the system log entry: run its callback, dismiss, and report
                // the click handled.
                SmsExportSelectFragment.this.getOnRestoreToSystemLog().invoke();
                SmsExportSelectFragment.this.dismiss();
                return true;
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from the base class keeps its setup and only gets the SMS restore selection
        // title.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.sms_restore_select_title);
        Intrinsics.checkExpressionValueIsNotNull(dialog, "dialog");
        return dialog;
    }

    public final Preference getPrefItemRestoreToFile() {
        // The delegate resolves the Preference for the property described by propertyRefs[0].
        return (Preference) this.prefItemRestoreToFileDelegate.getValue(this, propertyRefs[0]);
    }

    public final Preference getPrefItemRestoreToSystemLog() {
        // Uses propertyRefs[1], the entry naming prefItemRestoreToSystemLog.
        return (Preference) this.prefItemRestoreToSystemLogDelegate.getValue(this, propertyRefs[1]);
    }
}
