/*
 * Previews a ZIP archive by listing the names of its entries. showPreview attaches an adapter and
 * creates a sink whose subscriber adds each name to that adapter. It then gives loadPreview a
 * loader that opens the entry's file descriptor, buffers it, reads it as a ZipInputStream and
 * appends each entry name to the sink. When no entry is read, an error message is shown on the UI
 * thread.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.content.Context
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.StorageEntry
import tiny.lib.misc.annotations.ContentView
import tiny.lib.misc.app.bindView
import tiny.lib.support.extensions.async.PrefDelegates
import tiny.lib.support.extensions.async.appendTo
import tiny.lib.extensions.android.runOnUi
import java.io.BufferedInputStream
import java.util.zip.ZipInputStream

@ContentView(value = "R.layout.preview_fragment_list")
class ZipPreviewFragment : PreviewFragment() {

    private val listView by bindView<ListView>()

    override fun showPreview(file: StorageEntry) {

        val adapter = ZipLineAdapter(activity!!, R.layout.arc_preview_line_item)
        listView.adapter = adapter

        val sink = PrefDelegates.worker.create().subscribe(0) { adapter.add(it) }

        loadPreview<Any?>(file) {

            it.isLoaded = true

            it.setLoader {
                // AutoCloseInputStream closes the descriptor when the stream closes, and use
                // closes the whole chain after the block, also when it throws.
                ZipInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(it.openFile()), 8192)).use {

                    runOnUi {
                        showError(0)
                        showLoading(false)
                    }

                    var i = 0

                    // There is no entry limit: the loop stops only at the end of the archive or
                    // once the fragment is no longer added.
                    while (isAdded) {

                        val nextEntry = it.nextEntry ?: break
                        i++
                        val fileName = nextEntry.name

                        if (fileName != null)
                            fileName.appendTo(sink)
                    }

                    // i is 0 when the archive yields no entry, or when the fragment was already
                    // detached before the first read.
                    if (i == 0)
                        runOnUi {
                            showError(R.string.no_preview_failed)
                        }
                }
            }
        }
    }


    /**
     * Rows reuse convertView when it is a TextView and otherwise inflate layoutId, with one entry
     * name per row.
     */
    private class ZipLineAdapter(context: Context, private val layoutId: Int) : ArrayAdapter<String>(context, 0) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val textLine: TextView = (convertView as? TextView)
                ?: LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as TextView

            textLine.text = getItem(position)

            return textLine
        }
    }
}
