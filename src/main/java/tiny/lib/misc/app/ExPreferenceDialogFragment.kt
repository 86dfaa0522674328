/*
 * Inflates the preference screen that the class's @PreferenceXml names and registers this fragment
 * as change and click listener on every preference in it, nested groups included. It then shows
 * that screen bound to a ListView. onCreate must run before onCreateView, since the view binds the
 * screen that onCreate inflates.
 */
package tiny.lib.misc.app

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.preference.PreferenceScreen
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import tiny.lib.misc.annotations.PreferenceXml
import tiny.lib.misc.utils.StringResolver

/**
 * A dialog that shows the preference screen its @PreferenceXml names, kept in the app's default
 * preferences; it hears every preference's changes and clicks.
 */
open class ExPreferenceDialogFragment : DialogFragment(), Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    lateinit var preferenceScreen: PreferenceScreen
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the concrete class is checked, not its superclasses; a class without the annotation
        // makes the !! throw.
        val xml = StringResolver.resolveId(activity, javaClass.getAnnotation(PreferenceXml::class.java)!!.value)
        preferenceScreen = PreferenceManager(activity, 100).inflateFromResource(activity, xml, null)
        listen(preferenceScreen)
    }

    /**
     * Recurses so that preferences inside nested groups get both listeners too.
     */
    private fun listen(group: PreferenceGroup) {
        for (i in 0 until group.preferenceCount) group.getPreference(i).let {
            it.onPreferenceChangeListener = this
            it.onPreferenceClickListener = this
            if (it is PreferenceGroup) listen(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            ListView(activity).also { preferenceScreen.bind(it) }

    /**
     * Accepting every change lets the new value be stored; a subclass may return false to reject
     * one.
     */
    override fun onPreferenceChange(preference: Preference, value: Any?) = true

    override fun onPreferenceClick(preference: Preference?) = false
}
