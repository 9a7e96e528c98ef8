// Stand-in for the vendor's USB WORM (fiscal stick) library: recognises a stick by its USB ids.
package com.secureflashcard.wormapi.usb.internal;

import android.hardware.usb.UsbDevice;

public final class TSEConstants {
    private static final int VENDOR_ID = 0x1370;
    private static final int PRODUCT_ID = 0x0505;

    private TSEConstants() {}

    public static boolean isTSEDevice(UsbDevice device) {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }
}
