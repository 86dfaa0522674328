/*
 * Previews a storage entry as lines of text in a list. showPreview attaches an adapter and creates
 * a sink from PrefDelegates.worker whose subscriber adds each emitted line to that adapter. It
 * then gives loadPreview a loader that opens the entry's stream, clears the error and loading
 * state on the UI thread, and reads lines into the sink. Reading ends at the line cap, at end of
 * stream, when the fragment is no longer added, or on the first exception.
 */
package fennevio.apps.undelete.ui.fragments.preview

import android.content.Context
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
import tiny.lib.support.LogUtils
import tiny.lib.extensions.android.runOnUi

@ContentView(value = "R.layout.preview_fragment_text")
class TextPreviewFragment : PreviewFragment() {

    private val textPreview by bindView<ListView>()

    override fun showPreview(file: StorageEntry) {

        val adapter = TextLineAdapter(activity!!, R.layout.text_preview_line_item)
        textPreview.adapter = adapter

        // Lines reach the adapter only through this subscriber; the loader appends to the sink
        // instead of to the adapter.
        val sink = PrefDelegates.worker.create().subscribe(0) { adapter.add(it) }

        loadPreview<Any?>(file) {

            it.isLoaded = true

            it.setLoader {

                (it.openStream(it.volume))?.use { stream ->

                    runOnUi {
                        showError(0)
                        showLoading(false)
                    }

                    stream.seek(0)

                    var b = stream.readTextLine(500, true)
                    // With a first line present, i starts at 1 and the loop check passes for i
                    // from 1 to 999, so up to 999 lines are appended.
                    var i = if (b != null) 1 else 0

                    // At most 1000 lines are shown
                    while (b != null && i++ < 1000) {
                        try {
                            if (isAdded) {
                                b.appendTo(sink)
                                b = stream.readTextLine(500, true)
                            } else {
                                break
                            }
                        } catch (e: Exception) {
                            LogUtils.logWarning(this, "Error", e)
                            break
                        }
                    }

                    // i stays 0 only when the first read returned null, so an empty stream shows
                    // the failure message.
                    if (i == 0)
                        runOnUi {
                            showError(R.string.no_preview_failed)
                        }
                }
            }
        }
    }


    /**
     * Rows reuse convertView when it is a TextView and otherwise inflate layoutId. The 0 resource
     * passed to the base class goes unused because getView is overridden.
     */
    private class TextLineAdapter(context: Context, private val layoutId: Int) : ArrayAdapter<String>(context, 0) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val textLine: TextView = convertView as? TextView
                    ?: LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as TextView

            textLine.text = getItem(position)

            return textLine
        }
    }
}
