// Stand-in for the Appnext native ads SDK: how many ads a load asks for.
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {
    private int count;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }
}
