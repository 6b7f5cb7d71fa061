// Stand-in for the UnionPay cloudpos PINPadDevice: extended by the project's PINPadDeviceExt.
package com.unionpay.cloudpos.pinpad;

import com.unionpay.cloudpos.Device;

public interface PINPadDevice extends Device {
}
