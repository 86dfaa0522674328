package fennevio.apps.undelete.util

import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import fennevio.apps.undelete.storage.FileEntry
import java.io.File

/**
 * Where Picasso reads thumbnails of found files: undeleter://indices/<index in the scan's results>
 * and undeleter://gfo/<path>:<position>:<size> (a region of a file, as the image scan finds them).
 */
class EntryRequestHandler : RequestHandler() {
    override fun canHandleRequest(data: Request) = data.uri?.scheme == "undeleter"

    override fun load(request: Request, networkPolicy: Int): Result? {
        val uri = request.uri
        val stream = when (uri.host) {
            "indices" -> FileRecoveryManager.instance.getFileAt(uri.lastPathSegment!!.toInt())?.let { it.openStream(it.volume) }
            "gfo" -> {
                val region = uri.path!!.split(':')
                FileEntry(File(region.dropLast(2).joinToString(":"))).apply {
                    position = region[region.size - 2].toLong()
                    size = region.last().toLong()
                }.openStream(null)
            }
            else -> null
        } ?: return null
        return Result(stream, Picasso.LoadedFrom.DISK)
    }
}
