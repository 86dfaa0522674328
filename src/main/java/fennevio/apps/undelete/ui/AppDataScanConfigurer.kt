/*
 * Sets the app-data scan text resource on a wizard builder, then removes the adapter from the
 * captured list view.
 */
package fennevio.apps.undelete.ui

import android.widget.ListView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal class AppDataScanConfigurer(private val list: ListView) : Lambda<Unit>(1), Function1<Wizard.Builder, Unit> {

  public override fun invoke(builder: Wizard.Builder) {
    builder.setTextRes(R.string.wizardAppDataScanText)
    // With a null adapter the list has no rows to show.
    list.setAdapter(null)
  }
}
