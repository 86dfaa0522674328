package fennevio.apps.undelete.util

import com.google.api.services.drive.model.File
import tiny.lib.sync.DriveSync
import tiny.lib.sync.DropboxSync
import java.io.InputStream

/** One Drive or Dropbox request as FileWizard describes it: its content and its callbacks. */
class CloudRequest {
    private var input: () -> InputStream? = { null }
    private var length: () -> Long = { -1L }
    private var start: () -> Unit = {}
    private var success: (File) -> Unit = {}
    private var error: (Int) -> Unit = {}
    private var complete: () -> Unit = {}

    fun input(open: () -> InputStream?) { input = open }
    fun length(size: () -> Long) { length = size }
    fun onStart(action: () -> Unit) { start = action }
    fun onSuccess(action: (File) -> Unit) { success = action }
    fun onError(action: (Int) -> Unit) { error = action }
    fun onComplete(action: () -> Unit) { complete = action }

    internal fun drive(): Pair<InputStream?, DriveSync.CreateListener> = input() to object : DriveSync.CreateListener {
        override fun onStart(name: String?) = start()
        override fun onSuccess(name: String?, file: File) = success(file)
        override fun onFinish(name: String?) {}
        override fun onError(name: String?, err: Int) = error(err)
    }

    /** Errors go to onError; every other outcome ends in onComplete. */
    internal fun dropbox(path: String) = DropboxSync.getInstance().uploadAsync(input(), length(), path, object : DropboxSync.UploadCallback {
        private var failed = false
        override fun onStart(remotePath: String?) = start()
        override fun onError(remotePath: String?, reason: Int) { failed = true; error(reason) }
        override fun onFinish(remotePath: String?) { if (!failed) complete() }
        override fun onSuccess(remotePath: String?) {}
    })
}

/** Creates the folders of path, each in the one before it, and hands the last to onSuccess. */
fun DriveSync.createFolder(path: String, build: CloudRequest.() -> Unit) {
    val last = CloudRequest().apply(build).drive().second
    fun create(names: List<String>, parentId: String?) {
        // The parent's id travels as the description, which DriveSync files the folder under.
        createFolder(names[0], parentId, if (names.size == 1) last else object : DriveSync.CreateListener by last {
            override fun onSuccess(name: String?, file: File) = create(names.drop(1), file.id)
        })
    }
    create(path.split('/'), null)
}

/** Uploads a stream as name into the folder with id folderId. */
fun DriveSync.upload(name: String, folderId: String, build: CloudRequest.() -> Unit) {
    val (stream, listener) = CloudRequest().apply(build).drive()
    uploadStreamAsync(stream, name, folderId, listener)
}

/** Puts a stream at path. */
fun DropboxSync.putFile(path: String, build: CloudRequest.() -> Unit) = CloudRequest().apply(build).dropbox(path)
