// Stand-in for the Telpo ThermalPrinter (static, obfuscated names): text and bitmaps go to POSTerminal.PRINTED.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import com.telpo.tps550.api.d;
import com.unionpay.cloudpos.POSTerminal;

public class ThermalPrinter {
    /**
     * Empty bodies here never throw d, so SDK printer errors never reach the app in tests.
     */
    public static void a(Context context) throws d {}

    public static void b(Context context) {}

    public static void a() throws d {}

    public static void b() throws d {}

    public static void c() {}

    public static void d() throws d {}

    public static void e() throws d {}

    public static void f() throws d {}

    public static String g() throws d { return "stand-in"; }

    public static void h() throws d {}

    public static void a(int n) throws d {}

    public static void b(int n) throws d {}

    public static void c(int n) throws d {}

    public static void a(String text) throws d { POSTerminal.record(text); }

    public static void a(Bitmap bitmap) throws d {
        POSTerminal.record("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }
}
