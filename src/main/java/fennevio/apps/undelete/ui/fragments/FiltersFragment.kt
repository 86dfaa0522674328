/*
 * Shows a dialog with two filter preferences, fills them from AppSettings when the view is created
 * and writes each edit back as it happens. The size field takes a number with an optional k, m or
 * g suffix. onPreferenceChange cleans that text, turns it into a byte count, stores it and
 * rebuilds the summary through updateSizeSummary. The hide-not-deleted option is removed from the
 * screen when the arguments mark a deep or generic scan. On dismiss it refreshes
 * FileRecoveryManager and then runs every registered dismiss callback, and onDestroy empties that
 * list.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.Preference
import android.view.View
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.util.AppSettings
import fennevio.apps.undelete.util.BitmapUtils
import fennevio.apps.undelete.util.FileRecoveryManager
import tiny.lib.log.Log2
import tiny.lib.misc.annotations.PreferenceXml
import tiny.lib.misc.app.ExPreferenceDialogFragment
import tiny.lib.support.extensions.async.PrefDelegates
import tiny.lib.support.LogUtils

@PreferenceXml("R.xml.filters_preferences")
class FiltersFragment : ExPreferenceDialogFragment() {

    val prefHideNotDeletedFiles by PrefDelegates.preference<CheckBoxPreference>(required = true)

    val prefSizeFilterLowerLimit by PrefDelegates.preference<EditTextPreference>(required = true)

    override fun onCreate(savedInstanceBundle: Bundle?) {
        super.onCreate(savedInstanceBundle)
        setStyle(STYLE_NORMAL, R.style.Theme_Undelete_Dialog_Light)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val key1 = prefSizeFilterLowerLimit.key
        val key2 = prefHideNotDeletedFiles.key


        prefHideNotDeletedFiles.isChecked = AppSettings.instance.hideNotDeletedFiles

        // The field first shows the kept limit as a plain byte count.
        prefSizeFilterLowerLimit.text = AppSettings.instance.sizeLowerLimit.toString()

        val deepScan = arguments?.getBoolean(ScanActivity.EXTRA_DEEP_SCAN) ?: false
        val genericSan = arguments?.getBoolean(ScanActivity.EXTRA_GENERIC_SCAN) ?: false

        // Missing arguments count as false for both flags, so the checkbox stays unless a flag is
        // set to true.
        if (deepScan || genericSan) {
            preferenceScreen.removePreference(prefHideNotDeletedFiles)
        }

        // The summary comes from the stored limit, so a stored 0 shows the "none" text.
        updateSizeSummary(AppSettings.instance.sizeLowerLimit)
    }

    /**
     * Callbacks run in the order they were added on each dismiss, and they are dropped in
     * onDestroy.
     */
    private val dismissCallbacks: MutableList<() -> Unit> = mutableListOf()

    fun addDismissCallback(callback: () -> Unit) {
        dismissCallbacks.add(callback)
    }

    override fun onCreateDialog(savedInstanceBundle: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceBundle)
        dialog.setTitle(R.string.filters)
        return dialog
    }


    /**
     * The recovery manager is refreshed before any registered callback is invoked.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        FileRecoveryManager.instance.refresh()
        dismissCallbacks.forEach { it.invoke() }
    }

    override fun onDestroy() {
        dismissCallbacks.clear()
        super.onDestroy()
    }

    override fun onPreferenceChange(preference: Preference, value: Any?): Boolean {

        if (preference == prefHideNotDeletedFiles) {

            AppSettings.instance.hideNotDeletedFiles = value as Boolean

        } else if (preference == prefSizeFilterLowerLimit) {
            // Keeps digits and unit letters (k, m, g); repeated unit letters collapse into one
            val sizeRaw: String? = (value as? String)?.lowercase()?.replace(Regex("[^0-9kmg]"), "")?.replace(Regex("([kmg]{1})+"), "$1")

            // Example: "12 MB" becomes "12 mb", then "12m", so the last char 'm' gives
            // 12*1024*1024 = 12582912. A null or non-String value, or a string that cleans to
            // empty, gives 0.
            val sizeRawLong = sizeRaw?.let { cleared ->

                PrefDelegates.worker.execute {
                    prefSizeFilterLowerLimit.text = cleared
                }

                cleared.length.takeIf { length -> length > 0 }?.let { sizeLength ->
                    if (Log2.DEBUG) LogUtils.logInfo(this@FiltersFragment, "raw: " + value + ", cleared: " + cleared
                            + ", last: " + cleared[sizeLength - 1] + ", digit: " + cleared[sizeLength - 1].isDigit(), null as Throwable?)

                    // Only the final character picks the unit, and every letter is then removed
                    // before parsing. So "2g" gives 2147483648, while "1k5" ends in a digit and
                    // gives plain 15 bytes.
                    when (cleared[sizeLength - 1]) {
                        'g' -> cleared.replace(Regex("[^0-9]"), "").parseLongOrDefault(0) * 1024 * 1024 * 1024
                        'm' -> cleared.replace(Regex("[^0-9]"), "").parseLongOrDefault(0) * 1024 * 1024
                        'k' -> cleared.replace(Regex("[^0-9]"), "").parseLongOrDefault(0) * 1024
                        else -> cleared.replace(Regex("[^0-9]"), "").parseLongOrDefault(0)
                    }
                } ?: 0L
            } ?: 0L

            // A multiplied value can overflow Long and wrap negative. Any negative result is
            // stored as 0, which means no limit.
            val sizeRawLongCorrected = when {
                sizeRawLong < 0 -> 0L
                else -> sizeRawLong
            }

            updateSizeSummary(sizeRawLongCorrected)

            AppSettings.instance.sizeLowerLimit = sizeRawLongCorrected

        } else {
            // Any other preference falls through to the base class handling.
            return super.onPreferenceChange(preference, value)
        }

        // Returning true accepts the change for both handled preferences.
        return true
    }


    /**
     * The summary is the fixed text, a blank line and a current-limit line. Positive sizes are
     * formatted by BitmapUtils, and zero or less shows "none".
     */
    fun updateSizeSummary(sizeRawLong: Long) {
        val sizeSummary = getString(R.string.size_filter_low_limit_summary)

        if (sizeRawLong > 0)
            prefSizeFilterLowerLimit.summary = sizeSummary +
                    "\n\n" + getString(R.string.current_size_limit, BitmapUtils.formatFileSize(activity, null, sizeRawLong, false))
        else
            prefSizeFilterLowerLimit.summary = sizeSummary +
                    "\n\n" + getString(R.string.current_size_limit, getString(R.string.none))
    }


    override fun onPreferenceClick(preference: Preference?): Boolean {
        return super.onPreferenceClick(preference)
    }

    companion object {

        val tag: String = "FiltersFragment"
    }


    /**
     * Any exception from toLong, such as an empty string or digits beyond the Long range, yields
     * the default.
     */
    fun String.parseLongOrDefault(default: Long): Long {
        return try {
            toLong()
        } catch (e: Throwable) {
            default
        }

    }
}
