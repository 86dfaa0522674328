/*
 * An Injekt type reference that captures the full generic type AdInjector.
 */
package fennevio.apps.undelete.ui

import tiny.lib.ad.AdInjector

class ItemTypeToken internal constructor() : uy.kohesive.injekt.api.FullTypeReference<AdInjector>()
