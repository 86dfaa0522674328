/*
 * Shows the about screen with the installed version name filled into a string resource, and treats
 * the action bar's up arrow as closing the screen.
 */
package fennevio.apps.undelete.ui

import android.os.Bundle
import android.widget.TextView
import fennevio.apps.undelete.R
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.HostActivity
import tiny.lib.misc.app.bindView

/** The app's name, version and what it does. */
@ContentView("R.layout.about_activity")
class AboutActivity : HostActivity() {
    private val version: TextView by bindView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Flags 0 ask only for this app's basic package data, which is enough to read its
        // versionName.
        version.text = getString(R.string.about_version, packageManager.getPackageInfo(packageName, 0).versionName)
    }

    /**
     * Up finishes this activity rather than opening a parent, so the user returns to whichever
     * screen opened it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
