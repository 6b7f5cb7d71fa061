/*
 * Fingerprint reader with a blocking timed wait, a listener-based read, and an int-valued match of
 * two fingerprints.
 */
package com.unionpay.cloudpos.fingerprint;

import com.unionpay.cloudpos.Device;
import com.unionpay.cloudpos.OperationListener;

public interface FingerprintDevice extends Device {

	FingerprintOperationResult waitForFingerprint(int timeout);

	void listenForFingerprint(OperationListener listener, int timeout);

	int match(Fingerprint source, Fingerprint target);
}
