package fennevio.apps.undelete.storage.appdata

import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.apps.data.AppDataItem

/** The apps whose deleted data the app restores: the call log, SMS, WhatsApp and Viber. */
object AppDataRegistry {
    private val apps = listOf(
            AppDataItem("com.android.providers.contacts", R.string.appCallLog, R.string.appCallLogDescription, R.drawable.app_call_log),
            AppDataItem("com.android.providers.telephony", R.string.appSms, R.string.appSmsDescription, R.drawable.app_sms),
            AppDataItem("com.whatsapp", R.string.appWhatsApp, R.string.appWhatsAppDescription, R.drawable.app_whatsapp),
            AppDataItem("com.viber.voip", R.string.appViber, R.string.appViberDescription, R.drawable.app_viber))

    @JvmStatic
    fun supportedApps(): Iterable<AppDataItem> = apps

    /** Where apps keep their data: a setting (system property undelete.dataRoot), so the device stand-in's can be used. */
    @JvmStatic
    fun dataRoot(): String = System.getProperty("undelete.dataRoot", "/data/data")
}
