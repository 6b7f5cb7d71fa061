// Stand-in for the UnionPay cloudpos OperationListener: named by the project's FingerprintDevice.
package com.unionpay.cloudpos;

public interface OperationListener {
}
