/*
 * Adds a printer query that sends an ESC command within a timeout.
 */
package com.unionpay.cloudpos.ext.printer;

import com.unionpay.cloudpos.printer.PrinterDevice;

public interface PrinterDeviceExt extends PrinterDevice {
	byte[] queryESC(byte[] command, int commandType, int timeout);
}
