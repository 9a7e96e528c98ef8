// Stand-in for the vendor's USB WORM (fiscal stick) library: opens a stick as a WormStore.
package com.secureflashcard.wormapi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import com.secureflashcard.wormapi.usb.WormStoreUsb;

public class DefaultWormStoreUsbFactory {
    public WormStore createWormStoreUsb(UsbDevice device, UsbManager usbManager) throws WormException {
        return WormStoreUsb.create(device, usbManager);
    }
}
