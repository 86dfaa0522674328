/* Stand-in for the OneAudience SDK (an audience-data ad SDK): init does nothing here. */
package com.oneaudience.sdk;

import android.content.Context;

public final class OneAudience {
    private OneAudience() {
    }

    public static void init(Context context, String appKey, boolean consent) {
    }
}
