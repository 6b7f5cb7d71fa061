package com.torvatia.busBooking.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens VerifyFiscalActivity with the ticket's fiscal code, which that screen appends to its
 * lookup address.
 */
final class FiscalOpenListener implements DialogInterface.OnClickListener {
    final VerifyByScanActivity activity;
    String fiscalCode;

    FiscalOpenListener(VerifyByScanActivity scannerView,String fiscalCode) {
        this.activity = scannerView;
        this.fiscalCode=fiscalCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        Intent i = new Intent(activity, VerifyFiscalActivity.class);
        i.putExtra("fiscal_code",fiscalCode);
        activity.startActivity(i);

    }
}
