package fennevio.apps.undelete.ui.base

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

/** A category tab's title: its name and, once counted, the number of files found, in color. */
class CategoryTab(context: Context, private val title: CharSequence, private val color: Int) : SpannableStringBuilder(title) {
    fun setText(count: Int) {
        replace(0, length, "$title ($count)")
        setSpan(ForegroundColorSpan(color), title.length + 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
