// Stand-in for the UnionPay cloudpos POSTerminal: hands out one printer that records what it prints in PRINTED.
package com.unionpay.cloudpos;

import android.content.Context;
import android.graphics.Bitmap;
import com.unionpay.cloudpos.printer.Format;
import com.unionpay.cloudpos.printer.PrinterDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POSTerminal {
    public static final List<String> PRINTED = Collections.synchronizedList(new ArrayList<>());
    private static POSTerminal instance;
    private final Printer printer = new Printer();

    public static synchronized POSTerminal getInstance(Context context) {
        if (instance == null) instance = new POSTerminal();
        return instance;
    }

    public Device getDevice(String name) {
        // Only the printer name yields a device; any other name gives null here, though the
        // cloudpos terminal also serves other devices such as the PIN pad.
        return "cloudpos.device.printer".equals(name) ? printer : null;
    }

    public static void record(String line) {
        PRINTED.add(line);
        System.out.println("[printer] " + line);
    }

    static class Printer implements PrinterDevice {
        private boolean open;

        public synchronized void open() { open = true; }

        public synchronized void close() { open = false; }

        public void printText(String text) throws DeviceException { print(text); }

        public void printText(Format format, String text) throws DeviceException { print(text); }

        public void printlnText(Format format, String text) throws DeviceException { print(text); }

        public void printBitmap(Bitmap bitmap) throws DeviceException {
            print("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        }

        private synchronized void print(String line) throws DeviceException {
            if (!open) throw new DeviceException("printer not open");
            record(line);
        }
    }
}
