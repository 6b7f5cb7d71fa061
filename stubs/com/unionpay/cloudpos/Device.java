// Stand-in for the UnionPay cloudpos Device: the common type of the terminal's devices.
package com.unionpay.cloudpos;

public interface Device {
}
