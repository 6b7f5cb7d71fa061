// Stand-in for the UnionPay cloudpos printer Format: parameters are accepted and ignored.
package com.unionpay.cloudpos.printer;

public class Format {
    public void setParameter(String key, String value) {
    }
}
