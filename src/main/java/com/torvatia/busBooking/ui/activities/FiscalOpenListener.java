/*
 * Dialog button handler that opens VerifyFiscalActivity for one verified ticket, handing over the
 * fiscal code it was built with under the "fiscal_code" extra that activity reads.
 */
package com.torvatia.busBooking.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;

final class FiscalOpenListener implements DialogInterface.OnClickListener {
    final VerifyByScanActivity activity;
    String fiscalCode;

    FiscalOpenListener(VerifyByScanActivity activity,String fiscalCode) {
        this.activity = activity;
        this.fiscalCode=fiscalCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        Intent intent = new Intent(activity, VerifyFiscalActivity.class);
        intent.putExtra("fiscal_code",fiscalCode);
        activity.startActivity(intent);

    }
}
