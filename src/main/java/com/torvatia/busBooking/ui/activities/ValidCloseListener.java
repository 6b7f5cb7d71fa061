/*
 * Close button of the valid-ticket dialog: it finishes VerifyByScanActivity instead of resuming
 * the scanner for another ticket.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.DialogInterface;

final class ValidCloseListener implements DialogInterface.OnClickListener {
    final VerifyByScanActivity activity;
    ValidCloseListener(VerifyByScanActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
