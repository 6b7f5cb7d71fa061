// Stand-in for the Telpo printer object (obfuscated name d): text and bitmaps go to POSTerminal.PRINTED.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import com.unionpay.cloudpos.POSTerminal;

public class d {
    /**
     * Ignores the context; its empty methods never throw, so SDK device errors never reach the
     * app.
     */
    public d(Context context) {}

    public void a() throws com.telpo.tps550.api.d {}

    public void b() throws com.telpo.tps550.api.d {}

    public void c() throws com.telpo.tps550.api.d {}

    public void d() throws com.telpo.tps550.api.d {}

    public void e() throws com.telpo.tps550.api.d {}

    public void f() throws com.telpo.tps550.api.d {}

    public String g() throws com.telpo.tps550.api.d { return "stand-in"; }

    public void a(int n) throws com.telpo.tps550.api.d {}

    public void b(int n) throws com.telpo.tps550.api.d {}

    public void c(int n) throws com.telpo.tps550.api.d {}

    public void a(String text) throws com.telpo.tps550.api.d { POSTerminal.record(text); }

    public void a(Bitmap bitmap) throws com.telpo.tps550.api.d {
        POSTerminal.record("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }
}
