/*
 * Extends the PIN pad with master and user key updates that carry a check value and check type,
 * plus data encryption taking an IV and padding type.
 */
package com.unionpay.cloudpos.ext.pinpad;

import com.unionpay.cloudpos.pinpad.KeyInfo;
import com.unionpay.cloudpos.pinpad.PINPadDevice;

public interface PINPadDeviceExt extends PINPadDevice {
	void updateMasterKeyWithCheck(int psamId, byte[] masterKey, byte[] keycheck, int checkType);

	byte[] encryptData(KeyInfo keyInfo, byte[] data, int decryptType, byte[] iv, int padType);
	
	void updateUserKeyWithCheck(int psamID, int keyIndex, byte[] userkey, int keyType, byte[] keycheck, int checkType);
}
