/*
 * Stand-in for D2xxManager of FTDI's D2xx library for Android, which no registry here serves, with
 * the members that Ftdi_reader calls. It lists the FTDI devices (USB vendor id 0x0403) that the
 * context's UsbManager lists, and opens one through UsbManager.openDevice as an FT_Device.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final byte FT_PURGE_RX = 1;
    public static final byte FT_PURGE_TX = 2;
    private static final int FtdiVendorId = 0x0403;
    private final List<FtDeviceInfoListNode> deviceInfoList = new ArrayList<>();

    public static class D2xxException extends Exception {
    }

    public static class FtDeviceInfoListNode {
        public String serialNumber;
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        return new D2xxManager();
    }

    public synchronized int createDeviceInfoList(Context context) {
        deviceInfoList.clear();
        for (UsbDevice device : usbManager(context).getDeviceList().values()) {
            if (device.getVendorId() == FtdiVendorId) {
                FtDeviceInfoListNode node = new FtDeviceInfoListNode();
                node.serialNumber = device.getSerialNumber();
                deviceInfoList.add(node);
            }
        }
        return deviceInfoList.size();
    }

    public synchronized FtDeviceInfoListNode getDeviceInfoListDetail(int index) {
        return deviceInfoList.get(index);
    }

    /** Null where the device cannot be opened. */
    public FT_Device openByUsbDevice(Context context, UsbDevice device) {
        UsbManager manager = usbManager(context);
        UsbDeviceConnection connection = manager.openDevice(device);
        return connection == null ? null : new FT_Device(manager, device, connection);
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
