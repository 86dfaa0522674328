/*
 * A predicate that keeps wizard items that are not headers and whose file type category equals the
 * captured item's category.
 */
package fennevio.apps.undelete.ui

import kotlin.jvm.internal.Lambda

internal class CategoryFilter(private val item: WizardActivity.WizardItem) : Lambda<Boolean>(1), Function1<WizardActivity.WizardItem, Boolean> {

  public override fun invoke(it: WizardActivity.WizardItem): Boolean {
    // The `&&` short-circuits, so a header item's file type is never read.
    return !it.isHeader() && it.fileType.category == item.getCategory()
  }
}
