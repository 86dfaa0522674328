package fennevio.apps.undelete.ui

import tiny.lib.ad.AdInjector

/**
 * Subclassing keeps AdInjector as the superclass type argument, readable through reflection at
 * runtime.
 */
class ItemTypeToken internal constructor() : g.a.a.a.a_2<AdInjector>()
