// Stand-in for the UnionPay cloudpos KeyInfo: named by the project's PINPadDeviceExt.
package com.unionpay.cloudpos.pinpad;

public class KeyInfo {
}
