/*
 * Adds constants to AlgorithmConstants: check-value methods, block modes for string encryption,
 * and MAC methods.
 */
package com.unionpay.cloudpos.ext;

import com.unionpay.cloudpos.AlgorithmConstants;

public interface AlgorithmConstantsExt extends AlgorithmConstants {
	public static int ALGO_CHECK_VALUE_DEFAULT = 0; // default method

	public static int ALGO_CHECK_VALUE_SE919 = 1;

	/* Encrypt string mode */
	public static int PINPAD_ENCRYPT_STRING_MODE_EBC = 0;

	public static int PINPAD_ENCRYPT_STRING_MODE_CBC = 1;

	public static int PINPAD_ENCRYPT_STRING_MODE_CFB = 2;

	public static int PINPAD_ENCRYPT_STRING_MODE_OFB = 3;

	/* MAC method */
	public static int ALG_MAC_METHOD_ECB_FIRST = 1;	// ecb first

	public static int ALG_MAC_METHOD_SE919 = 919;
}
