/*
 * Shows the verification web page for a fiscal receipt, appending the code from the "fiscal_code"
 * extra to a fixed verification URL. A progress dialog covers loading until the first page
 * finishes. Load errors appear in one reusable alert, and links open inside the same WebView.
 */
package com.torvatia.busBooking.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torvatia.busBooking.utils.LocaleHelper;
import com.torvatia.bus_passenger.R;

public class VerifyFiscalActivity extends AppCompatActivity {
    String spareText1 = "", fiscalCode = "", spareText2 = "";
    private ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_fiscal);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }

        setTitle("TRA");
        if (getIntent().getExtras() != null) {
            // Without extras the code stays "" and the URL ends with the slash.
            fiscalCode = getIntent().getStringExtra("fiscal_code");
        }

        WebView webview = findViewById(R.id.webview);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        progressDialog = ProgressDialog.show(this, "", "Loading...");
        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire again for later pages or links, so the dialog is only
                // dismissed while still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The one alertDialog is reused for every error, its message replaced by the
                // WebView's description; OK just closes it.
                alertDialog.setTitle("Error");
                alertDialog.setMessage(description);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertDialog.show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        // JavaScript is enabled before loadUrl so the first page already runs with it.
        webview.getSettings().setJavaScriptEnabled(true);
        String url = "https://virtual.tra.go.tz/efdmsRctVerify/" + fiscalCode;
        webview.loadUrl(url);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the page and returns to the scanner.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
