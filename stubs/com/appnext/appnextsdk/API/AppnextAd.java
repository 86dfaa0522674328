// Stand-in for the Appnext native ads SDK: one ad (the stand-in never serves any).
package com.appnext.appnextsdk.API;

public class AppnextAd {
    public String getImageURL() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdDescription() {
        return null;
    }
}
