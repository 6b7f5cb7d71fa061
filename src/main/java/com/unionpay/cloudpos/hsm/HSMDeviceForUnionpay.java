/*
 * Adds to the HSM device injection of a private key under an ID.
 */
package com.unionpay.cloudpos.hsm;

/**
 * HSM for unionpay
 *
 */
public interface HSMDeviceForUnionpay extends HSMDevice{
    
    boolean injectPrivateKey(byte[] key, int keyID);
    
}
