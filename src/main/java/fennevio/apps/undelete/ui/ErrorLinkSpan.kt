/*
 * A clickable text span whose tap sends the app log through Log2 with the tag ERROR_ON_ENUMERATE.
 */
package fennevio.apps.undelete.ui

import android.text.style.ClickableSpan
import android.view.View
import tiny.lib.log.Log2
import tiny.lib.misc.AppContext

class ErrorLinkSpan internal constructor() : ClickableSpan() {

  /**
   * Sends the log from the application context.
   */
  override fun onClick(widget: View) {
    Log2.sendLog(AppContext.getContext(), "ERROR_ON_ENUMERATE")
  }
}
