/*
 * Stand-in for FT_Device of FTDI's D2xx library for Android, which no registry here serves, with
 * the members that Ftdi_reader calls: one opened FTDI cable. Written bytes go to the stand-in
 * sensor plugged in for the device's serial number, and its answer waits in the receive queue
 * until it is read or purged. The cable accepts the line settings, which change nothing here.
 */
package com.ftdi.j2xx;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import standin.Sensor;

public class FT_Device {
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final Queue<Byte> received = new ArrayDeque<>();
    private boolean open = true;

    FT_Device(UsbManager usbManager, UsbDevice usbDevice, UsbDeviceConnection connection) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.connection = connection;
    }

    /** False after close() and once UsbManager no longer lists the device. */
    public synchronized boolean isOpen() {
        return open && usbManager.getDeviceList().containsValue(usbDevice);
    }

    public boolean clrDtr() { return true; }

    public boolean setRts() { return true; }

    public boolean clrRts() { return true; }

    public boolean setBitMode(byte mask, byte bitMode) { return true; }

    public boolean setBaudRate(int baudRate) { return true; }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) { return true; }

    public boolean setFlowControl(short flowControl, byte xOn, byte xOff) { return true; }

    public boolean setLatencyTimer(byte latency) { return true; }

    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0)
            received.clear();
        return true;
    }

    /** The count of bytes handed to the sensor, or -1 when the device is not open. */
    public synchronized int write(byte[] data, int length, boolean wait) {
        if (!isOpen())
            return -1;
        Sensor sensor = Sensor.at(usbDevice.getSerialNumber());
        if (sensor != null) {
            for (byte b : sensor.answer(Arrays.copyOf(data, length)))
                received.add(b);
        }
        return length;
    }

    public synchronized int getQueueStatus() {
        return received.size();
    }

    public synchronized int read(byte[] data, int length) {
        int count = 0;
        while (count < length && !received.isEmpty())
            data[count++] = received.poll();
        return count;
    }

    public synchronized void close() {
        open = false;
        connection.close();
    }
}
