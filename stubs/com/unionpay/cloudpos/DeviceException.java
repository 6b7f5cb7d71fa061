// Stand-in for the UnionPay cloudpos DeviceException: thrown by device calls.
package com.unionpay.cloudpos;

public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
