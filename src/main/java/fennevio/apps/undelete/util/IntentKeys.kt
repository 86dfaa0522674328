package fennevio.apps.undelete.util

/** The keys under which the screens hand each other their extras and arguments. */
object IntentKeys {
    object Extras {
        /** Which app's data: its place in AppDataRegistry.supportedApps (0 call log, 1 SMS, 2 WhatsApp, 3 Viber). */
        @JvmStatic val typeKey = "type"
        @JvmStatic val rootKey = "root"
        @JvmStatic val deviceLabelKey = "device_label"
        /** The app's package; its applicationInfo.dataDir is the folder of its data. */
        @JvmStatic val packageInfoKey = "package_info"
        /** The HTML report HtmlPreviewActivity shows. */
        @JvmStatic val filePath = "file_path"
    }
}
