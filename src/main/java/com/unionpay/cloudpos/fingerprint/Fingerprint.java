/*
 * Holds one fingerprint as feature bytes and a Bitmap image, both null until set.
 */
package com.unionpay.cloudpos.fingerprint;

import android.graphics.Bitmap;

public class Fingerprint {

	private byte[] feature = null;

	private Bitmap image = null;

	public byte[] getFeature() {
		return feature;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setFeature(byte[] feature) {
		this.feature = feature;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

}
