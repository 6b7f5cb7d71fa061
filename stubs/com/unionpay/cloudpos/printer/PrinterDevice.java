// Stand-in for the UnionPay cloudpos PrinterDevice: the calls the app makes; POSTerminal.Printer implements it.
package com.unionpay.cloudpos.printer;

import android.graphics.Bitmap;
import com.unionpay.cloudpos.Device;
import com.unionpay.cloudpos.DeviceException;

public interface PrinterDevice extends Device {
    void open() throws DeviceException;

    void close() throws DeviceException;

    void printText(String text) throws DeviceException;

    void printText(Format format, String text) throws DeviceException;

    void printlnText(Format format, String text) throws DeviceException;

    void printBitmap(Bitmap bitmap) throws DeviceException;
}
