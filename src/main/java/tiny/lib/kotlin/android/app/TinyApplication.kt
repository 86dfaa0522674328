/*
 * The static instance and AppContext are set in attachBaseContext, which runs before onCreate, so
 * code run from onCreate on can read them. DialogUtils is handed each activity as it is created or
 * resumed; the callbacks here never clear it on pause or destroy, so it keeps the last such
 * activity.
 */
package tiny.lib.kotlin.android.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import tiny.lib.misc.AppContext
import tiny.lib.misc.app.DialogUtils
import tiny.lib.support.android.app.Ex

/**
 * The application base: fills the app-context holders, tracks the activity in front (for dialogs)
 * and keeps the app's preferences.
 */
open class TinyApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        instance = this
        AppContext.init(this)
        Ex.attach(this)
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) = DialogUtils.setActivity(activity)
            override fun onActivityResumed(activity: Activity) = DialogUtils.setActivity(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * The name packageName plus _preferences is the file that Android's default shared preferences
     * use, so these values are the same ones a settings screen writes; each call makes a new
     * wrapper.
     */
    fun prefs(): Prefs = Prefs(getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE))

    /** Preference-backed properties; keys and defaults are resources. */
    inner class Prefs(private val preferences: SharedPreferences) {
        // Key and default are read from resources on every get; the default counts only while the
        // key is absent, and set uses apply, so memory changes at once and the disk write follows
        // later.
        fun booleanPref(keyRes: Int, defRes: Int): ReadWriteProperty<Any, Boolean> = object : ReadWriteProperty<Any, Boolean> {
            override fun getValue(thisRef: Any, property: KProperty<*>) =
                preferences.getBoolean(getString(keyRes), resources.getBoolean(defRes))

            override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
                preferences.edit().putBoolean(getString(keyRes), value).apply()
        }
    }

    companion object {
        /**
         * Null until attachBaseContext has run.
         */
        @JvmField
        var instance: TinyApplication? = null
    }
}
