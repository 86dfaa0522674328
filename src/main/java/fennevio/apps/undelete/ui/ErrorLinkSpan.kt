package fennevio.apps.undelete.ui

import android.content.Context
import android.text.style.ClickableSpan
import android.view.View
import tiny.lib.log.Log2
import tiny.lib.support.app.ContextHolder

class ErrorLinkSpan internal constructor() : ClickableSpan() {

  /**
   * ContextHolder.context must be non-null here; a null value fails the Context cast.
   */
  override fun onClick(widget: View) {
    Log2.sendLog(ContextHolder.context as Context, "ERROR_ON_ENUMERATE")
  }
}
