// Stand-in for the vendor SdkManager: ParcelActivity only obtains the instance.
package com.vendor.sdk;

public class SdkManager {
    private static final SdkManager INSTANCE = new SdkManager();

    public static SdkManager getInstance() {
        return INSTANCE;
    }
}
