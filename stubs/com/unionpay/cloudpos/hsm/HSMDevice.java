// Stand-in for the UnionPay cloudpos HSMDevice: extended by the project's HSMDeviceForUnionpay.
package com.unionpay.cloudpos.hsm;

import com.unionpay.cloudpos.Device;

public interface HSMDevice extends Device {
}
