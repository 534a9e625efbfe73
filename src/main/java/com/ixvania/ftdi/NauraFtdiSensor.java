/*
 * Holds one sensor's name, serial number, identification response lines, FTDI device handle and
 * Android USB device; the constructor copies each argument into a public field.
 */
package com.ixvania.ftdi;

import android.hardware.usb.UsbDevice;

import com.ftdi.j2xx.FT_Device;

public class NauraFtdiSensor {
    public NauraFtdiSensor(String name, String serialNumber, String[] IdResponse, FT_Device FtDevice, UsbDevice usbDevice)
    {
        Name = name;
        SerialNumber = serialNumber;
        this.IdResponse = IdResponse;
        this.FtDevice = FtDevice;
        UsbDevice = usbDevice;
    }

    public String Name;
    public String SerialNumber;
    public UsbDevice UsbDevice;
    public String[] IdResponse;
    public FT_Device FtDevice;
}
