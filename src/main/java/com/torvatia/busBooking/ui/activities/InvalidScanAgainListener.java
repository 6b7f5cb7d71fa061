/*
 * OK button of the invalid-ticket dialog: resumes the scanner's camera preview, handing results
 * back to the activity for the next code.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.DialogInterface;

final class InvalidScanAgainListener implements DialogInterface.OnClickListener {
    final VerifyByScanActivity activity;
    InvalidScanAgainListener(VerifyByScanActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.scannerView.resumeCameraPreview(activity);
    }
}
