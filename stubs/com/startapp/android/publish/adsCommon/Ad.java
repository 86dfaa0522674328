/* Stand-in for the StartApp ad SDK: only the members the app calls. Ads never load, so nothing shows. */
package com.startapp.android.publish.adsCommon;

public interface Ad {
}
