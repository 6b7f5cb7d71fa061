/*
 * Close button of the invalid-ticket dialog: it finishes VerifyByScanActivity, ending scanning
 * there rather than resuming the camera preview.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.DialogInterface;

final class InvalidCloseListener implements DialogInterface.OnClickListener {
    final VerifyByScanActivity activity;
    InvalidCloseListener(VerifyByScanActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
