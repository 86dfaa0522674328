/*
 * A predicate on a wizard builder that ignores its argument and always returns true.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard
import kotlin.jvm.internal.Lambda

internal object AcceptAll : Lambda<Boolean>(1), Function1<Wizard.Builder, Boolean> {

    override fun invoke(builder: Wizard.Builder): Boolean {
        return true
    }
}
