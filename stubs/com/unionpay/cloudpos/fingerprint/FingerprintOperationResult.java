// Stand-in for the UnionPay cloudpos FingerprintOperationResult: named by the project's FingerprintDevice.
package com.unionpay.cloudpos.fingerprint;

public class FingerprintOperationResult {
}
