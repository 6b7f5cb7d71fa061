// Stand-in for the Telpo SystemUtil: a() reports the device type, here no Telpo model.
package com.telpo.tps550.api.util;

public class SystemUtil {
    public static int a() {
        return a_2.a_3.OTHER.ordinal();
    }
}
